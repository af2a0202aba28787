// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.MessageConnection: only the
// members SmsSender calls. No connection factory provides "sms:" here, so Connector.open fails first.
package javax.wireless.messaging;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	TextMessage newMessage(String type);
}
