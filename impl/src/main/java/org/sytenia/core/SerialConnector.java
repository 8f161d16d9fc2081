package org.sytenia.core;

import processing.core.PApplet;
import processing.serial.Serial;

/**
 * Connects a robot to a serial port: opens it with processing.serial.Serial, reads the lines the
 * robot ends with '\r' on a thread of its own and writes packets. Each message it prints starts
 * with its tag.
 */
public class SerialConnector {
	private final String tag;
	private final int baudRate;
	private final char parity;
	private final int dataBits;
	private final float stopBits;

	private Serial serial;
	private Thread thread;
	private volatile boolean reading;

	protected SerialConnector(String tag, int baudRate, char parity, int dataBits, float stopBits) {
		this.tag = tag;
		this.baudRate = baudRate;
		this.parity = parity;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
	}

	void open(PApplet applet, final String port, final ConnectableSytenia robot) {
		serial = new Serial(applet, port, baudRate, parity, dataBits, stopBits);
		// The robot closes the port itself on dispose, after its last packet.
		applet.unregisterMethod("dispose", serial);

		reading = true;
		thread = new Thread(tag + port) {
			@Override
			public void run() {
				read(robot);
			}
		};
		thread.setDaemon(true);
		thread.start();
		System.out.println(tag + "connected to " + port);
	}

	private void read(ConnectableSytenia robot) {
		while (reading) {
			String line = serial.readStringUntil('\r');
			if (line == null) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			line = line.trim();
			try {
				robot.receive(line);
			} catch (RuntimeException e) {
				System.out.println(tag + "cannot read " + line + ": " + e);
			}
		}
	}

	void write(String packet) {
		serial.write(packet);
	}

	/**
	 * Stops reading and waits until the line being handled is done.
	 */
	void stop() {
		reading = false;
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void close() {
		serial.stop();
		System.out.println(tag + "disconnected");
	}
}
