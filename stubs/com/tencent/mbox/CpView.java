// Stand-in for the QQ game-community SDK (com.tencent.mbox): the CP sign-in view. It keeps the
// events it is sent so a test can see them, and shows nothing. It answers the way the platform does
// once the user confirms: event (1,17), show the view, gets a reply of type 1; event (1,18), go on,
// one of type 2 (both code 0), each from its own thread a moment after sendEvent returned.
package com.tencent.mbox;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

public class CpView {
	/** Every event sent, in order, each as int[] { group, event }. */
	public final Vector events = new Vector();

	private final InfoListener listener;

	public CpView(MIDlet midlet, Display display, Displayable back, InfoListener listener,
			int x, int y, int width, int height, int endTextId, int nextTextId,
			int retryTextId, String key) {
		this.listener = listener;
	}

	public void sendEvent(int group, final int event) {
		events.addElement(new int[] { group, event });
		if (group == 1 && (event == 17 || event == 18)) {
			new Thread() {
				public void run() {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					listener.notify(event - 16, new ResponseInfo(0, 0, null));
				}
			}.start();
		}
	}
}
