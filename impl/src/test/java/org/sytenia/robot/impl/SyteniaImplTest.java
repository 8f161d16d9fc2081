/*
 * Unit tests of the device layer through a small SyteniaImpl subclass. Its four devices are built
 * in field initializers, and its onMotoringDeviceWritten records each write that reaches the
 * parent. The tests check three things about writes. They clamp to the range and convert between
 * int and float. Fixed-size data refuses indexes past its end. Variable-length data grows and
 * fills new slots with the initial value. They also check that reset restores the initial values,
 * that hasFired is true once per fire, and that listeners receive the device and timestamp.
 */
package org.sytenia.robot.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.sytenia.robot.Device;
import org.sytenia.robot.DeviceDataChangedListener;
import org.sytenia.robot.MotoringDevice;

public class SyteniaImplTest {

	/**
	 * A robot with a fixed-size int wheel, a float buzzer, a variable-length int output and a
	 * three-value sensor.
	 */
	static final class Robot extends SyteniaImpl {
		final List<Device> written = new ArrayList<Device>();
		/**
		 * Field initializers run after super(...) has made the four-slot devices array, so
		 * addDevice can store into it. This wheel is type 1 (motoring), data type 4 (int), size 1,
		 * range -100 to 100, initial 0.
		 */
		final Device wheel = addDevice(0, 10, "Wheel", 1, 4, 1, -100, 100, 0);
		final Device buzzer = addDevice(1, 11, "Buzzer", 1, 5, 1, 0.0f, 1000.0f, 0.5f);
		/**
		 * Size -1 makes the data variable-length, so no array exists until the first write.
		 */
		final Device output = addDevice(2, 12, "Output", 3, 4, -1, 0, 255, 7);
		/**
		 * Device type 0 is read-only, so the sensor is not a MotoringDevice.
		 */
		final Device sensor = addDevice(3, 13, "Sensor", 0, 4, 3, -50, 50, 1);

		Robot() {
			super("Robot", 0x100, 4);
		}

		@Override
		public String getId() {
			return "robot";
		}

		@Override
		public Device findDeviceById(int id) {
			return null;
		}

		@Override
		protected void onMotoringDeviceWritten(Device device) {
			written.add(device);
		}
	}

	@Test
	public void motoringDeviceIsWrittenAndRead() {
		Robot robot = new Robot();
		MotoringDevice wheel = (MotoringDevice) robot.wheel;

		assertTrue(wheel.write(42));
		assertEquals(42, wheel.read());
		assertEquals(42.0f, wheel.readFloat(), 0.0f);
		assertSame(wheel, robot.devices[0]);
		assertEquals(4, wheel.getDataType());
		assertEquals(5, robot.buzzer.getDataType());
		assertFalse(robot.sensor instanceof MotoringDevice);
		// The parent hands out the very array the device reads.
		((int[]) robot.getData(wheel))[0] = 9;
		// Changing the shared array changes what read() returns, with no write and no notice to
		// the parent.
		assertEquals(9, wheel.read());
	}

	@Test
	public void writesClampToTheRangeAndTruncateFloatsForIntDevices() {
		Robot robot = new Robot();
		MotoringDevice wheel = (MotoringDevice) robot.wheel;
		MotoringDevice buzzer = (MotoringDevice) robot.buzzer;

		wheel.write(500);
		// 500 is clamped to the maximum, 100.
		assertEquals(100, wheel.read());
		wheel.writeFloat(-3.9f);
		// A float written to an int device is truncated toward zero, so -3.9 becomes -3, while
		// -1000.5 is clamped to -100.
		assertEquals(-3, wheel.read());
		wheel.writeFloat(-1000.5f);
		assertEquals(-100, wheel.read());

		buzzer.writeFloat(440.5f);
		assertEquals(440.5f, buzzer.readFloat(), 0.0f);
		assertEquals(440, buzzer.read());
		buzzer.write(-2);
		// -2 is clamped to the buzzer's minimum of 0.
		assertEquals(0.0f, buzzer.readFloat(), 0.0f);
	}

	@Test
	public void variableLengthGrowsWithInitialValuesAndFixedSizeRefusesPastItsEnd() {
		Robot robot = new Robot();
		MotoringDevice output = (MotoringDevice) robot.output;

		assertNull(robot.getData(output));
		// Writing index 3 grows the data to four slots, fills slots 0 to 2 with the initial 7, and
		// clamps 300 to 255.
		assertTrue(output.write(3, 300));
		int[] values = new int[5];
		// read(int[]) returns how many values it copied, 4, and leaves the fifth slot at 0.
		assertEquals(4, output.read(values));
		assertArrayEquals(new int[] {7, 7, 7, 255, 0}, values);

		MotoringDevice wheel = (MotoringDevice) robot.wheel;
		// The fixed-size wheel refuses index 1 and does not grow.
		assertFalse(wheel.write(1, 5));
		assertEquals(1, ((int[]) robot.getData(wheel)).length);
		assertEquals(0, wheel.read(1));
		// Only as many values as the size allows are stored, so one of the three is taken and the
		// count returned is 1.
		assertEquals(1, wheel.write(new int[] {1, 2, 3}));
		assertEquals(1, wheel.read());
	}

	@Test
	public void resetRestoresInitialValuesAndClearsTheFireMark() {
		Robot robot = new Robot();
		((MotoringDevice) robot.buzzer).writeFloat(99.0f);
		((MotoringDevice) robot.output).write(new int[] {1, 2});
		int[] sensor = (int[]) robot.getData(robot.sensor);
		sensor[0] = 40;
		sensor[2] = -40;

		robot.reset();

		assertEquals(0.5f, robot.buzzer.readFloat(), 0.0f);
		// After reset, the variable-length output keeps its length of 2 but is refilled with 7,
		// and the sensor is refilled with 1.
		assertArrayEquals(new int[] {7, 7}, (int[]) robot.getData(robot.output));
		assertArrayEquals(new int[] {1, 1, 1}, sensor);
		assertFalse(robot.buzzer.hasFired());
	}

	@Test
	public void hasFiredIsTrueOnceAfterEachFire() {
		Robot robot = new Robot();
		assertFalse(robot.sensor.hasFired());

		// fire(3) marks devices[3], the sensor.
		robot.fire(3);
		assertTrue(robot.sensor.hasFired());
		assertFalse(robot.sensor.hasFired());

		((MotoringDevice) robot.wheel).write(1);
		// A motoring write fires the device it wrote; the fire marks are kept per device, so the
		// sensor stays clear.
		assertTrue(robot.wheel.hasFired());
		assertFalse(robot.sensor.hasFired());
	}

	@Test
	public void listenersAreNotifiedAndWritesReachTheParent() {
		Robot robot = new Robot();
		final List<String> calls = new ArrayList<String>();
		robot.addDeviceDataChangedListener(new DeviceDataChangedListener() {
			@Override
			public void onDeviceDataChanged(Device device, long timestamp) {
				calls.add(device.getId() + "@" + timestamp);
			}
		});

		robot.notifyDeviceDataChanged(3, 1234L);
		assertEquals("[13@1234]", calls.toString());

		((MotoringDevice) robot.wheel).write(5);
		((MotoringDevice) robot.buzzer).writeFloat(new float[] {1.0f});
		assertEquals(2, robot.written.size());
		assertSame(robot.wheel, robot.written.get(0));
		assertSame(robot.buzzer, robot.written.get(1));
		// A refused write does not reach the parent, so the count stays at 2.
		assertFalse(((MotoringDevice) robot.wheel).write(2, 5));
		assertEquals(2, robot.written.size());
	}
}
