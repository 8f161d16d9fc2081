/*
 * Serial port whose type is SERIAL and whose label is the name given at construction.
 */
package org.sytenia.portscanner;

/**
 * Representation of a serial port.
 */
public class PortSerial extends Port {

	private final String portName;

	public PortSerial(String portName) {
		this.portName = portName;
	}

	@Override
	public int getType() {
		return SERIAL;
	}

	@Override
	public String getLabel() {
		return portName;
	}
}
