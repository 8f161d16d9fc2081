/*
 * Unit tests that drive a HamsterSytenia directly, with no port and no reading thread, so decoding
 * and encoding run on the test thread. motoringPacket() runs the same request, dump, encode and
 * notify steps that a connected robot runs after each line, using "A" in place of an address.
 * sensory() builds a 40-character packet from the first 28 characters of HamsterTest.SENSORY, then
 * adds a flag, a four-digit field at position 30, a fixed 0506 and the line tracer state byte. It
 * then decodes and notifies. A listener collects each value that device 26 reports, so the tests
 * can see which line tracer states reach sketches.
 */
package org.sytenia.hamster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.sytenia.robot.Device;
import org.sytenia.robot.DeviceDataChangedListener;
import org.sytenia.robot.MotoringDevice;

/**
 * The rules of the Hamster's packets, one packet at a time.
 */
public class HamsterSyteniaTest {
	private final HamsterSytenia hamster = new HamsterSytenia(0);
	/**
	 * The values device 26 held each time it notified listeners, in order.
	 */
	private final List<Integer> states = new ArrayList<Integer>();

	public HamsterSyteniaTest() {
		hamster.addDeviceDataChangedListener(new DeviceDataChangedListener() {
			@Override
			public void onDeviceDataChanged(Device device, long timestamp) {
				if (device == device(26)) {
					states.add(device.read());
				}
			}
		});
	}

	/**
	 * Device ids are 0x400000 plus the index, so index 26 is 0x40001A, the line tracer state.
	 */
	private Device device(int index) {
		return hamster.findDeviceById(0x400000 + index);
	}

	private void write(int index, int value) {
		((MotoringDevice) device(index)).write(value);
	}

	private String motoringPacket() {
		hamster.requestMotoringData();
		hamster.dump();
		String packet = hamster.encodeMotoringPacket("A");
		// The change notice goes out after encoding, the same order a connected robot uses.
		hamster.notifyMotoringDeviceDataChanged(0L);
		return packet;
	}

	/**
	 * A sensory packet with the given flag, field 30 and line tracer state.
	 */
	private void sensory(String flag, String field, int lineTracerState) {
		StringBuilder packet = new StringBuilder(HamsterTest.SENSORY.substring(0, 28));
		packet.append(flag).append(field).append("0506");
		// %02X gives two upper-case hex digits, so 0x41 becomes "41" at characters 38 to 40.
		packet.append(String.format("%02X", lineTracerState));
		assertTrue(hamster.decodeSensoryPacket(packet.toString()));
		hamster.notifySensoryDeviceDataChanged(0L);
	}

	private String lineTracerByte() {
		// Characters 22 to 24 hold the packet's twelfth byte, the one that carries the line tracer
		// mode.
		return motoringPacket().substring(22, 24);
	}

	@Test
	public void nonZeroLineTracerModeFlipsBit7OfItsByte() {
		assertEquals("04", lineTracerByte());
		// Writing mode 1 turns 04 into 8C, and a packet with no new write keeps 8C. Writing 1
		// again gives 0C, so bit 7 toggles on each non-zero write.
		write(9, 1);
		assertEquals("8C", lineTracerByte());
		assertEquals("8C", lineTracerByte());
		write(9, 1);
		assertEquals("0C", lineTracerByte());
		write(9, 0);
		write(10, 8);
		assertEquals("07", lineTracerByte());
	}

	@Test
	public void lineTracerStateIsTrackedFromStartToTheFinishedState() {
		sensory("00", "012C", 0x41);
		// Before any line tracer mode has been written, a state byte does not fire device 26.
		assertFalse(device(26).hasFired());

		write(9, 2);
		motoringPacket();
		sensory("00", "012C", 0x40);
		sensory("00", "012C", 0x10);
		// States 0x40 and 0x10, arriving right after the mode went out, leave the device at 0.
		assertEquals(0, device(26).read());
		sensory("00", "012C", 0x41);
		assertTrue(device(26).hasFired());
		sensory("00", "012C", 0x41);
		// A repeated state does not fire again.
		assertFalse(device(26).hasFired());
		sensory("00", "012C", 0x42);
		sensory("00", "012C", 0x40);
		sensory("00", "012C", 0x43);

		// The recorded values are 0x41, 0x42 and 0x40 only: the repeat adds nothing, and 0x43,
		// arriving after 0x40, leaves the device at 0x40.
		assertEquals("[65, 66, 64]", states.toString());
		assertEquals(0x40, device(26).read());
	}

	@Test
	public void flagChoosesLightOrSignedTemperature() {
		sensory("00", "012C", 0);
		// Flag 01 makes the field a temperature and leaves light at its last value, 300. Flag 00
		// makes it light and leaves the temperature at its last value, 23.
		sensory("01", "F000", 0);
		assertEquals(300, device(22).read());
		assertEquals(16, device(23).read());
		sensory("01", "FF00", 0);
		assertEquals(23, device(23).read());
		sensory("00", "0010", 0);
		assertEquals(16, device(22).read());
		assertEquals(23, device(23).read());
	}

	@Test
	public void packetUnder40CharactersIsRefusedWithNothingFired() {
		// A 39-character packet is refused; none of the sensory devices 16 to 26 is fired or
		// changed from 0.
		assertFalse(hamster.decodeSensoryPacket(HamsterTest.SENSORY.substring(0, 39)));
		for (int index = 16; index < 27; index++) {
			assertFalse(device(index).hasFired());
			assertEquals(0, device(index).read());
		}
	}

	@Test
	public void settingIsLatchedUntilWrittenAgain() {
		write(7, 5);
		write(13, 7);
		// Writes are clamped to the device's range, so 0x1f goes out as 0F.
		write(5, 0x1f);
		assertEquals("0F", motoringPacket().substring(0, 2));
		// A second packet with no new writes still carries all three values, because each setting
		// is kept until it is written again.
		String packet = motoringPacket();
		assertEquals("0F", packet.substring(0, 2));
		assertEquals("05", packet.substring(12, 14));
		assertEquals("07", packet.substring(24, 26));

		write(7, 2);
		assertEquals("02", motoringPacket().substring(12, 14));
	}
}
