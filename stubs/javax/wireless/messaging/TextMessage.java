// Stand-in for WMA (JSR 120): a text SMS, see MessageConnection.
package javax.wireless.messaging;

public interface TextMessage {

	void setPayloadText(String text);
}
