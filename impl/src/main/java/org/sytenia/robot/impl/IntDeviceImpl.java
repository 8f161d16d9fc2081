/*
 * Holds a device's values in an int array, clamping each value stored by a put method to the
 * inclusive range minValue..maxValue. Float inputs are truncated to int before clamping, and float
 * reads widen the stored ints. A non-negative dataSize fixes the length at construction, while a
 * negative one leaves data null until the first put allocates it and lets later puts grow or
 * replace it. The read, put and reset methods lock dataLock, and each successful put calls fire()
 * inside it. fillInitialValue provides defaults at construction, on reset and when a growable
 * array is extended.
 */
package org.sytenia.robot.impl;

abstract class IntDeviceImpl extends DeviceImpl
{
	final int minValue;
	final int maxValue;
	
	final Object dataLock;
	/**
	 * Puts can swap in a new array, so methods copy this field to a local under dataLock before
	 * using it.
	 */
	int[] data;

	IntDeviceImpl(SyteniaImpl parent, int id, String name, int dataSize, int minValue, int maxValue, Object initialValue, Object dataLock, Object fireLock)
	{
		super(parent, id, name, dataSize, initialValue, fireLock);

		this.minValue = minValue;
		this.maxValue = maxValue;
		this.dataLock = dataLock;

		if (dataSize < 0) return;

		data = new int[dataSize];
		fillInitialValue(data, 0, dataSize);
	}

	/**
	 * Fills data[start, end) from initialValue: a scalar is repeated (a Float is truncated first),
	 * while an array gives the element at the same index and slots past its end get 0. E.g.
	 * float[] {1.9, -1.9} with start 0 and end 3 gives {1, -1, 0}; other types leave the range
	 * untouched, and nothing is clamped.
	 */
	void fillInitialValue(int[] data, int start, int end)
	{
		Object value = initialValue;
		if (value instanceof Integer)
		{
			int v = (Integer)value;
			for (int i = start; i < end; i++)
			{
				data[i] = v;
			}
		}
		else if (value instanceof Float)
		{
			int v = (int)((Float)value).floatValue();
			for (int i = start; i < end; i++)
			{
				data[i] = v;
			}
		}
		else if (value instanceof int[])
		{
			int[] v = (int[])value;
			int len = Math.min(end, v.length);
			if (start >= len)
			{
				for (int i = start; i < end; i++) data[i] = 0;
				return;
			}
			System.arraycopy(v, start, data, start, len - start);
			for (int i = len; i < end; i++) data[i] = 0;
		}
		else if (value instanceof float[])
		{
			float[] v = (float[])value;
			int len = Math.min(end, v.length);
			if (start >= len)
			{
				for (int i = start; i < end; i++) data[i] = 0;
				return;
			}
			for (int i = start; i < len; i++)
			{
				data[i] = (int)v[i];
			}
			for (int i = len; i < end; i++) data[i] = 0;
		}
	}


	public int getDataType()
	{
		return 4;
	}

	/**
	 * Refills the existing array from initialValue without changing its length, so a grown
	 * growable array keeps its size.
	 */
	void reset()
	{
		super.reset();

		synchronized (dataLock)
		{
			int[] thisData = data;
			if (thisData == null) return;

			fillInitialValue(thisData, 0, thisData.length);
		}
	}

	int[] getData()
	{
		return data;
	}

	/**
	 * Dispatches on type; any unrecognised type returns false without firing.
	 */
	boolean putData(Object data)
	{
		if (data instanceof int[]) return put((int[])data);
		if (data instanceof float[]) return putFloat((float[])data);
		if (data instanceof Integer) return put((Integer)data);
		if (data instanceof Float) return putFloat((Float)data);

		return false;
	}

	public int read()
	{
		synchronized (dataLock)
		{
			int[] thisData = data;
			if (thisData == null) return 0;

			if (thisData.length <= 0) return 0;

			return thisData[0];
		}
	}

