// Stand-in for the QQ game-community SDK (com.tencent.mbox): the switch that turns the CP handshake off.
package com.tencent.mbox;

public class AppFlags {
	public static boolean cpDisabled;
}
