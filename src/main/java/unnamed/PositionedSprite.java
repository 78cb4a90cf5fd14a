/*
 * An animation player that keeps its own position. It draws either shifted by the Camera offset or
 * at fixed screen coordinates, and mirrors the frame when getFacing() returns -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PositionedSprite extends AnimationPlayer 
{

    private int posX;
    private int posY;

    public PositionedSprite( Animation anim)
    {
        super(anim);
    }

    public PositionedSprite( Animation anim, int x, int y)
    {
        super(anim);
        posX = x;
        posY = y;
    }
    public PositionedSprite( Animation anim, int x, int y, int frameIndex)
    {
        super(anim);
        posX = x;
        posY = y;
        setFrame(frameIndex);
    }
    public void setPosition(int x, int y){
        posX = x;
        posY = y;
    }
    public void setX(int x){
        posX = x;
    }
    public void setY(int y){
        posY = y;
    }
    /**
     * posX and posY are world coordinates here; subtracting Camera.x and Camera.y turns them into
     * screen coordinates, and slopeMap is passed on to drawAt.
     */
    public void paintScrolled(Graphics g, short slopeMap[]){
         boolean flip = false;
         if (getFacing() == -1)
                flip = true;
         else
                flip = false;
         drawAt(g, imageSet, frame, posX - Camera.x, posY - Camera.y, flip, slopeMap);
    }
    /**
     * Draws at posX and posY as screen coordinates, with no slope map.
     */
    public void paintSprite( Graphics g){
         boolean flip = false;
         if (getFacing() == -1)
                flip = true;
         else
                flip = false;
         drawAt(g, imageSet, frame, posX, posY, flip, null);
    }
}
