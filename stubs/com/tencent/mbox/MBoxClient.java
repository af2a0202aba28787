// Stand-in for the QQ game-community SDK (com.tencent.mbox) client and its score server: the server
// is this class's memory (one best score per nickname). Each request is answered through
// InfoListener.notify from its own thread, a moment after the call returned, as a network reply is.
// Requests: a(score, nick, ...) uploads (reply 3); a(1001) asks the player's best (reply 7, then
// a() holds it); a(2005) and a(page, rows) ask the ranking list (reply 12, "score|nick|#|..." best first).
package com.tencent.mbox;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

public class MBoxClient {
	/** The nickname the server gives this phone's player when none is sent. */
	private static final String NICK = "QQ玩家";

	/** Set by a test: the server refuses every request (reply code -1). */
	public static boolean refused;

	private static final Vector nicks = new Vector();

	private static final Vector scores = new Vector();

	private final InfoListener listener;

	private ResponseInfo best;

	public MBoxClient(MIDlet midlet, Display display, Displayable back, InfoListener listener,
			int width, int height, int leftKey, int rightKey, int gameId, int channelId,
			String key) {
		this.listener = listener;
	}

	/** The last best-score reply, or null before one came. */
	public ResponseInfo a() {
		return best;
	}

	public void a(int score, String nick, int a, int b, String c, String d, String e) {
		reply(3, score, 0, nick.length() > 0 ? nick : NICK);
	}

	public void a(int request) {
		if (request == 1001) {
			reply(7, 0, 0, NICK);
		} else if (request == 2005) {
			a(1, 10);
		}
	}

	public void a(int page, int rows) {
		reply(12, page, rows, null);
	}

	private void reply(final int type, final int value, final int rows, final String nick) {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
				listener.notify(type, answer(type, value, rows, nick));
			}
		}.start();
	}

	private ResponseInfo answer(int type, int value, int rows, String nick) {
		if (refused) {
			return new ResponseInfo(-1, 0, null);
		}
		synchronized (nicks) {
			int i = nicks.indexOf(nick);
			switch (type) {
			case 3:
				if (i < 0 || value > ((Integer) scores.elementAt(i)).intValue()) {
					if (i >= 0) {
						nicks.removeElementAt(i);
						scores.removeElementAt(i);
					}
					i = 0;
					while (i < scores.size() && ((Integer) scores.elementAt(i)).intValue() >= value) {
						i++;
					}
					nicks.insertElementAt(nick, i);
					scores.insertElementAt(new Integer(value), i);
				}
				return new ResponseInfo(0, value, null);
			case 7:
				best = new ResponseInfo(0, i < 0 ? 0 : ((Integer) scores.elementAt(i)).intValue(), null);
				return best;
			default:
				StringBuffer list = new StringBuffer();
				for (i = (value - 1) * rows; i < nicks.size() && i < value * rows; i++) {
					list.append(scores.elementAt(i)).append('|').append(nicks.elementAt(i)).append("|#|");
				}
				return new ResponseInfo(0, 0, list.toString());
			}
		}
	}
}
