package org.sytenia.portscanner.serial;

import jssc.SerialPortList;

/**
 * The computer's serial ports.
 */
public final class Serial {

	private Serial() {
	}

	/**
	 * @return the names of the serial ports
	 */
	public static String[] list() {
		return SerialPortList.getPortNames();
	}
}
