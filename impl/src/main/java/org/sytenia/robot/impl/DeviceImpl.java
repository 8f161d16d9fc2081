package org.sytenia.robot.impl;

import org.sytenia.robot.Device;

/**
 * What every device shares: its parent robot, its identity, its size and initial value, and the
 * mark that fire() leaves until hasFired() reads it.
 */
abstract class DeviceImpl implements Device
{
	final SyteniaImpl parent;
	final int id;
	final String name;
	/**
	 * A negative size makes the data variable-length.
	 */
	final int dataSize;
	final Object initialValue;
	final Object fireLock;

	private boolean fired;

	DeviceImpl(SyteniaImpl parent, int id, String name, int dataSize, Object initialValue, Object fireLock)
	{
		this.parent = parent;
		this.id = id;
		this.name = name;
		this.dataSize = dataSize;
		this.initialValue = initialValue;
		this.fireLock = fireLock;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Returns the device's own array, int[] or float[].
	 */
	abstract Object getData();

	abstract boolean putData(Object data);

	void reset()
	{
		synchronized (fireLock)
		{
			fired = false;
		}
	}

	void fire()
	{
		synchronized (fireLock)
		{
			fired = true;
		}
	}

	public boolean hasFired()
	{
		synchronized (fireLock)
		{
			boolean result = fired;
			fired = false;
			return result;
		}
	}

	void notifyMotoringDeviceWritten()
	{
		parent.onMotoringDeviceWritten(this);
	}
}
