package org.sytenia.robot;

/**
 * Receives the robot's notifications that a device's data changed.
 */
public interface DeviceDataChangedListener {

	void onDeviceDataChanged(Device device, long timestamp);
}
