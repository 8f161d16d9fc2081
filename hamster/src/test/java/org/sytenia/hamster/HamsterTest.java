/*
 * Integration tests that start socat to join two pseudo-terminals, connect a Hamster to one end
 * through Hamster.create, and act as the robot on the other end. cycle() sends one sensory line
 * ending in '\r' and returns the motoring packet the Hamster answers with, including its '\r'.
 * Reads on the robot end block until the Hamster writes, so the timeouts keep a missing answer
 * from hanging the run. socat must be on the path, because it is started by name.
 */
package org.sytenia.hamster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sytenia.core.ConnectableSytenia;
import org.sytenia.robot.MotoringDevice;

import processing.core.PApplet;

/**
 * The Hamster on one end of a socat pty pair; the test plays the robot on the other end.
 */
public class HamsterTest {
	// Signal C4, proximity 11 22, floor 33 44, acceleration 0010 FFF0 0400, flag 00, light 012C.
	static final String SENSORY = "000000C4112233440010FFF0040000012C050600";
	// The motoring packet with every device at its default.
	static final String DEFAULTS = "0000100000000000000000040203000000000000";

	/**
	 * Destroyed after each test in disconnect().
	 */
	private Process socat;
	private ConnectableSytenia hamster;
	private InputStream fromHamster;
	private OutputStream toHamster;

	@Before
	public void connect() throws Exception {
		// Each test gets a fresh temporary directory that holds the two pty links.
		File dir = Files.createTempDirectory("hamster").toFile();
		File port = new File(dir, "port");
		File robot = new File(dir, "robot");
		// raw,echo=0 passes bytes through unchanged and echoes nothing back, so the robot end
		// reads only what the Hamster writes.
		socat = new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0",
				"PTY,link=" + robot + ",raw,echo=0").inheritIO().start();
		// socat creates the links on its own schedule, so the test polls until both exist before
		// opening them.
		while (!port.exists() || !robot.exists()) {
			Thread.sleep(10);
		}
		toHamster = new FileOutputStream(robot);
		fromHamster = new FileInputStream(robot);
		// A bare PApplet is enough for opening the port and registering dispose.
		hamster = Hamster.create(new PApplet(), port.getPath());
	}

	@After
	public void disconnect() {
		socat.destroy();
	}

	private String cycle(String line) throws IOException {
		// The '\r' ends the line, which is where the connector's readStringUntil('\r') splits
		// lines.
		toHamster.write((line + "\r").getBytes(StandardCharsets.US_ASCII));
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		int b;
		do {
			b = fromHamster.read();
			packet.write(b);
		} while (b != '\r');
		return packet.toString("US-ASCII");
	}

	private int read(int index) {
		return hamster.findDeviceById(0x400000 + index).read();
	}

	@Test(timeout = 10000)
	public void sensoryLineIsReadAndWheelGoesOutInTheNextPacket() throws Exception {
		// No device has been written yet, so the answer is the default packet, followed by the
		// address taken from after the dash.
		String first = cycle(SENSORY + "-ADDR1");
		assertEquals(DEFAULTS + "-ADDR1\r", first);
		// The signal byte C4, read as signed, is -60; proximity 0x11 is 17; floor 0x44 is 68;
		// acceleration 0010 FFF0 0400 gives 16, -16 and 1024.
		assertEquals(-60, read(16));
		assertEquals(17, read(17));
		assertEquals(68, read(20));
		int[] acceleration = new int[3];
		hamster.findDeviceById(0x400015).read(acceleration);
		assertArrayEquals(new int[] {16, -16, 1024}, acceleration);
		assertEquals(300, read(22));
		assertEquals("kr.robomation.physical.hamster", hamster.getId());

		((MotoringDevice) hamster.findDeviceById(0x400000)).write(-100);
		String second = cycle(SENSORY + "-ADDR1");
		// -100 written to the left wheel goes out as its two's-complement byte 9C at characters 6
		// to 8.
		assertEquals("9C", second.substring(6, 8));
		assertTrue(second, second.endsWith("-ADDR1\r"));
	}

	@Test(timeout = 10000)
	public void malformedLinesGetNoAnswerAndDoNotEndTheReading() throws Exception {
		// None of these three lines gets an answer, and the reader keeps going, so the first thing
		// read back is the answer to the next valid line.
		toHamster.write("no dash\rshort-A\r000000ZZ112233440010FFF0040000012C050600-B\r"
				.getBytes(StandardCharsets.US_ASCII));
		assertEquals(DEFAULTS + "-C\r", cycle(SENSORY + "-C"));
	}

	@Test(timeout = 10000)
	public void disposeSendsTheResetPacketAndClosesThePort() throws Exception {
		MotoringDevice leftLed = (MotoringDevice) hamster.findDeviceById(0x400006);
		((MotoringDevice) hamster.findDeviceById(0x400001)).write(55);
		leftLed.write(3);
		String running = cycle(SENSORY + "-R");
		// Characters 8 to 12 carry the right wheel's 55 as 37 and the left LED's 3 as 03.
		assertEquals("3703", running.substring(8, 12));

		hamster.dispose();

		// The final packet has the same length as the previous answer, and a read may return fewer
		// bytes than asked, so the loop reads until the buffer is full.
		byte[] last = new byte[running.length()];
		int n = 0;
		while (n < last.length) {
			n += fromHamster.read(last, n, last.length - n);
		}
		// After dispose, the reset packet goes out with the last address, R, that was received.
		assertEquals(DEFAULTS + "-R\r", new String(last, StandardCharsets.US_ASCII));
		assertEquals(0, leftLed.read());
	}
}
