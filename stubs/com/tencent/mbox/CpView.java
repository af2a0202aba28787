// Stand-in for the QQ game-community SDK (com.tencent.mbox): the CP login view. It keeps the
// events it is sent so a test can see them; the replies come from the caller's InfoListener.
package com.tencent.mbox;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.tencent.mbox.cp.InfoListener;

public class CpView {
	/** Every event sent, in order, each as int[] { group, event }. */
	public final Vector events = new Vector();

	public CpView(MIDlet midlet, Display display, Displayable back, InfoListener listener,
			int x, int y, int width, int height, int endTextId, int nextTextId,
			int retryTextId, String key) {
	}

	public void sendEvent(int group, int event) {
		events.addElement(new int[] { group, event });
	}
}
