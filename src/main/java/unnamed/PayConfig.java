package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * SMS billing settings, read from the MIDlet's application properties
 * (JAD / manifest). A missing property reads as null; UpgradeScreen then
 * falls back to its own SMS code and service number.
 */
public final class PayConfig {
	/**
	 * Static, but set only by the constructor. Every getter needs a PayConfig built first.
	 */
	private static MIDlet midlet;

	public PayConfig(MIDlet m) {
		midlet = m;
	}

	private static String get(String name) {
		return midlet.getAppProperty(name);
	}

	// 0: one SMS per yuan price with the long content, 1: one code per product
	public static int getChannel() {
		String channel = get("Pay-Channel");
		// A value that is not a number, once trimmed, throws NumberFormatException.
		return channel == null ? 0 : Integer.parseInt(channel.trim());
	}

	// channel 0: {SMS code, service number} for an SMS of this price in yuan
	public static String[] getSmsInfo(int yuanPerSms) {
		return new String[] {get("Pay-Code-" + yuanPerSms), get("Pay-Number-" + yuanPerSms)};
	}

	// channel 1: {SMS code, service number}; the code is the prefix, the game id and the product
	public String[] getChannelSmsInfo(int productId, int gameId) {
		String prefix = get("Pay-Channel-Code");
		// Plain concatenation: gameId 12 and productId 3 append "123" to the prefix. A missing
		// prefix gives a null code.
		return new String[] {prefix == null ? null : prefix + gameId + productId, get("Pay-Channel-Number")};
	}

	public static String firstSmsField() {
		return field(1);
	}

	public static String secondSmsField() {
		return field(2);
	}

	public static String thirdSmsField() {
		return field(3);
	}

	public static String fourthSmsField() {
		return field(4);
	}

	public static String fifthSmsField() {
		return field(5);
	}

	// the fields go into the SMS content, so never null
	private static String field(int n) {
		String value = get("Pay-Field-" + n);
		// A missing field becomes "0".
		return value == null ? "0" : value;
	}

	public static String getPortalUrl() {
		return get("Pay-Portal-Url");
	}
}
