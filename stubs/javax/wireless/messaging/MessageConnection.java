// Stand-in for WMA (JSR 120), which MicroEmulator does not serve. Nothing here sends an SMS:
// MicroEmulator's Connector.open of an SMS address fails before a MessageConnection exists,
// so the game's billing answers "send failed" and stays unpaid.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	TextMessage newMessage(String type);

	void send(TextMessage msg) throws IOException;
}
