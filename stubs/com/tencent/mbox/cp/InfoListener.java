// Stand-in for the QQ game-community SDK (com.tencent.mbox.cp): receives the replies to requests.
package com.tencent.mbox.cp;

public interface InfoListener {
	void notify(int type, ResponseInfo info);
}
