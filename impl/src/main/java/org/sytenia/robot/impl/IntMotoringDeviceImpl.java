/*
 * Adds the public write methods of a motoring device on top of the int storage. Each one sizes,
 * clamps and stores values as the matching put method does, then calls fire() and
 * notifyMotoringDeviceWritten() in that order while dataLock is held. Float writes truncate toward
 * zero before clamping, and array writes report how many values were stored.
 */
package org.sytenia.robot.impl;

import org.sytenia.robot.MotoringDevice;

abstract class IntMotoringDeviceImpl extends IntDeviceImpl implements MotoringDevice
{

	IntMotoringDeviceImpl(SyteniaImpl parent, int id, String name, int dataSize, int minValue, int maxValue, Object initialValue, Object dataLock, Object fireLock)
	{
		super(parent, id, name, dataSize, minValue, maxValue, initialValue, dataLock, fireLock);
	}

	public boolean write(int data)
	{
		synchronized (dataLock)
		{
			int[] thisData = this.data;
			if ((thisData == null) || (thisData.length <= 0))
			{
				// A fixed device with no slots rejects the write without firing or notifying; a
				// growable one gets a one-element array.
				if (dataSize >= 0) return false;

				thisData = this.data = new int[1];
			}

			if (data < minValue) data = minValue;
			else if (data > maxValue) data = maxValue;

			thisData[0] = data;

			fire();
			notifyMotoringDeviceWritten();
		}

		return true;
	}

	public boolean write(int index, int data)
	{
		if (index < 0) return false;

		synchronized (dataLock)
		{
			int[] thisData = this.data;
			if (thisData == null)
			{
				if (dataSize >= 0) return false;

				thisData = this.data = new int[index + 1];
				fillInitialValue(thisData, 0, index);
			}
			else if (index >= thisData.length)
			{
				// A fixed device cannot grow, so an index past its end is rejected; a growable one
				// is extended to index + 1, copying the old slots and filling the gap from
				// initialValue.
				if (dataSize >= 0) return false;

				int[] newData = new int[index + 1];
				int len = thisData.length;
				System.arraycopy(thisData, 0, newData, 0, len);
				fillInitialValue(newData, len, index);
				thisData = this.data = newData;
			}

			if (data < minValue) data = minValue;
			else if (data > maxValue) data = maxValue;

			thisData[index] = data;
			
			fire();
			notifyMotoringDeviceWritten();
		}

		return true;
	}

	public int write(int[] data)
	{
		if (data == null) return 0;

		int dataLen = data.length;
		if (dataLen <= 0) return 0;

		int len = 0;
		synchronized (dataLock)
		{
			int[] thisData = this.data;
			// Returns min(stored length, input length) on success, e.g. 5 values written to a
			// fixed length-3 device store 3 and return 3; returns 0 on null or empty input or when
			// there are no slots.
			if ((dataSize < 0) && ((thisData == null) || (thisData.length != dataLen))) this.data = thisData = new int[dataLen];
			if (thisData == null) return 0;

			int thisLen = thisData.length;
			if (thisLen <= 0) return 0;

			len = Math.min(thisLen, dataLen);

			int value;

			int minValue = this.minValue;
			int maxValue = this.maxValue;

			for (int i = 0; i < len; i++)
			{
				value = data[i];
				if (value < minValue) value = minValue;
				else if (value > maxValue) value = maxValue;

				thisData[i] = value;
			}

			fire();
			notifyMotoringDeviceWritten();
		}

		return len;
	}

	public boolean writeFloat(float data)
	{
		// The cast precedes clamping, so with range 0..10 a write of 10.9 stores 10 and -0.5
		// stores 0.
		return write((int)data);
	}

	public boolean writeFloat(int index, float data)
	{
		return write(index, (int)data);
	}

	public int writeFloat(float[] data)
	{
		if (data == null) return 0;

		int dataLen = data.length;
		if (dataLen <= 0) return 0;

		int len = 0;
		synchronized (dataLock)
		{
			int[] thisData = this.data;
			if ((dataSize < 0) && ((thisData == null) || (thisData.length != dataLen))) this.data = thisData = new int[dataLen];
			if (thisData == null) return 0;

			int thisLen = thisData.length;
			if (thisLen <= 0) return 0;

			len = Math.min(thisLen, dataLen);

			int value;

			int minValue = this.minValue;
			int maxValue = this.maxValue;

			for (int i = 0; i < len; i++)
			{
				value = (int)data[i];
				if (value < minValue) value = minValue;
				else if (value > maxValue) value = maxValue;

				thisData[i] = value;
			}

			fire();
			notifyMotoringDeviceWritten();
		}

		return len;
	}
	
}
