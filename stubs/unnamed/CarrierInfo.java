// Stand-in for the carrier billing SDK class CarrierInfo, which can't be had: it answers from the
// MIDlet's own properties and never charges anything. The game only makes one when /bin/l1.bin
// turns the carrier's flag on, which the shipped data does not.
package unnamed;

import javax.microedition.midlet.MIDlet;

public class CarrierInfo {

	private final MIDlet midlet;

	public CarrierInfo(MIDlet midlet) {
		this.midlet = midlet;
	}

	private String code(String name) {
		String v = midlet.getAppProperty(name);
		return v == null ? "0" : v;
	}

	/** {price text, address suffix} for an SMS of the given price. */
	public String[] getChargeParts(int price) {
		return new String[] { String.valueOf(price), "" };
	}

	public String getAppCode() {
		return code("AppCode");
	}

	public String getChannelCode() {
		return code("ChannelCode");
	}

	public String getProductCode() {
		return code("ProductCode");
	}

	public String getServiceCode() {
		return code("ServiceCode");
	}

	public String getUserCode() {
		return code("UserCode");
	}
}
