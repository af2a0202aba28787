/*
 * Connects a CpView shown at startup to the application's AppHandler. It opens the view with event
 * 17, answers a success on callback type 1 with event 18, and hands off to the game on a success
 * for type 2.
 */
package com.tencent.mbox.cp;

import com.tencent.mbox.AppFlags;
import com.tencent.mbox.CpView;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CpHandler implements InfoListener {
	private CpView view;

	private AppHandler appHandler;

	public CpHandler(MIDlet midlet, AppHandler appHandler, Display display,
			int x, int y, int width, int height, int endTextId, int nextTextId,
			int retryTextId, String key) {
		// When disabled, no view is created and both fields stay null.
		if (AppFlags.cpDisabled) {
			return;
		}
		this.appHandler = appHandler;
		view = new CpView(midlet, display, null, this, x, y, width, height,
				endTextId, nextTextId, retryTextId, "");
		view.sendEvent(1, 17);
	}

	public void notify(int type, ResponseInfo info) {
		switch (type) {

		case 1: {
			switch (info.code) {

			case 0: {
				view.sendEvent(1, 18);
			}
				break;

			default: {

			}
			}
		}
			break;

		case 2: {
			switch (info.code) {

			case 0: {
				startGame();
			}
				break;

			default: {
			}
			}
		}
			break;
		}
	}

	/**
	 * Drops the view reference before delegating, so later callbacks cannot reach the old view.
	 */
	public void startGame() {
		view = null;
		appHandler.startGame();
	}

}
