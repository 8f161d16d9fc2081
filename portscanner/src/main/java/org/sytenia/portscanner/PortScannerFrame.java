/*
 * Window listing the computer's serial ports, refreshed about once a second by a daemon
 * ScannerThread. Each pass calls scan(), which reads Serial.list() on that thread and then posts
 * an update to the event thread. The update rebuilds the shared ports list, reusing one cached
 * Port per name from serialMap, and notifies the table model. The Scan menu's Start and Stop items
 * only toggle whether the thread scans; it keeps running. Closing the window cancels the thread
 * under threadLock, disposes the frame and calls the owning tool's dispose().
 */
package org.sytenia.portscanner;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.sytenia.portscanner.serial.Serial;

import processing.app.ui.Toolkit;

/**
 * Frame of the port scanner tool.
 */
public class PortScannerFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads the same ports list instance that scan() rewrites.
	 */
	private ScannerTableModel model;
	private ScannerThread thread;
	/**
	 * Guards replacing and cancelling the thread field, both in the constructor and in the
	 * window-closing handler.
	 */
	private final Object threadLock = new Object();
	/**
	 * Mutated only inside the runnable posted by scan(), so the table never sees a half-built
	 * list.
	 */
	private final List<Port> ports = new ArrayList<Port>();
	/**
	 * Keeps one Port object per port name across scans; entries are never removed.
	 */
	private final Map<String, Port> serialMap = new HashMap<String, Port>();
	private final Color colorLine = new Color(0xe3e3e3);

	/**
	 * Constructor.
	 * Build the scanner main frame.
	 */
	public PortScannerFrame(PortScanner scanner) {
		setTitle(Messages.getString("PortScannerFrame.PortScanner")); //$NON-NLS-1$
		// Closing is left to the windowClosing handler so the scanner thread is cancelled before
		// the frame is disposed.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				// The field is nulled before cancelling, so later Start/Stop clicks find no thread
				// and do nothing.
				synchronized (threadLock) {
					ScannerThread oldThread = thread;
					thread = null;
					if (oldThread != null) {
						oldThread.cancel();
					}
				}

				dispose();
				// Clears the tool's frame reference, so the next run of the tool builds a fresh
				// frame.
				scanner.dispose();
			}
		});

		Toolkit.setIcon (this);

		JMenuBar menuBar = new JMenuBar();

		JMenu menu = new JMenu(Messages.getString("PortScannerFrame.Scan")); //$NON-NLS-1$
		final JCheckBoxMenuItem itemStart = new JCheckBoxMenuItem(
				Messages.getString("PortScannerFrame.Start") //$NON-NLS-1$
				);
		menu.add(itemStart);
		final JCheckBoxMenuItem itemStop = new JCheckBoxMenuItem(
				Messages.getString("PortScannerFrame.Stop") //$NON-NLS-1$
				);
		menu.add(itemStop);

		itemStart.setSelected(true);
		itemStart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				itemStart.setSelected(true);
				itemStop.setSelected(false);
				// Read into a local once because the close handler may null the field between the
				// check and the call.
				ScannerThread t = thread;
				if (t != null) {
					t.setScanning(true);
				}
			}
		});
		itemStop.setSelected(false);
		itemStop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				itemStart.setSelected(false);
				itemStop.setSelected(true);
				ScannerThread t = thread;
				if (t != null) {
					t.setScanning(false);
				}
			}
		});
		menuBar.add(menu);

		setJMenuBar(menuBar);

		JPanel panel = new JPanel(new GridLayout(1, 0));
		panel.setOpaque(true);
		setContentPane(panel);

		// Create a model of data.
		model = new ScannerTableModel(ports);
		JTable table = new JTable(model);

		// Together with pack(), this gives the window an initial 300 by 100 pixel table area.
		table.setPreferredScrollableViewportSize(new Dimension(300, 100));
		table.setFillsViewportHeight(true);
		table.setRowSelectionAllowed(false);
		table.setRowHeight(19);
		table.setGridColor(colorLine);

		// Configure the renderer for icons and labels.
		table.setDefaultRenderer(Object.class, new ScannerTableCellRenderer());

		JScrollPane scrollPane = new JScrollPane(table);
		panel.add(scrollPane);

		pack();
		setVisible(true);

		synchronized (threadLock) {
			ScannerThread oldThread = thread;
			thread = null;
			if (oldThread != null) {
				oldThread.cancel();
			}

			ScannerThread newThread = new ScannerThread();
			// A daemon thread does not keep the JVM alive if this loop is still running.
			newThread.setDaemon(true);
			newThread.start();
			thread = newThread;
		}
	}

	/**
	 * The scanner thread that will call the {@code scan()} method every second.
	 */
	private final class ScannerThread extends Thread {
		/**
		 * Volatile, so writes from the event thread are seen by this loop without locking.
		 */
		private volatile boolean running = true;
		private volatile boolean scanning = true;

		@Override
		public void run() {
			while (running) {
				if (scanning) {
					scan();
				}

				try {
					// When cancel() interrupts this sleep, the exception is swallowed and the loop
					// exits on the next check of running.
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
		}

		void cancel() {
			running = false;
			interrupt();
		}

		void setScanning(boolean scanning) {
			this.scanning = scanning;
		}
	}

	/**
	 * Scan all available serial ports and refresh the table.
	 */
	void scan() {
		// Listing happens off the event thread, so a slow enumeration does not freeze the window.
		final String[] portNames = Serial.list();

		// The shared list and the table change on the event thread only, where the table reads
		// them.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Rebuilding from scratch drops ports that have vanished and keeps the order that
				// Serial.list returned.
				ports.clear();

				// A null result leaves the table empty.
				if (portNames != null) {
					for (String portName : portNames) {
						Port port = serialMap.get(portName);
						if (port == null) {
							port = new PortSerial(portName);
							serialMap.put(portName, port);
						}
						ports.add(port);
					}
				}

				// Makes the table ask again for the row count and every cell.
				model.fireTableDataChanged();
			}
		});
	}

	/**
	 * Model used by the JTable.
	 */
	private static final class ScannerTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private final List<Port> ports;

		ScannerTableModel(List<Port> ports) {
			super();

			this.ports = ports;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public String getColumnName(int column) {
			return (column == 0
					? Messages.getString("PortScannerFrame.Type") //$NON-NLS-1$
					: Messages.getString("PortScannerFrame.Port")); //$NON-NLS-1$
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public int getRowCount() {
			return ports.size();
		}

		@Override
		public Object getValueAt(int row, int column) {
			Port port = ports.get(row);

			// Column 0 hands the renderer the Port itself so it can pick an icon by type; column 1
			// is the plain label.
			return (column == 0 ? port : port.getLabel());
		}
	}

	/**
	 * This class allow to draw icons instead of text for the type of port.
	 */
	private final class ScannerTableCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		private final JLabel serialLabel;
		private final Border border = BorderFactory.createEmptyBorder(0, 5, 0, 5);

		ScannerTableCellRenderer() {
			serialLabel = new JLabel(Messages.getString("PortScannerFrame.Serial")); //$NON-NLS-1$
			serialLabel.setIcon(
					new ImageIcon(getClass().getResource("serial.png")) //$NON-NLS-1$
					);
			serialLabel.setOpaque(true);
			serialLabel.setBorder(border);
			serialLabel.setBackground(null);
		}

		@Override
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int col) {
			// A SERIAL port gets the single shared icon label; other values fall through to
			// default text rendering.
			if (value instanceof Port) {
				Port port = (Port) value;
				switch (port.getType()) {
					case Port.SERIAL: {
						return serialLabel;

					}

					default: break;
				}
			}

			// Passing false for selection and focus means cells never show a highlight; the
			// padding border is set afterwards because this call resets it.
			super.getTableCellRendererComponent(table, value, false, false, row, col);
			setBorder(border);

			return this;
		}
	}
}
