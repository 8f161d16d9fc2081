package org.sytenia.robot;

/**
 * The read side of a robot's device. Reads never fail: missing data and out-of-range indexes read
 * as 0.
 */
public interface Device {

	int getId();

	/**
	 * @return 4 for int data, 5 for float data
	 */
	int getDataType();

	int read();

	int read(int index);

	int read(int[] data);

	float readFloat();

	float readFloat(int index);

	int readFloat(float[] data);

	/**
	 * @return true once after the device fired, then false until it fires again
	 */
	boolean hasFired();
}
