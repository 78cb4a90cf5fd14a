// Stand-in for Sina's billing SDK class SinaInfo, which can't be had: it answers as the CarrierInfo
// stand-in does, from the MIDlet's own properties, and never charges anything. The game only makes one
// when /bin/l1.bin turns Sina's flag on, which the shipped data does not.
package unnamed;

import javax.microedition.midlet.MIDlet;

public class SinaInfo extends CarrierInfo {

	public SinaInfo(MIDlet midlet) {
		super(midlet);
	}
}
