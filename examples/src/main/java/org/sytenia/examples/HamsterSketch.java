/*
 * A Processing sketch that connects to the Hamster on the port named by the first argument, which
 * PApplet.main hands on in args. Setup registers a listener that prints the line tracer state in
 * hex each time that device reports a change, then sets the wheels, LEDs and buzzer once. Draw,
 * which Processing calls every frame, limits itself to one printout of the sensor values per
 * second by comparing millis() with the stamp kept in printed. The write and read helpers look
 * each device up by id on the one shared connection.
 */
package org.sytenia.examples;

import org.sytenia.core.ConnectableSytenia;
import org.sytenia.hamster.Hamster;
import org.sytenia.robot.Device;
import org.sytenia.robot.DeviceDataChangedListener;
import org.sytenia.robot.MotoringDevice;

import processing.core.PApplet;

/**
 * Drives a Hamster on the serial port given as the argument: writes its wheels, LEDs and buzzer,
 * prints its sensor values once a second and each change of its LineTracerState.
 */
public class HamsterSketch extends PApplet {
	// Device ids: 0x400000 plus the device index.
	private static final int LEFT_WHEEL = 0x400000;
	private static final int RIGHT_WHEEL = 0x400001;
	private static final int BUZZER = 0x400002;
	private static final int LEFT_LED = 0x400006;
	private static final int RIGHT_LED = 0x400007;
	private static final int SIGNAL_STRENGTH = 0x400010;
	private static final int LEFT_PROXIMITY = 0x400011;
	private static final int RIGHT_PROXIMITY = 0x400012;
	private static final int LEFT_FLOOR = 0x400013;
	private static final int RIGHT_FLOOR = 0x400014;
	private static final int ACCELERATION = 0x400015;
	private static final int LIGHT = 0x400016;
	private static final int TEMPERATURE = 0x400017;
	private static final int LINE_TRACER_STATE = 0x40001A;

	private ConnectableSytenia hamster;
	/**
	 * The millis() value at the last printout; since it starts at 0, the first printout comes once
	 * the sketch has run for a second.
	 */
	private int printed;

	public static void main(String[] args) {
		PApplet.main(HamsterSketch.class.getName(), args);
	}

	@Override
	public void settings() {
		size(200, 100);
	}

	@Override
	public void setup() {
		hamster = Hamster.create(this, args[0]);
		hamster.addDeviceDataChangedListener(new DeviceDataChangedListener() {
			@Override
			public void onDeviceDataChanged(Device device, long timestamp) {
				if (device.getId() == LINE_TRACER_STATE) {
					// hex(value, 2) prints the low byte as two hex digits, so state 0x41 prints as
					// 41.
					println("LineTracerState " + hex(device.read(), 2));
				}
			}
		});

		write(LEFT_WHEEL, 50);
		write(RIGHT_WHEEL, -30);
		write(LEFT_LED, 1);
		write(RIGHT_LED, 4);
		((MotoringDevice) hamster.findDeviceById(BUZZER)).writeFloat(440.5f);
	}

	/**
	 * Only motoring devices accept writes, hence the cast; a sensor id here would fail the cast.
	 */
	private void write(int id, int value) {
		((MotoringDevice) hamster.findDeviceById(id)).write(value);
	}

	private int read(int id) {
		return hamster.findDeviceById(id).read();
	}

	@Override
	public void draw() {
		// At millis() 2500 with printed 1800, 700 < 1000, so the frame returns without printing.
		if (millis() - printed < 1000) {
			return;
		}
		printed = millis();

		int[] acceleration = new int[3];
		// The acceleration device fills all three array slots; join(str(...)) prints them
		// separated by spaces.
		hamster.findDeviceById(ACCELERATION).read(acceleration);
		println("proximity " + read(LEFT_PROXIMITY) + " " + read(RIGHT_PROXIMITY)
				+ ", floor " + read(LEFT_FLOOR) + " " + read(RIGHT_FLOOR)
				+ ", acceleration " + join(str(acceleration), " ")
				+ ", light " + read(LIGHT)
				+ ", temperature " + read(TEMPERATURE)
				+ ", signal strength " + read(SIGNAL_STRENGTH));
	}
}
