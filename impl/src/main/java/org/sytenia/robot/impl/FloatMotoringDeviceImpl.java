/*
 * Adds the public write methods of a motoring device on top of the float storage. Each one sizes,
 * clamps and stores values exactly as the matching put method does, then calls fire() and
 * notifyMotoringDeviceWritten() in that order while dataLock is held. Array writes report how many
 * values were stored instead of a boolean.
 */
package org.sytenia.robot.impl;

import org.sytenia.robot.MotoringDevice;

abstract class FloatMotoringDeviceImpl extends FloatDeviceImpl implements MotoringDevice
{


	FloatMotoringDeviceImpl(SyteniaImpl parent, int id, String name, int dataSize, float minValue, float maxValue, Object initialValue, Object dataLock, Object fireLock)
	{
		super(parent, id, name, dataSize, minValue, maxValue, initialValue, dataLock, fireLock);
	}

	/**
	 * The int is widened to float, so values above 2^24 in magnitude may round before clamping.
	 */
	public boolean write(int data)
	{
		return writeFloat(data);
	}

	public boolean write(int index, int data)
	{
		return writeFloat(index, data);
	}

	/**
	 * Returns min(stored length, input length) on success, and 0 for null or empty input or when
	 * no slot exists; with a growable device the array is first resized to the input length.
	 */
	public int write(int[] data)
	{
		if (data == null) return 0;

		int dataLen = data.length;
		if (dataLen <= 0) return 0;

		int len = 0;
		synchronized (dataLock)
		{
			float[] thisData = this.data;
			if ((dataSize < 0) && ((thisData == null) || (thisData.length != dataLen))) this.data = thisData = new float[dataLen];
			if (thisData == null) return 0;

			int thisLen = thisData.length;
			if (thisLen <= 0) return 0;

			len = Math.min(thisLen, dataLen);

			float value;

			float minValue = this.minValue;
			float maxValue = this.maxValue;

			for (int i = 0; i < len; i++)
			{
				value = data[i];
				if (value < minValue) value = minValue;
				else if (value > maxValue) value = maxValue;

				thisData[i] = value;
			}

			fire();
			// Notification comes after fire(), both under dataLock, once every value is stored.
			notifyMotoringDeviceWritten();
		}

		return len;
	}

	public boolean writeFloat(float data)
	{
		synchronized (dataLock)
		{
			float[] thisData = this.data;
			if ((thisData == null) || (thisData.length <= 0))
			{
				// A fixed device with no slots rejects the write without firing or notifying.
				if (dataSize >= 0) return false;

				thisData = this.data = new float[1];
			}

			if (data < minValue) data = minValue;
			else if (data > maxValue) data = maxValue;

			thisData[0] = data;

			fire();
			notifyMotoringDeviceWritten();
		}

		return true;
	}

	public boolean writeFloat(int index, float data)
	{
		if (index < 0) return false;

		synchronized (dataLock)
		{
			float[] thisData = this.data;
			if (thisData == null)
			{
				if (dataSize >= 0) return false;

				// A growable device with no array gets one of length index + 1, with the slots
				// before index filled from initialValue.
				thisData = this.data = new float[index + 1];
				fillInitialValue(thisData, 0, index);
			}
			else if (index >= thisData.length)
			{
				if (dataSize >= 0) return false;

				float[] newData = new float[index + 1];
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

	public int writeFloat(float[] data)
	{
		if (data == null) return 0;

		int dataLen = data.length;
		if (dataLen <= 0) return 0;

		int len = 0;
		synchronized (dataLock)
		{
			float[] thisData = this.data;
			if ((dataSize < 0) && ((thisData == null) || (thisData.length != dataLen))) this.data = thisData = new float[dataLen];
			if (thisData == null) return 0;

			int thisLen = thisData.length;
			if (thisLen <= 0) return 0;

			len = Math.min(thisLen, dataLen);

			float value;

			float minValue = this.minValue;
			float maxValue = this.maxValue;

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
	
}
