/*
 * Holds a device's values in a float array, clamping each value stored by a put method to the
 * inclusive range minValue..maxValue and converting to and from int for the integer read and put
 * overloads. A non-negative dataSize fixes the array length at construction, while a negative one
 * leaves data null until the first put allocates it and lets later puts grow or replace it. The
 * read, put and reset methods lock dataLock, and each successful put calls fire() while still
 * holding it. fillInitialValue supplies defaults at construction, on reset and when a growable
 * array is extended.
 */
package org.sytenia.robot.impl;

abstract class FloatDeviceImpl extends DeviceImpl
{
	/**
	 * Inclusive bounds for put methods only: with 0..100, a put of 150 stores 100 and -5 stores 0;
	 * initial values are not clamped.
	 */
	final float minValue;
	final float maxValue;
	
	final Object dataLock;
	/**
	 * Stays null for a growable device until its first put; puts may swap in a new array, so
	 * methods read the field into a local under dataLock.
	 */
	float[] data;

	FloatDeviceImpl(SyteniaImpl parent, int id, String name, int dataSize, float minValue, float maxValue, Object initialValue, Object dataLock, Object fireLock)
	{
		super(parent, id, name, dataSize, initialValue, fireLock);

		this.minValue = minValue;
		this.maxValue = maxValue;
		this.dataLock = dataLock;

		if (dataSize < 0) return;

		data = new float[dataSize];
		fillInitialValue(data, 0, dataSize);
	}

	/**
	 * Fills data[start, end) from initialValue: a scalar is repeated, while an array gives the
	 * element at the same index and slots past its end get 0. E.g. initialValue {1,2} with start 0
	 * and end 4 gives {1,2,0,0}; any other type leaves the range untouched.
	 */
	void fillInitialValue(float[] data, int start, int end)
	{
		Object value = initialValue;
		if (value instanceof Float)
		{
			float v = (Float)value;
			for (int i = start; i < end; i++)
			{
				data[i] = v;
			}
		}
		else if (value instanceof Integer)
		{
			float v = (Integer)value;
			for (int i = start; i < end; i++)
			{
				data[i] = v;
			}
		}
		else if (value instanceof float[])
		{
			float[] v = (float[])value;
			int len = Math.min(end, v.length);
			if (start >= len)
			{
				for (int i = start; i < end; i++) data[i] = 0f;
				return;
			}
			System.arraycopy(v, start, data, start, len - start);
			for (int i = len; i < end; i++) data[i] = 0f;
		}
		else if (value instanceof int[])
		{
			int[] v = (int[])value;
			int len = Math.min(end, v.length);
			if (start >= len)
			{
				for (int i = start; i < end; i++) data[i] = 0f;
				return;
			}
			for (int i = start; i < len; i++)
			{
				data[i] = v[i];
			}
			for (int i = len; i < end; i++) data[i] = 0f;
		}
	}

	public int getDataType()
	{
		return 5;
	}

	void reset()
	{
		super.reset();

		synchronized (dataLock)
		{
			float[] thisData = data;
			if (thisData == null) return;

			fillInitialValue(thisData, 0, thisData.length);
		}
	}

	float[] getData()
	{
		return data;
	}

	boolean putData(Object data)
	{
		if (data instanceof float[]) return putFloat((float[])data);
		if (data instanceof int[]) return put((int[])data);
		if (data instanceof Float) return putFloat((Float)data);
		if (data instanceof Integer) return put((Integer)data);

		return false;
	}

	// IntDevice
	
	public int read()
	{
		// The cast truncates toward zero, so 2.7 reads as 2 and -2.7 as -2.
		return (int)readFloat();
	}

	public int read(int index)
	{
		return (int)readFloat(index);
	}

	public int read(int[] data)
	{
		if (data == null) return 0;

		int dataLen = data.length;
		if (dataLen <= 0) return 0;

		int len = 0;
		synchronized (dataLock)
		{
			float[] thisData = this.data;
			if (thisData == null) return 0;

			len = Math.min(thisData.length, dataLen);
			for (int i = 0; i < len; i++)
			{
				data[i] = (int)thisData[i];
			}
		}

		return len;
	}

	boolean put(int data)
	{
		return putFloat(data);
	}

	boolean put(int index, int data)
	{
		return putFloat(index, data);
	}

	boolean put(int[] data)
	{
		if (data == null) return false;

		int dataLen = data.length;
		if (dataLen <= 0) return false;

		synchronized (dataLock)
		{
			float[] thisData = this.data;
			// A growable device is reallocated to exactly the input length when sizes differ,
			// discarding old values; a fixed one keeps its length, so only the first min(lengths)
			// slots change.
			if ((dataSize < 0) && ((thisData == null) || (thisData.length != dataLen))) this.data = thisData = new float[dataLen];
			if (thisData == null) return false;

			int thisLen = thisData.length;
			if (thisLen <= 0) return false;

			int len = Math.min(thisLen, dataLen);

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
		}
		
		return true;
	}


	// FloatDevice

	public float readFloat()
	{
		synchronized (dataLock)
		{
			float[] thisData = data;
			// 0 is returned when nothing is stored, indistinguishable from a stored 0.
			if (thisData == null) return 0f;

			if (thisData.length <= 0) return 0f;

			return thisData[0];
		}
	}

	public float readFloat(int index)
	{
		if (index < 0) return 0f;

		synchronized (dataLock)
		{
			float[] thisData = data;
			if (thisData == null) return 0f;
			if (index >= thisData.length) return 0f;

			return data[index];
		}
	}

	public int readFloat(float[] data)
	{
		if (data == null) return 0;

		int dataLen = data.length;
		if (dataLen <= 0) return 0;

		int len = 0;
		synchronized (dataLock)
		{
			float[] thisData = this.data;
			if (thisData == null) return 0;

			len = Math.min(thisData.length, dataLen);
			System.arraycopy(thisData, 0, data, 0, len);
		}

		return len;
	}

	boolean putFloat(float data)
	{
		synchronized (dataLock)
		{
			float[] thisData = this.data;
			if ((thisData == null) || (thisData.length <= 0))
			{
				if (dataSize >= 0) return false;

				thisData = this.data = new float[1];
			}

			if (data < minValue) data = minValue;
			else if (data > maxValue) data = maxValue;

			thisData[0] = data;

			fire();
		}

		return true;
	}

	boolean putFloat(int index, float data)
	{
		if (index < 0) return false;

		synchronized (dataLock)
		{
			float[] thisData = this.data;
			if (thisData == null)
			{
				if (dataSize >= 0) return false;

				// The default fill stops before index because that slot is written just below.
				thisData = this.data = new float[index + 1];
				fillInitialValue(thisData, 0, index);
			}
			else if (index >= thisData.length)
			{
				if (dataSize >= 0) return false;

				// E.g. length 2 and index 4: a length-5 array gets slots 0-1 copied, slots 2-3
				// from initialValue and slot 4 set to the clamped value.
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
		}

		return true;
	}

	boolean putFloat(float[] data)
	{
		if (data == null) return false;

		int dataLen = data.length;
		if (dataLen <= 0) return false;

		synchronized (dataLock)
		{
			float[] thisData = this.data;
			// Returns true even when a fixed array is shorter than the input and the tail is
			// dropped.
			if ((dataSize < 0) && ((thisData == null) || (thisData.length != dataLen))) this.data = thisData = new float[dataLen];
			if (thisData == null) return false;

			int thisLen = thisData.length;
			if (thisLen <= 0) return false;

			int len = Math.min(thisLen, dataLen);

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
		}
		
		return true;
	}
	
}
