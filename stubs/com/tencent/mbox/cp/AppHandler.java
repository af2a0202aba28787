// Stand-in for the QQ game-community SDK (com.tencent.mbox.cp): the game side the CP handshake starts.
package com.tencent.mbox.cp;

public interface AppHandler {
	void startGame();
}
