/*
 * GUI tests that run PortScanner the way the Processing IDE would and inspect the resulting
 * PortScannerFrame through AWT. The first test checks four things: the menu title, that the table
 * lists exactly Serial.list(), that run() reuses an open window, and that it opens a new one only
 * after the old one has closed and its scanner thread has ended. The other tests check that a scan
 * started from the test thread changes the table only on the event thread, and that the two items
 * of the Scan menu behave as a pair. A display is required.
 */
package org.sytenia.portscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.junit.Test;
import org.sytenia.portscanner.serial.Serial;

import processing.app.Base;

/**
 * The tool as the Processing IDE runs it; needs a display.
 */
public class PortScannerTest {

	private static List<PortScannerFrame> openFrames() throws Exception {
		// Waits until run() has done its work on the event thread.
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
			}
		});
		List<PortScannerFrame> frames = new ArrayList<PortScannerFrame>();
		for (Frame frame : Frame.getFrames()) {
			// Frame.getFrames also lists disposed frames; isDisplayable drops them, so a closed
			// window no longer counts.
			if (frame instanceof PortScannerFrame && frame.isDisplayable()) {
				frames.add((PortScannerFrame) frame);
			}
		}
		return frames;
	}

	private static PortScannerFrame onlyFrame() throws Exception {
		List<PortScannerFrame> frames = openFrames();
		assertEquals(1, frames.size());
		return frames.get(0);
	}

	private static void close(final PortScannerFrame frame) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// Dispatching WINDOW_CLOSING on the event thread runs the frame's own close
				// handling, as if the user had closed it.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	private static TableModel tableModel(PortScannerFrame frame) {
		// The table sits in a scroll pane, which is the first child of the content pane.
		JScrollPane scrollPane = (JScrollPane) frame.getContentPane().getComponent(0);
		return ((JTable) scrollPane.getViewport().getView()).getModel();
	}

	private static boolean scanThreadAlive() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// The scanner thread is found by the suffix of its class name, so no reference to it
			// is needed.
			if (thread.getClass().getName().endsWith("$ScannerThread") && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	@Test(timeout = 20000)
	public void runOpensOneWindowListingTheSerialPorts() throws Exception {
		PortScanner scanner = new PortScanner();
		scanner.init((Base) null);
		assertEquals("Port Scanner", scanner.getMenuTitle());

		scanner.run();
		PortScannerFrame frame = onlyFrame();
		assertEquals("Port Scanner", frame.getTitle());
		TableModel model = tableModel(frame);
		String[] expected = Serial.list();
		// The scan fills the table on its own schedule, so the test polls until the row count
		// matches; the timeout bounds the wait.
		while (model.getRowCount() != expected.length) {
			Thread.sleep(50);
		}
		String[] listed = new String[model.getRowCount()];
		for (int row = 0; row < listed.length; row++) {
			// Column 1 holds the port name, and column 0 holds the Port object, whose type must be
			// SERIAL.
			listed[row] = (String) model.getValueAt(row, 1);
			assertEquals(Port.SERIAL, ((Port) model.getValueAt(row, 0)).getType());
		}
		assertArrayEquals(expected, listed);

		scanner.run();
		// A second run() while the window is open returns the same frame rather than opening
		// another.
		assertSame(frame, onlyFrame());

		close(frame);
		assertTrue(openFrames().isEmpty());
		// The test waits for the scanner thread to end before the next run(), which must then open
		// a new frame.
		while (scanThreadAlive()) {
			Thread.sleep(50);
		}

		scanner.run();
		PortScannerFrame second = onlyFrame();
		assertNotSame(frame, second);
		close(second);
	}

	@Test(timeout = 20000)
	public void aScanFromAnotherThreadChangesTheTableOnTheEventThread() throws Exception {
		new PortScanner().run();
		PortScannerFrame frame = onlyFrame();
		TableModel model = tableModel(frame);
		final List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<Boolean>());
		model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent event) {
				// Records, for each table change, whether it arrived on the event thread.
				onEventThread.add(EventQueue.isDispatchThread());
			}
		});

		// Called from the test thread, not from the event thread.
		frame.scan();
		close(frame);

		// At least one change must arrive, and none of them off the event thread.
		assertTrue(onEventThread.contains(true));
		assertFalse(onEventThread.contains(false));
	}

	@Test(timeout = 20000)
	public void stopAndStartEachSelectThemselvesAndClearTheOther() throws Exception {
		new PortScanner().run();
		final PortScannerFrame frame = onlyFrame();
		final JMenu menu = frame.getJMenuBar().getMenu(0);
		assertEquals("Scan", menu.getText());
		// Four snapshots are taken inside one invokeAndWait, so the clicks and the reads happen in
		// order on the event thread.
		final boolean[][] selected = new boolean[4][];
		EventQueue.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				selected[0] = state(menu);
				// Clicking item 1 selects it and clears item 0; clicking it again keeps it
				// selected; clicking item 0 reverses the pair.
				menu.getItem(1).doClick();
				selected[1] = state(menu);
				menu.getItem(1).doClick();
				selected[2] = state(menu);
				menu.getItem(0).doClick();
				selected[3] = state(menu);
			}
		});
		close(frame);

		assertArrayEquals(new boolean[] {true, false}, selected[0]);
		assertArrayEquals(new boolean[] {false, true}, selected[1]);
		assertArrayEquals(new boolean[] {false, true}, selected[2]);
		assertArrayEquals(new boolean[] {true, false}, selected[3]);
	}

	/**
	 * Whether items 0 and 1 are selected, in that order.
	 */
	private static boolean[] state(JMenu menu) {
		return new boolean[] {menu.getItem(0).isSelected(), menu.getItem(1).isSelected()};
	}
}