	public int read(int index)
	{
		if (index < 0) return 0;

		synchronized (dataLock)
		{
			int[] thisData = data;
			if (thisData == null) return 0;
			if (index >= thisData.length) return 0;

			return data[index];
		}
	}

	public int read(int[] data)
	{
		if (data == null) return 0;

		int dataLen = data.length;
		if (dataLen <= 0) return 0;

		int len = 0;
		synchronized (dataLock)
		{
			int[] thisData = this.data;
			if (thisData == null) return 0;

			len = Math.min(thisData.length, dataLen);
			System.arraycopy(thisData, 0, data, 0, len);
		}

		return len;
	}

	public float readFloat()
	{
		// Widening int to float can round values beyond 2^24 in magnitude.
		return read();
	}

	public float readFloat(int index)
	{
		return read(index);
	}

	public int readFloat(float[] data)
	{
		if (data == null) return 0;

		int dataLen = data.length;
		if (dataLen <= 0) return 0;

		int len = 0;
		synchronized (dataLock)
		{
			int[] thisData = this.data;
			if (thisData == null) return 0;

			len = Math.min(thisData.length, dataLen);
			for (int i = 0; i < len; i++)
			{
				data[i] = thisData[i];
			}
		}

		return len;
	}

	boolean put(int data)
	{
		synchronized (dataLock)
		{
			int[] thisData = this.data;
			if ((thisData == null) || (thisData.length <= 0))
			{
				if (dataSize >= 0) return false;

				thisData = this.data = new int[1];
			}

			if (data < minValue) data = minValue;
			else if (data > maxValue) data = maxValue;

			thisData[0] = data;
			
			fire();
		}

		return true;
	}

	boolean put(int index, int data)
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
				if (dataSize >= 0) return false;

				int[] newData = new int[index + 1];
				int len = thisData.length;
				System.arraycopy(thisData, 0, newData, 0, len);
				// E.g. length 2 and index 4: slots 0-1 are copied, slots 2-3 come from
				// initialValue and slot 4 is then set; the fill ends before index because that
				// slot is overwritten.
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

	boolean put(int[] data)
	{
		if (data == null) return false;

		int dataLen = data.length;
		if (dataLen <= 0) return false;

		synchronized (dataLock)
		{
			int[] thisData = this.data;
			// A growable device is resized to the input length when sizes differ, discarding old
			// values; a fixed one changes only the first min(lengths) slots, and true is still
			// returned if the input is cut short.
			if ((dataSize < 0) && ((thisData == null) || (thisData.length != dataLen))) this.data = thisData = new int[dataLen];
			if (thisData == null) return false;

			int thisLen = thisData.length;
			if (thisLen <= 0) return false;

			int len = Math.min(thisLen, dataLen);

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
		}
		
		return true;
	}

	boolean putFloat(float data)
	{
		// The cast happens before clamping: 1e10f becomes Integer.MAX_VALUE and NaN becomes 0, and
		// then the range applies.
		return put((int)data);
	}

	boolean putFloat(int index, float data)
	{
		return put(index, (int)data);
	}

	boolean putFloat(float[] data)
	{
		if (data == null) return false;

		int dataLen = data.length;
		if (dataLen <= 0) return false;

		synchronized (dataLock)
		{
			int[] thisData = this.data;
			if ((dataSize < 0) && ((thisData == null) || (thisData.length != dataLen))) this.data = thisData = new int[dataLen];
			if (thisData == null) return false;

			int thisLen = thisData.length;
			if (thisLen <= 0) return false;

			int len = Math.min(thisLen, dataLen);

			int value;

			int minValue = this.minValue;
			int maxValue = this.maxValue;

			for (int i = 0; i < len; i++)
			{
				// Truncation is toward zero: 2.7 stores 2 and -2.7 stores -2 before clamping.
				value = (int)data[i];
				if (value < minValue) value = minValue;
				else if (value > maxValue) value = maxValue;

				thisData[i] = value;
			}

			fire();
		}
		
		return true;
	}
}
