package org.sytenia.robot;

/**
 * A device that a sketch writes: values are clamped to the device's range, and each write is
 * handed on to the robot.
 */
public interface MotoringDevice extends Device {

	boolean write(int data);

	boolean write(int index, int data);

	int write(int[] data);

	boolean writeFloat(float data);

	boolean writeFloat(int index, float data);

	int writeFloat(float[] data);
}
