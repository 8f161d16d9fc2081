package org.sytenia.robot.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.sytenia.robot.Device;
import org.sytenia.robot.DeviceDataChangedListener;

/**
 * The parent of a robot's devices. All devices of one robot share its dataLock and its fire lock.
 */
public abstract class SyteniaImpl
{
	final String name;
	final int uid;

	protected final Device[] devices;
	protected final Object dataLock = new Object();
	private final Object fireLock = new Object();

	private final List<DeviceDataChangedListener> listeners = new CopyOnWriteArrayList<DeviceDataChangedListener>();

	protected SyteniaImpl(String name, int uid, int numDevices)
	{
		this.name = name;
		this.uid = uid;
		devices = new Device[numDevices];
	}

	public abstract String getId();

	public abstract Device findDeviceById(int id);

	/**
	 * Called under dataLock by a motoring device after each write.
	 */
	protected abstract void onMotoringDeviceWritten(Device device);

	public void addDeviceDataChangedListener(DeviceDataChangedListener listener)
	{
		listeners.add(listener);
	}

	protected Device addDevice(int index, int id, String name, int deviceType, int dataType, int dataSize, int min, int max, int initial)
	{
		return addDevice(index, id, name, deviceType, dataType, dataSize, min, max, (Object)initial);
	}

	protected Device addDevice(int index, int id, String name, int deviceType, int dataType, int dataSize, float min, float max, float initial)
	{
		return addDevice(index, id, name, deviceType, dataType, dataSize, min, max, (Object)initial);
	}

	/**
	 * Device types 1 and 3 are written by a sketch, 0 and 2 are read-only. Data type 5 makes a
	 * float device, any other an int one.
	 */
	private Device addDevice(int index, int id, String name, int deviceType, int dataType, int dataSize, float min, float max, Object initial)
	{
		boolean motoring = (deviceType == 1) || (deviceType == 3);
		Device device;
		if (dataType == 5)
		{
			device = motoring
					? new FloatMotoringDeviceImpl(this, id, name, dataSize, min, max, initial, dataLock, fireLock) {}
					: new FloatDeviceImpl(this, id, name, dataSize, min, max, initial, dataLock, fireLock) {};
		}
		else
		{
			device = motoring
					? new IntMotoringDeviceImpl(this, id, name, dataSize, (int)min, (int)max, initial, dataLock, fireLock) {}
					: new IntDeviceImpl(this, id, name, dataSize, (int)min, (int)max, initial, dataLock, fireLock) {};
		}
		devices[index] = device;
		return device;
	}

	/**
	 * Returns the device's own array, not a copy: it is read and written under dataLock.
	 */
	protected Object getData(Device device)
	{
		return ((DeviceImpl)device).getData();
	}

	protected void fire(int index)
	{
		((DeviceImpl)devices[index]).fire();
	}

	protected void notifyDeviceDataChanged(int index, long timestamp)
	{
		Device device = devices[index];
		for (DeviceDataChangedListener listener : listeners)
		{
			listener.onDeviceDataChanged(device, timestamp);
		}
	}

	protected void reset()
	{
		for (Device device : devices)
		{
			((DeviceImpl)device).reset();
		}
	}
}
