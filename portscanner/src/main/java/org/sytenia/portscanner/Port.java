package org.sytenia.portscanner;

/**
 * Super class for port.
 */
public abstract class Port {

	/** Serial port. */
	public static final int SERIAL = 1;

	/**
	 * Retrieve the port type.
	 * @return the type of port (SERIAL, ...)
	 */
	public abstract int getType();

	/**
	 * Retrieve the label associated to this port.
	 * @return the label
	 */
	public abstract String getLabel();
}
