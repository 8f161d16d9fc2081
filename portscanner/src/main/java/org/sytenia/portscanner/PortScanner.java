package org.sytenia.portscanner;

import java.awt.EventQueue;

import processing.app.Base;
import processing.app.tools.Tool;
import processing.app.ui.Editor;

/**
 * Tool to scan the serial ports on the computer.
 */
public class PortScanner implements Tool {

	/** The scanner frame (if created). */
	private PortScannerFrame frame;

	@Override
	public String getMenuTitle() {
		return Messages.getString("PortScanner.PortScanner"); //$NON-NLS-1$
	}

	@Override
	public void init(Base base) {}

	public void init(Editor editor) {}

	/**
	 * Close everything.
	 */
	void dispose() {
		// Clearing the frame lets the next run() build a new window after this one closes.
		this.frame = null;
	}

	@Override
	public void run() {
		try {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						// The check runs on the event thread, so repeated menu clicks create only
						// one frame.
						if (frame == null) {
							frame = new PortScannerFrame(PortScanner.this);
						}

					} catch (Exception e) {}
				}
			});

		} catch (Exception e) {}
	}
}
