package org.sytenia.core;

import org.sytenia.robot.impl.SyteniaImpl;

import processing.core.PApplet;

/**
 * A robot that talks over a connector. Each line it sends is SENSORY-ADDRESS; each line that
 * decodes is answered with one motoring packet addressed to the robot that spoke.
 */
public abstract class ConnectableSytenia extends SyteniaImpl {
	private SerialConnector connector;
	private String address = "";

	protected ConnectableSytenia(String name, int uid, int numDevices) {
		super(name, uid, numDevices);
	}

	protected abstract boolean decodeSensoryPacket(String packet);

	protected abstract void notifySensoryDeviceDataChanged(long timestamp);

	protected abstract void requestMotoringData();

	protected abstract void dump();

	protected abstract String encodeMotoringPacket(String header);

	protected abstract void notifyMotoringDeviceDataChanged(long timestamp);

	protected void connect(PApplet applet, SerialConnector connector, String port) {
		this.connector = connector;
		connector.open(applet, port, this);
		applet.registerMethod("dispose", this);
	}

	/**
	 * Handles one line from the robot, on the connector's reading thread.
	 */
	void receive(String line) {
		int dash = line.indexOf('-');
		if (dash < 0) {
			return;
		}
		long timestamp = System.currentTimeMillis();
		if (!decodeSensoryPacket(line.substring(0, dash))) {
			return;
		}
		notifySensoryDeviceDataChanged(timestamp);

		address = line.substring(dash + 1);
		sendMotoringPacket();
		notifyMotoringDeviceDataChanged(timestamp);
	}

	private void sendMotoringPacket() {
		requestMotoringData();
		dump();
		connector.write(encodeMotoringPacket(address));
	}

	/**
	 * Called by Processing when the sketch ends: the robot gets one last packet with the defaults,
	 * so that it stops, then the port is closed.
	 */
	public void dispose() {
		connector.stop();
		reset();
		sendMotoringPacket();
		connector.close();
	}
}
