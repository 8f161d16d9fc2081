package org.sytenia.hamster;

import org.sytenia.core.ConnectableSytenia;

import processing.core.PApplet;

/**
 * Where a sketch starts: connects a Hamster on a serial port. Its devices are found by id,
 * 0x400000 plus the device index (LeftWheel is 0x400000, LineTracerState 0x40001A).
 */
public final class Hamster {
	private static int count;

	private Hamster() {
	}

	/**
	 * Creates the sketch's next Hamster (Hamster[0] first, then Hamster[1], ...) and connects it
	 * to the port.
	 */
	public static synchronized ConnectableSytenia create(PApplet applet, String port) {
		HamsterSytenia hamster = new HamsterSytenia(count++);
		hamster.connect(applet, port);
		return hamster;
	}
}
