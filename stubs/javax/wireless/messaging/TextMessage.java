// Stand-in for JSR-120 (Wireless Messaging API) javax.wireless.messaging.TextMessage: only the
// members SmsSender calls.
package javax.wireless.messaging;

public interface TextMessage {
	void setAddress(String address);

	void setPayloadText(String text);
}
