/*
 * Runs an in-game text-message payment screen. The constructor reads a binary resource of target
 * numbers, message texts, prices and per-item settings, may rewrite each message with carrier
 * codes, and then restores purchase progress from a record store. When the player confirms, a
 * background thread sends one message; each success raises that item's progress, and reaching the
 * required count applies the item's effect through handleCommand(0) and saves state. The shared
 * static flags sending, readyToEnter and sendFailed link that thread, key handling and painting,
 * and decide which panel is drawn and which keys act.
 */
package unnamed;

import game.CMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameBilling
{
	
    public static CarrierInfo carrierInfo;
    public static SinaInfo sinaInfo;
    public static String chargeParts[];
    public static String numbers[];
    public static String decodedNumbers[];
    public static String passwords[];
    public static String contents[];
    /**
     * Row per item: [0] is how many messages must succeed, [1] is the price of each one; paint
     * multiplies them to show amounts.
     */
    public static int priceTable[][];
    public static boolean validFlags[];
    /**
     * Per item, a list of int pairs; handleCommand reads resultTable[2][0][1] as the gold amount
     * for item 2.
     */
    public static int resultTable[][][];
    public static String texts[];
    public static String recommends[];
    public static boolean qqFlag;
    public static boolean sinaFlag;
    public static boolean trialFlag;
    public static boolean hasRecommend = false;
    private static String dataPath = "/bin/l1.bin";
    public static byte currentItem = 0;

    
    
    /**
     * purchased and progress hold 17 slots each and are the persisted part of the state; progress
     * counts successful sends toward priceTable[item][0].
     */
    public static boolean purchased[] = new boolean[17];
    private static byte progress[] = new byte[17];
    private static String storeName = "nokia_-N731210--";
    private static int savedValue = 0;
    private static MessageConnection msgConnection = null;
    private static boolean sending = false;
    private static boolean readyToEnter = false;
    private static boolean sendFailed = false;
    private static byte animTick = 0;
    private static Font smallFont;
    public static boolean ready = false;
    
    /**
     * Writes a 38-byte record: 17 booleans, 17 bytes, then one int, in the same order that
     * loadState reads them.
     */
    private static void saveState()
    {
        RecordStore rs = null;
        
        try {
			rs = RecordStore.openRecordStore(storeName, false);
		} catch (Exception e) {
			rs = null;
		}
	        
         // A new store gets a one-byte placeholder so that record id 1 exists, because setRecord
         // below can only replace an existing record.
         if (rs == null)
         {
             try
             {
            	    rs = RecordStore.openRecordStore(storeName, true);
            	    byte placeH[] = {0};
            	    rs.addRecord(placeH, 0, placeH.length);
             }
             catch (RecordStoreFullException _ex) { }
             catch (RecordStoreNotFoundException _ex) { }
             catch (RecordStoreException _ex) { }
               
         }
         // If the store could not be opened or created, rs is still null here and the resulting
         // exception is caught and printed at the end.
         try
         {
             ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream dos = new DataOutputStream(baos);
         
             try
             {
                 for (int i = 0; i < 17; i++)
                     dos.writeBoolean(purchased[i]);

                 for (int i = 0; i < 17; i++)
                     dos.writeByte(progress[i]);

                 dos.writeInt(savedValue);
             }
             catch (IOException _ioe) { }
             dos.close();
             dos = null;
         
                 byte record[] = baos.toByteArray();
                 rs.setRecord(1, record, 0, record.length);
                
                 rs.closeRecordStore();
                 rs = null;
                 baos.close();
                 baos = null;
                 record = null;

         }
             catch(Exception e) {
             e.printStackTrace();
         }
        
    }
   
        /**
         * When the store is missing, or the record is shorter than expected, the arrays keep their
         * defaults (false and 0) or are only partly filled, without any error.
         */
        private void loadState()
        {
            RecordStore rs = null;
            try
            {
                rs = RecordStore.openRecordStore(storeName, false);
            }
            catch (RecordStoreFullException _ex) { }
            catch (RecordStoreNotFoundException _ex) { }
            catch (RecordStoreException _ex) { }
            if (rs != null)
                try
                {
                    byte data[] = rs.getRecord(1);
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    for (int i = 0; i < 17; i++)
                        purchased[i] = dis.readBoolean();

                    for (int i = 0; i < 17; i++)
                        progress[i] = dis.readByte();

                    savedValue = dis.readInt();
                    dis.close();
                    dis = null;
                    rs.closeRecordStore();
                    rs = null;
                    data = null;
                }
                catch (Exception _ex) { }
       }
       /**
        * loadData must run first: it sets qqFlag and sinaFlag and fills the contents and
        * priceTable arrays that the fill methods rewrite.
        */
       public GameBilling()
       {
    	        loadData();
    	        if(qqFlag){
    	           	carrierInfo = new CarrierInfo(CMIDlet.instance);
    	        	fillCarrierContents();
    	        }else if(sinaFlag){
    	        	sinaInfo = new SinaInfo(CMIDlet.instance);
    	        	fillSinaContents();
    	        }
    	        loadState();
       }
	
       /**
        * contents[0] is a shared prefix and contents[i+1] the text for item i, so the loop covers
        * contents.length-1 items and needs that many priceTable rows. Each entry becomes a
        * space-separated line: first charge part, prefix, the carrier codes, then the item's own
        * text.
        */
       private void fillCarrierContents(){   
    	   for(int i=0;i<contents.length-1;i++){
    	        chargeParts=carrierInfo.getChargeParts(priceTable[i][1]);
            	contents[i+1]= chargeParts[0]+" "+contents[0]+" "
                +carrierInfo.getAppCode()+" "+carrierInfo.getChannelCode()+" "+carrierInfo.getProductCode()
                +" "+carrierInfo.getServiceCode()+" "+carrierInfo.getUserCode()+" "+contents[i+1];
                System.out.println("strContents["+(i+1)+"] "+contents[i+1]);
           }
       }
       /**
        * Same layout as fillCarrierContents, except that the fixed text "381" fills the slot where
        * the service code goes.
        */
       private void fillSinaContents(){   
    	   for(int i=0;i<contents.length-1;i++){
    	        chargeParts=sinaInfo.getChargeParts(priceTable[i][1]);
            	contents[i+1]= chargeParts[0]+" "+contents[0]+" "
                +sinaInfo.getAppCode()+" "+sinaInfo.getChannelCode()+" "+sinaInfo.getProductCode()
                +" "+"381"+" "+sinaInfo.getUserCode()+" "+contents[i+1];
                System.out.println("strContents["+(i+1)+"] "+contents[i+1]);
           }
       }
	
       /**
        * Reads count-prefixed sections in a fixed order: numbers, passwords, contents, price
        * pairs, valid flags, result tables, texts, recommends, then three booleans. A read failure
        * stops at that section and leaves the later fields null or false, with only a printed
        * stack trace.
        */
       private void loadData()
       {
            DataInputStream is;
	try {
  
            is = new DataInputStream(getClass().getResourceAsStream(dataPath));
            int len = is.readInt();
            System.out.println("number len ="+len);
            numbers=new String[len];
            for (int i = 0; i < len; i++)
            {
                    numbers[i]=is.readUTF();
                    System.out.println("number="+numbers[i]);
            }


            len = is.readInt();
            System.out.println("PASSWORD len ="+len);
            passwords=new String[len];
            // decodedNumbers[i] is built from numbers[i], so the password count must not exceed
            // the number count.
            decodedNumbers=new String[len];
            for (int i = 0; i < len; i++)
            {
            	passwords[i]=is.readUTF();
                    System.out.println("PASSWORD[" + i + "]=***");
                    decodedNumbers[i]=  xorString(numbers[i], passwords[i]);
                    System.out.println("number[" + i + "]=" + decodedNumbers[i]);
            }
               
            len = is.readInt();
            contents=new String[len];
            System.out.println("contents len ="+len);
            for (int i = 0; i < len; i++)
            {
            	contents[i]=is.readUTF();
            	System.out.println("contents[" + i + "]=" + contents[i]);
            }
               
            len = is.readInt();
            priceTable=new int[len][2];
            System.out.println("count len ="+len);
            for (int i = 0; i < len; i++)
            {
               for(int j=0;j<priceTable[i].length;j++){
                         priceTable[i][j]=is.readInt();
                         System.out.print("COUNT["+i+"]"+"["+j+"] = "+priceTable[i][j]+"   ");
               }
               System.out.println();
            }
               
            len = is.readInt();
            validFlags=new boolean[len];
            System.out.println("boolValid len = "+len);
            for (int i = 0; i < len; i++)
            {
            	validFlags[i]=is.readBoolean();
            	System.out.println("VALID["+i+"]="+ validFlags[i]);
            }

            len = is.readInt();
            resultTable=new int[len][][];
            System.out.println("RESULT len ="+len);
            int coin=0;
            for (int i = 0; i < len; i++)
            {
                coin=is.readInt();
               	resultTable[i]=new int[coin][2];
               	for(int j=0;j<resultTable[i].length;j++){
                   for(int k=0;k<resultTable[i][j].length;k++){
                             resultTable[i][j][k]=is.readInt();
                             System.out.print("RESULT["+i+"]"+"["+j+"]"+"["+k+"] ="+ resultTable[i][j][k]+"   ");
                   }
                }
               System.out.println();
            }
               
            len = is.readInt();
	    texts=new String[len];
	    System.out.println("texts len ="+len);
	    for (int i = 0; i < len; i++)
	    {
	               	texts[i]=is.readUTF();
	               	System.out.println("texts[" + i + "]=" + texts[i]);
	    }
            len = is.readInt();
	    recommends=new String[len];
	    System.out.println("strRecommand len ="+len);
	    for (int i = 0; i < len; i++)
	    {
	               	recommends[i]=is.readUTF();
	               	System.out.println("strRecommand[" + i + "]=" + recommends[i]);
            }
            // A non-empty recommends list replaces the label of main menu item 2 with its first
            // entry.
            if(len>0){
               GameCanvas.mainMenuItems[2]=recommends[0];
               hasRecommend=true;
            }else{
               hasRecommend=false; 
            }
               

            qqFlag = is.readBoolean();
            System.out.println("QQ_FLAG======="+qqFlag);
            sinaFlag = is.readBoolean();
            System.out.println("SINA_FLAG======="+sinaFlag);
            trialFlag = is.readBoolean();
            System.out.println("TRIAL_FLAG======="+trialFlag);
         
		is = null;
	} catch (Exception ex) {
		ex.printStackTrace();
	}
    }
	
	/**
	 * Every key byte is XORed into every plain byte in turn, so the result equals XOR with the XOR
	 * of all key bytes: key bytes 0x01 and 0x03 act as a single 0x02. Running it again with the
	 * same key gives back the input. Both conversions use the platform default encoding.
	 */
	private final static String xorString(String plain, String key){
		byte[] plainBytes = plain.getBytes();
		byte[] keyBytes = key.getBytes();
                for (int i=0; i<plainBytes.length; i++){
                    for (int j=0; j<keyBytes.length; j++){
                         plainBytes[i] = (byte)(keyBytes[j] ^ plainBytes[i]);    
                    }
                }               
                return new String(plainBytes);
	}
	
	
    /**
     * sendMessage returns its number argument on success and "false" on any exception. The
     * right-hand side recomputes decodedNumbers[item], so the test is true exactly when the send
     * did not throw. In qqFlag or sinaFlag mode the text is contents[item+1] because entry 0 is
     * the prefix.
     */
    public static boolean verify(int item){      //验证短信是否发出否         
        if(qqFlag){
		  if (sendMessage(decodedNumbers[item], contents[item+1]).equals(xorString(numbers[item], passwords[item])))
		   {
		       return true;
		   }else{
		       return false;
		   } 	
        }else if(sinaFlag){
        	  if (sendMessage(decodedNumbers[item], contents[item+1]).equals(xorString(numbers[item], passwords[item])))
        	   {
        	       return true;
        	   }else{
        	       return false;
        	   }   
        }else{
            if (sendMessage(decodedNumbers[item], contents[item]).equals(xorString(numbers[item], passwords[item])))
            {
                return true;
            }else{
                return false;
            }
        }

    }
    /**
     * Blocking network call, which is why onKeyPressed runs it on its own thread. In qqFlag or
     * sinaFlag mode, the second charge part is appended to the address. That part is picked from
     * currentItem's price, not from the number passed in.
     */
    private static String sendMessage(String number, String content){
		  try{
	              if(qqFlag){	
	            	      chargeParts=carrierInfo.getChargeParts(priceTable[currentItem][1]);
	            	      msgConnection = (MessageConnection) Connector.open(number+chargeParts[1]);
	              }else if(sinaFlag){
	            	      chargeParts=sinaInfo.getChargeParts(priceTable[currentItem][1]);
		            	  msgConnection = (MessageConnection) Connector.open(number+chargeParts[1]);
	              }  else{
	                		 msgConnection = (MessageConnection) Connector.open(number);		
	             }  
				TextMessage msg = (TextMessage)msgConnection.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(content);
                                msgConnection.send(msg);
				msgConnection.close();
				msgConnection = null;
				System.gc();
				return number;
		  }catch (Exception e) {
			e.printStackTrace();
			return "false";
		  }	
    }
    /**
     * Needs at least two recommend entries; otherwise the index exception is caught and printed.
     */
    public static void openPurchaseUrl(){
            try {
                       CMIDlet.instance.platformRequest(recommends[1]);
            }catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Disabled items skip payment entirely. In game, an item already marked purchased does
     * nothing. In every other case the screen switches to state 24.
     */
    public static void onItemSelected(byte item, boolean isInGame){
        currentItem = item;
        if(!validFlags[currentItem]){
            //没启用
             advanceScreen();
             return;
        }else if(isInGame){
            //游戏中扣钱的
            if(!purchased[item]){
                GameCanvas.changeState(24);
            }
            return;            
        }else{
            //非游戏中
        	 GameCanvas.changeState(24);

        }
    }
    /**
     * Key 6 acts on the option drawn at the bottom left and key 7 on the one at the bottom right.
     * All input is ignored while a send is in progress.
     */
    public static void onKeyPressed(int key){
        key= Math.abs(key);
        if (sending)
            return;

        // Once progress has reached the required count, the next key 6 only leaves the screen via
        // handleCommand(1).
        if (progress[currentItem] == priceTable[currentItem][0]){
             readyToEnter = true;
        }
        if (readyToEnter)
        {
            if (key == 6){
                  readyToEnter = false;
                  handleCommand(1);
                  return;
            }
        }

        else if(sendFailed)
        {
             if (key == 6)
                sendFailed = false;
        }
        else
        {
            if (key == 6 && !sending)
            {
                (new Thread() {

                    public void run()
                    {
                        setSending(true);
                        if (verify(currentItem))
                        {
                            setSending(false);
                            // Example with priceTable[2] = {3, 2}: three successful sends take
                            // progress to 1, 2, then 3. At 3 the item is ready, and because item 2
                            // is never marked purchased its progress returns to 0, so it can be
                            // bought again.
                            getProgress()[currentItem]++;
                            if (getProgress()[currentItem] == priceTable[currentItem][0])
                            {
                                setReadyToEnter(true);
                                // Only items 0 and 4 stay purchased for good; every other item is
                                // reset after each completed purchase.
                                if (currentItem == 0 || currentItem== 4){
                                    purchased[currentItem] = true;
                                  }
                                 
                                if (!purchased[currentItem]){
                                     getProgress()[currentItem] = 0;
                                 }   
                            }
                            if (isReadyToEnter())
                            {
                                handleCommand(0);
                            }
                            // Saves purchased and progress after each successful send, whether or
                            // not the purchase is complete.
                            persist();
                        }
                        else
                        {
                            setSending(false);
                            setSendFailed(true);
                            System.out.println("*******************");
                            System.out.println("发送失败");
                            System.out.println("*******************");
                        }
                    }
                }).start();
            }
            if ((key == 7) && !sending)
            {
                advanceScreen();
            }
        }
       
    }
	
    /**
     * Draws one of four panels: sending, completed, failed, or the default price panel. Anchor 36
     * is BOTTOM|LEFT, 40 is BOTTOM|RIGHT and 17 is TOP|HCENTER.
     */
    public static void paint(Graphics g, int w, int h ){
    	 g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         paintPanel(g, w, h);  
        
        if (sending)
        {
        	animTick++;
        	g.setColor(0xffff00);
            String str = "发送中";
            // animTick % 4 adds zero to three dots, so the text cycles on each repaint.
            for (int i = 0; i < animTick % 4; i++)
                    str = str + ".";
                
            // smallFont is only assigned inside drawWrappedText, which the default panel calls, so
            // this branch depends on that panel having been painted at least once.
            g.drawString(str, w / 2 - 2 * smallFont.charWidth('发'), h / 2 - g.getFont().getHeight() / 2, 0);
        }
        else  if(readyToEnter){
        	g.setColor(0xffff00);
        	if (GameCanvas.pageLines == null){
        		GameCanvas.pageLines = DialogBox.wrapText("谢谢你的帮助，|祝您游戏愉快",FontHub.plain, 220);
              }
        	DialogBox.drawLines(GameCanvas.pageLines, 120, 160, 0xff00ff, 0, Graphics.HCENTER | Graphics.TOP);
        	
        	// pageLines is cleared right after drawing, so the text is wrapped again on every
        	// frame.
        	GameCanvas.pageLines = null;
        	g.setColor(0xffffff);
        	g.drawString("进入", 3, h - 2, 36);
        	
        }	
        	else if(sendFailed){
              g.setColor(0xffff00);
              if(GameCanvas.pageLines==null)
                 GameCanvas.pageLines = DialogBox.wrapText("发送失败了！",FontHub.plain, 220);
              DialogBox.drawLines(GameCanvas.pageLines, 120, 160, 0xff00ff, 0, Graphics.HCENTER | Graphics.TOP);
              GameCanvas.pageLines = null;                 
              g.setColor(0xffffff);
              g.drawString("确定", 2, h - 2, 36);
        }else{   
        	g.setColor(0xffff00);
                // Example with required 3, price 2 and progress 1: paid shows 1*2 = 2 and owed
                // shows 3*2 - 1*2 = 4.
                if (priceTable[currentItem][0] > 1) 
                {
                    g.drawString("已经支付" + progress[currentItem] * priceTable[currentItem][1] + "元"  , w / 2, h - 50, 17);
                    g.drawString("还需支付" + ((priceTable[currentItem][0] * priceTable[currentItem][1]) - (progress[currentItem]* priceTable[currentItem][1])) + "元", w / 2, h - 32, 17);
                }
                if (progress[currentItem] == priceTable[currentItem][0])
                {
                	g.setColor(0xffffff);	
                	g.drawString("进入", 2, h - 2, 36);
                }                      
                else
                {
                	g.drawString("确定", 2, h - 2, 36);
                }

        	g.drawString("取消", w - 2, h - 2, 40);
                // The box array is {unused, x, y, width, height}. With w = 240 the box starts at x
                // = 10 and is 220 wide.
                drawWrappedText(g,texts[currentItem], new int[] {0, (w - 240 + 20) / 2, 20, 220, 150}, 0xffff00, 0xffff00, false);
        }  
    }
    public static void paintPanel( Graphics g, int w, int h)
    {
   	        drawRoundBox(g, 0, 0, w, h);
    }
	
    // Lines break at the box width or at a '#' in the text.
    private static void drawWrappedText(Graphics g, String text, int box[], int borderColor, int fontColor, boolean dropShadow)
    {
   	
	    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    
	    int boxPadX = 2;
	    int boxPadY = 2;
	    int offStartRow = 0;
	    int offEndRow = 0;
	    int forceWrap = 0;
	    int currentRow = 0;
	    boolean endReached = false;
	    int lineHeight = smallFont.getHeight();
	    int boxX = box[1];
	    int boxWidth = box[3];
	    int boxY = box[2];
	    int boxHeigh = box[4];
	    int lineX = boxX + boxPadX;
	    int lineY = 0;
	    // The clip is set to the box and not restored, so anything the caller draws afterwards is
	    // clipped too.
	    g.setClip(box[1], box[2], box[3], box[4]);
	    g.setFont(smallFont);
	    g.setColor(borderColor);
	    do
	    {
		 
	    	// Grows the line one character at a time until it is too wide, passes the end of the
	    	// text, or the next character is '#'. The '#' itself is left outside the line.
	    	while (smallFont.stringWidth(text.substring(offStartRow, offEndRow)) < boxWidth - 2 * boxPadX)
	    	{
	    			 offEndRow++;
	    			 if(offEndRow > text.length()){
	    				 endReached=true; 
	    				 break;}	 
	    			 if((offEndRow < text.length()) && (text.charAt(offEndRow) == '#'))
	    			{	
	    				     forceWrap = 1;
	    				  	 break;
	    			}
	    	}
	

            // Without a '#' the last added character caused the overflow, or lies past the end, so
            // the line drops it. Example "ab#cd": the first line is "ab", then the '#' is skipped
            // and "cd" ends the loop.
            if (forceWrap == 0)
            	offEndRow--;

            if (dropShadow)
            {
                    lineY = boxY + currentRow * lineHeight + boxPadY;
                    drawOutlinedText(g, text.substring(offStartRow, offEndRow), lineX, lineY, borderColor, fontColor, 0);
            }
            else
            {
                    lineY = boxY + currentRow * lineHeight + boxPadY;
		    g.drawString(text.substring(offStartRow, offEndRow), lineX, lineY, Graphics.TOP | Graphics.LEFT);
		 
            }
            // Skips the '#' so that it is never drawn and the next line starts after it.
            if (forceWrap != 0)
                offEndRow++;
	     
             offStartRow = offEndRow;
             currentRow++;
             forceWrap = 0;
		
	} 
	while (!endReached);
			 
    }
	
    /**
     * Draws four one-pixel offset copies in the outline color, then the text on top in the fill
     * color.
     */
    private static void drawOutlinedText(Graphics g, String text, int lineX, int lineY, int outlineColor, int fillColor, int anchor)
    {
        g.setColor(outlineColor);
        g.drawString(text, lineX - 1, lineY, anchor);
        g.drawString(text, lineX + 1, lineY, anchor);
        g.drawString(text, lineX, lineY - 1, anchor);
        g.drawString(text, lineX, lineY + 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, lineX, lineY, anchor);
    }
    /**
     * Fills the panel, then draws rounded outlines inset 1, 2, 3 and 5 pixels, plus two horizontal
     * and two vertical accent lines near the top-left corner.
     */
    private static void drawRoundBox(Graphics g,int x,int y, int w, int h)
    {
                g.setColor(0x1b2c69);
                g.fillRoundRect(x, y, w, h, 2, 2);
                g.setColor(0x1b2c69);
                g.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 2, 2);
                g.setColor(0x5050e8);
                g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 2, 2);
                g.setColor(0x90c0f0);
                g.drawRoundRect(x + 3, y + 3, w - 6, h - 6, 2, 2);
                g.setColor(0x5878e8);
                g.drawRoundRect(x + 5, y + 5, w - 10, h - 10, 2, 2);
                g.drawLine(x + 5, y + 12, w - 10, y + 12);
                g.drawLine(x + 5, y + 19, 2 * w / 3, y + 19);
                g.drawLine(x + 12, y + 5, x + 12, h - 10);
                g.drawLine(x + 19, y + 5, x + 19, 3 * h / 5);
    }
	    
	    
    /**
     * cmdType 0 applies the bought item's effect and saves the game. cmdType 1 leaves the payment
     * screen for the state that fits the item.
     */
    public static void  handleCommand(int cmdType){
             switch(cmdType)
             {
                 case 0:
 
                     switch(currentItem)
                     {
	    				case 0:
	    					break;
	    				case 1:
                                                     // On map 2, a player whose position lies inside this
                                                     // rectangle is moved to a fixed point before the
                                                     // stats are restored.
                                                     if ((GameCanvas.mapIndex == 2) && (GameCanvas.player.px >= 0xa600) && (GameCanvas.player.px <= 0x18600) && (GameCanvas.player.py >= 0x3ab00) && (GameCanvas.player.py <= 0x3ff00))
                                                     {
                                                         GameCanvas.player.px = 0x6600;
                                                         GameCanvas.player.py = 0x3ff00;
                                                     }
                                                     // Copies stats[1] into stats[0] and stats[3] into
                                                     // stats[2], then lets the player re-check its state.
                                                     GameCanvas.player.stats[0] = GameCanvas.player.stats[1];
                                                     GameCanvas.player.stats[2] = GameCanvas.player.stats[3];
                                                     GameCanvas.player.checkState(0);
	    					break;
	    				case 2:
		    				    GameCanvas.player.addGold(resultTable[currentItem][0][1]);
                                                    if(GameCanvas.lastState == 15 || GameCanvas.lastState == 16 || GameCanvas.lastState == 18)
                                                            CraftScreen.backFlag = true;
                                                    break;
	    				case 3:
		    				    CraftScreen.forgeFailFlag=false;
		    				    CraftScreen.updateForgeInfo();
		    				    break;
                                                // Items 0 and 4 have no immediate effect here; their
                                                // purchase is recorded only in purchased[].
                                                case 4:
                                                    break;
                     }
                     SaveStore.save("EVIL_HUNTER2_GAME", 1);
                     break;
                case 1:
                     switch(currentItem){
                          case 0:
                                GameCanvas.changeState(4);
                                break; 
                          case 1:
                              	    GameCanvas.changeState(4);
                                    break;
                          case 2:
                               	   GameCanvas.changeState(GameCanvas.prevState);
                                    break;
                          case 3:
                                   GameCanvas.changeState(GameCanvas.prevState);
                                    break;
                          case 4:
                              	    GameCanvas.changeState(GameCanvas.prevState);
                                    break;
                          }
                    break;
           }
	}
     /**
      * Used when an item is disabled or the purchase is cancelled; item 1 releases resources
      * before it switches state.
      */
     public static void advanceScreen(){
           switch(currentItem){
	        case 0:
	              GameCanvas.changeState(2);//继续
                      
                      break;
                case 1:
                	 GameCanvas.releaseResources(true);			
	                 GameCanvas.changeState(2);//读档
                        break;
                case 2:
                          if(GameCanvas.lastState == 15 || GameCanvas.lastState == 16 || GameCanvas.lastState == 18 )
                             CraftScreen.backFlag = true;
                    	  GameCanvas.changeState(GameCanvas.prevState);//返回
                        break;
                case 3:
                          GameCanvas.changeState(GameCanvas.prevState);//返回
                        break;
                case 4:
                        GameCanvas.changeState(7);//返回
                        break;
          }
    }
    /**
     * These setters return the value they store and are called from the sending thread to update
     * the shared flags.
     */
    public static boolean setSending(boolean issending){
          return sending = issending;
    }

    public static byte[] getProgress(){
        return progress;  
    }

    public static boolean setReadyToEnter(boolean flag){
          return readyToEnter = flag;
    }
    public static boolean isReadyToEnter(){
          return readyToEnter;
    }
    public static void persist(){
          saveState();
    }
    public static boolean setSendFailed(boolean flag){
         return sendFailed = flag;
     }
    
}
