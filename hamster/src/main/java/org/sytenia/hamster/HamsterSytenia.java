/*
 * Models a robot as 27 devices registered with the ConnectableSytenia base: indices 0–15 hold
 * motoring and configuration values that go out in a text packet, and 16–26 are filled from
 * incoming sensory packets. On the motoring side, onMotoringDeviceWritten sets change bits,
 * requestMotoringData snapshots device buffers into motoringDeviceData under dataLock, dump hands
 * that snapshot to motoringTempData under dumpLock, and encodeMotoringPacket copies it to
 * motoringOutputData and builds the string. On the sensory side, decodeSensoryPacket parses the
 * string into device buffers under dataLock, fires events and records which optional devices
 * changed in sensoryFlag, which notifySensoryDeviceDataChanged then reads. A small line-tracer
 * state machine spans both sides, started by the encoder and advanced by the decoder.
 */
package org.sytenia.hamster;

import java.util.Arrays;

import org.sytenia.core.ConnectableSytenia;
import org.sytenia.core.HexUtil;
import org.sytenia.robot.Device;

import processing.core.PApplet;

final class HamsterSytenia extends ConnectableSytenia {
	/**
	 * Prefix built from the constructor index, such as "Hamster[0] ", handed to each serial
	 * connector this instance creates.
	 */
	private final String tag;
	
	/**
	 * Data arrays returned by getData for each device, indexed by device index; every entry is an
	 * int[] except the buzzer's float[], so each read must cast to the matching array type.
	 */
	private final Object[] buffer = new Object[NUM_DEVICES];
	/**
	 * Snapshot taken by requestMotoringData; dump copies it into motoringTempData and then zeroes
	 * it.
	 */
	private final int[] motoringDeviceData = new int[MOTORING_DATA_INTS];
	/**
	 * Hand-off stage between dump and encodeMotoringPacket, guarded by dumpLock together with
	 * motoringTempFlag.
	 */
	private final int[] motoringTempData = new int[MOTORING_DATA_INTS];
	/**
	 * Copy the encoder reads without holding a lock, filled from motoringTempData at the start of
	 * each encode.
	 */
	private final int[] motoringOutputData = new int[MOTORING_DATA_INTS];

	/**
	 * Guards only the temp stage (motoringTempData and motoringTempFlag), so dump and
	 * encodeMotoringPacket can run on different threads without holding dataLock.
	 */
	private final Object dumpLock = new Object();

	/**
	 * Sensory change bits from the last decoded packet; only MASK_LINE_TRACER_STATE is ever set
	 * here.
	 */
	private int sensoryFlag;
	/**
	 * Change bits used only for listener notification, cleared by notifyMotoringDeviceDataChanged;
	 * kept apart from motoringDeviceFlag, which feeds the packet pipeline.
	 */
	private int motoringWriteFlag;
	
	/**
	 * Change bits for the current snapshot; requestMotoringData reads them and dump moves them
	 * into motoringTempFlag.
	 */
	private int motoringDeviceFlag;
	/**
	 * Bits waiting for the encoder, ORed in by dump so changes from several dumps accumulate until
	 * one encode consumes them.
	 */
	private int motoringTempFlag;
	/**
	 * Bits seen by the encoder; only the line-tracer-mode bit is tested, and the field is wholly
	 * cleared when that bit is handled.
	 */
	private int motoringOutputFlag;
	
	/**
	 * Last values taken from the device buffers when their change bit was set;
	 * encodeMotoringPacket writes these fields into every packet, so a setting persists until it
	 * is written again.
	 */
	private int topology = DEFAULT_TOPOLOGY;
	private int leftLed = DEFAULT_LEFT_LED;
	private int rightLed = DEFAULT_RIGHT_LED;
	private int note = DEFAULT_NOTE;
	
	private int lineTracerMode = DEFAULT_LINE_TRACER_MODE;
	private int lineTracerSpeed = DEFAULT_LINE_TRACER_SPEED;
	private int ioModeA = DEFAULT_IO_MODE_A;
	private int ioModeB = DEFAULT_IO_MODE_B;
	private int configProximity = DEFAULT_CONFIG_PROXIMITY;
	private int configGravity = DEFAULT_CONFIG_GRAVITY;
	private int configBandWidth = DEFAULT_CONFIG_BAND_WIDTH;
	
	/**
	 * Last line-tracer state stored by the decoder; a new value is published only when it differs
	 * from this.
	 */
	private int lineTracerState = DEFAULT_LINE_TRACER_STATE;
	/**
	 * Only bit 0x80 is used; it toggles each time a nonzero line-tracer mode is sent, so sending
	 * the same mode twice still changes the packet byte.
	 */
	private int lineTracerFlag;
	/**
	 * One of the LINE_TRACER_EVENT values: NONE when idle, START after a mode is sent, CHECK once
	 * the robot reports a running state.
	 */
	private int lineTracerEvent = LINE_TRACER_EVENT_NONE;
	
//	-----------------------------------------------------------------------------
//	Class constants
//	-----------------------------------------------------------------------------
	
	private static final int UID = 0x00400000;
	
	/**
	 * Must match the number of devices created in createModel and the size of buffer; device ids
	 * run from UID to UID + 26.
	 */
	private static final int NUM_DEVICES = 27;
	
	/**
	 * One slot for each motoring data index 0–15.
	 */
	private static final int MOTORING_DATA_INTS = 16;
	
	/**
	 * The last sensory field read starts at offset 38 and spans two characters, so 40 characters
	 * guarantee every read stays inside the string.
	 */
	private static final int SERIAL_PACKET_LENGTH = 40;
	
//	-----------------------------------------------------------------------------
//	Device indices
//	-----------------------------------------------------------------------------
	
	private static final int DEVICE_INDEX_LEFT_WHEEL = 0;
	/**
	 * Device indices double as buffer indices, and UID plus the index gives the device id used in
	 * findDeviceById and onMotoringDeviceWritten.
	 */
	private static final int DEVICE_INDEX_RIGHT_WHEEL = 1;
	private static final int DEVICE_INDEX_BUZZER = 2;
	private static final int DEVICE_INDEX_OUTPUT_A = 3;
	private static final int DEVICE_INDEX_OUTPUT_B = 4;
	private static final int DEVICE_INDEX_TOPOLOGY = 5;
	private static final int DEVICE_INDEX_LEFT_LED = 6;
	private static final int DEVICE_INDEX_RIGHT_LED = 7;
	private static final int DEVICE_INDEX_NOTE = 8;
	private static final int DEVICE_INDEX_LINE_TRACER_MODE = 9;
	private static final int DEVICE_INDEX_LINE_TRACER_SPEED = 10;
	private static final int DEVICE_INDEX_IO_MODE_A = 11;
	private static final int DEVICE_INDEX_IO_MODE_B = 12;
	private static final int DEVICE_INDEX_CONFIG_PROXIMITY = 13;
	private static final int DEVICE_INDEX_CONFIG_GRAVITY = 14;
	private static final int DEVICE_INDEX_CONFIG_BAND_WIDTH = 15;
	private static final int DEVICE_INDEX_SIGNAL_STRENGTH = 16;
	private static final int DEVICE_INDEX_LEFT_PROXIMITY = 17;
	private static final int DEVICE_INDEX_RIGHT_PROXIMITY = 18;
	private static final int DEVICE_INDEX_LEFT_FLOOR = 19;
	private static final int DEVICE_INDEX_RIGHT_FLOOR = 20;
	private static final int DEVICE_INDEX_ACCELERATION = 21;
	private static final int DEVICE_INDEX_LIGHT = 22;
	private static final int DEVICE_INDEX_TEMPERATURE = 23;
	private static final int DEVICE_INDEX_INPUT_A = 24;
	private static final int DEVICE_INDEX_INPUT_B = 25;
	private static final int DEVICE_INDEX_LINE_TRACER_STATE = 26;

//	-----------------------------------------------------------------------------
//	Data indices
//	-----------------------------------------------------------------------------

	private static final int DATA_INDEX_LEFT_WHEEL = 0;
	/**
	 * Equal to the device indices 0–15, which is why requestMotoringData can index buffer with
	 * these constants.
	 */
	private static final int DATA_INDEX_RIGHT_WHEEL = 1;
	private static final int DATA_INDEX_BUZZER = 2;
	private static final int DATA_INDEX_OUTPUT_A = 3;
	private static final int DATA_INDEX_OUTPUT_B = 4;
	private static final int DATA_INDEX_TOPOLOGY = 5;
	private static final int DATA_INDEX_LEFT_LED = 6;
	private static final int DATA_INDEX_RIGHT_LED = 7;
	private static final int DATA_INDEX_NOTE = 8;
	private static final int DATA_INDEX_LINE_TRACER_MODE = 9;
	private static final int DATA_INDEX_LINE_TRACER_SPEED = 10;
	private static final int DATA_INDEX_IO_MODE_A = 11;
	private static final int DATA_INDEX_IO_MODE_B = 12;
	private static final int DATA_INDEX_CONFIG_PROXIMITY = 13;
	private static final int DATA_INDEX_CONFIG_GRAVITY = 14;
	private static final int DATA_INDEX_CONFIG_BAND_WIDTH = 15;

//	-----------------------------------------------------------------------------
//	Data sizes
//	-----------------------------------------------------------------------------
	
	private static final int DATA_SIZE_LEFT_WHEEL = 1;
	/**
	 * Number of values in each device's data array; acceleration has three, filled with the x, y
	 * and z axes by decodeSensoryPacket.
	 */
	private static final int DATA_SIZE_RIGHT_WHEEL = 1;
	private static final int DATA_SIZE_BUZZER = 1;
	private static final int DATA_SIZE_OUTPUT_A = 1;
	private static final int DATA_SIZE_OUTPUT_B = 1;
	private static final int DATA_SIZE_TOPOLOGY = 1;
	private static final int DATA_SIZE_LEFT_LED = 1;
	private static final int DATA_SIZE_RIGHT_LED = 1;
	private static final int DATA_SIZE_NOTE = 1;
	private static final int DATA_SIZE_LINE_TRACER_MODE = 1;
	private static final int DATA_SIZE_LINE_TRACER_SPEED = 1;
	private static final int DATA_SIZE_IO_MODE_A = 1;
	private static final int DATA_SIZE_IO_MODE_B = 1;
	private static final int DATA_SIZE_CONFIG_PROXIMITY = 1;
	private static final int DATA_SIZE_CONFIG_GRAVITY = 1;
	private static final int DATA_SIZE_CONFIG_BAND_WIDTH = 1;
	private static final int DATA_SIZE_SIGNAL_STRENGTH = 1;
	private static final int DATA_SIZE_LEFT_PROXIMITY = 1;
	private static final int DATA_SIZE_RIGHT_PROXIMITY = 1;
	private static final int DATA_SIZE_LEFT_FLOOR = 1;
	private static final int DATA_SIZE_RIGHT_FLOOR = 1;
	private static final int DATA_SIZE_ACCELERATION = 3;
	private static final int DATA_SIZE_LIGHT = 1;
	private static final int DATA_SIZE_TEMPERATURE = 1;
	private static final int DATA_SIZE_INPUT_A = 1;
	private static final int DATA_SIZE_INPUT_B = 1;
	private static final int DATA_SIZE_LINE_TRACER_STATE = 1;
	
//	-----------------------------------------------------------------------------
//	Minimum values, maximum values, and default values for devices
//	-----------------------------------------------------------------------------
	
	//	Motoring devices
	private static final int MIN_LEFT_WHEEL = -100;
	/**
	 * These bounds and defaults are passed to addDevice for each device in createModel.
	 */
	private static final int MIN_RIGHT_WHEEL = -100;
	private static final float MIN_BUZZER = 0.0f;
	private static final int MIN_OUTPUT_A = 0x00;
	private static final int MIN_OUTPUT_B = 0x00;
	private static final int MIN_TOPOLOGY = 0x00;
	private static final int MIN_LEFT_LED = 0;
	private static final int MIN_RIGHT_LED = 0;
	private static final int MIN_NOTE = 0;
	private static final int MIN_LINE_TRACER_MODE = 0x00;
	private static final int MIN_LINE_TRACER_SPEED = 1;
	private static final int MIN_IO_MODE_A = 0x00;
	private static final int MIN_IO_MODE_B = 0x00;
	private static final int MIN_CONFIG_PROXIMITY = 1;
	private static final int MIN_CONFIG_GRAVITY = 0;
	private static final int MIN_CONFIG_BAND_WIDTH = 1;
	//	Sensory devices
	private static final int MIN_SIGNAL_STRENGTH = -128;
	private static final int MIN_LEFT_PROXIMITY = 0x00;
	private static final int MIN_RIGHT_PROXIMITY = 0x00;
	private static final int MIN_LEFT_FLOOR = 0x00;
	private static final int MIN_RIGHT_FLOOR = 0x00;
	private static final int MIN_ACCELERATION = -0x8000;
	private static final int MIN_LIGHT = 0x00;
	/**
	 * Decoded temperature is raw/2 + 24 with a signed raw byte, so a raw value of -128 gives -40.
	 */
	private static final int MIN_TEMPERATURE = -40;
	private static final int MIN_INPUT_A = 0x00;
	private static final int MIN_INPUT_B = 0x00;
	private static final int MIN_LINE_TRACER_STATE = 0x00;
	
	//	Motoring devices
	private static final int MAX_LEFT_WHEEL = 100;
	private static final int MAX_RIGHT_WHEEL = 100;
	private static final float MAX_BUZZER = 167772.16f;
	private static final int MAX_OUTPUT_A = 0xff;
	private static final int MAX_OUTPUT_B = 0xff;
	private static final int MAX_TOPOLOGY = 0x0f;
	private static final int MAX_LEFT_LED = 7;
	private static final int MAX_RIGHT_LED = 7;
	private static final int MAX_NOTE = 88;
	private static final int MAX_LINE_TRACER_MODE = 0x0f;
	private static final int MAX_LINE_TRACER_SPEED = 8;
	private static final int MAX_IO_MODE_A = 0x0f;
	private static final int MAX_IO_MODE_B = 0x0f;
	private static final int MAX_CONFIG_PROXIMITY = 0x07;
	private static final int MAX_CONFIG_GRAVITY = 0x03;
	private static final int MAX_CONFIG_BAND_WIDTH = 0x08;
	//	Sensory devices
	private static final int MAX_SIGNAL_STRENGTH = 0x00;
	private static final int MAX_LEFT_PROXIMITY = 0xff;
	private static final int MAX_RIGHT_PROXIMITY = 0xff;
	private static final int MAX_LEFT_FLOOR = 0xff;
	private static final int MAX_RIGHT_FLOOR = 0xff;
	private static final int MAX_ACCELERATION = 0x7fff;
	private static final int MAX_LIGHT = 0xffff;
	private static final int MAX_TEMPERATURE = 88;
	private static final int MAX_INPUT_A = 0xff;
	private static final int MAX_INPUT_B = 0xff;
	private static final int MAX_LINE_TRACER_STATE = 0xff;
	
	//	Motoring devices
	private static final int DEFAULT_LEFT_WHEEL = 0;
	private static final int DEFAULT_RIGHT_WHEEL = 0;
	private static final float DEFAULT_BUZZER = 0.0f;
	private static final int DEFAULT_OUTPUT_A = 0x00;
	private static final int DEFAULT_OUTPUT_B = 0x00;
	private static final int DEFAULT_TOPOLOGY = 0x00;
	private static final int DEFAULT_LEFT_LED = 0;
	private static final int DEFAULT_RIGHT_LED = 0;
	private static final int DEFAULT_NOTE = 0;
	private static final int DEFAULT_LINE_TRACER_MODE = 0x00;
	private static final int DEFAULT_LINE_TRACER_SPEED = 5;
	private static final int DEFAULT_IO_MODE_A = 0x00;
	private static final int DEFAULT_IO_MODE_B = 0x00;
	private static final int DEFAULT_CONFIG_PROXIMITY = 2;
	private static final int DEFAULT_CONFIG_GRAVITY = 0;
	private static final int DEFAULT_CONFIG_BAND_WIDTH = 3;
	//	Sensory devices
	private static final int DEFAULT_SIGNAL_STRENGTH = 0x00;
	private static final int DEFAULT_LEFT_PROXIMITY = 0x00;
	private static final int DEFAULT_RIGHT_PROXIMITY = 0x00;
	private static final int DEFAULT_LEFT_FLOOR = 0x00;
	private static final int DEFAULT_RIGHT_FLOOR = 0x00;
	private static final int DEFAULT_ACCELERATION = 0x00;
	private static final int DEFAULT_LIGHT = 0x00;
	private static final int DEFAULT_TEMPERATURE = 0;
	private static final int DEFAULT_INPUT_A = 0x00;
	private static final int DEFAULT_INPUT_B = 0x00;
	private static final int DEFAULT_LINE_TRACER_STATE = 0x00;
	
//	-----------------------------------------------------------------------------
//	Bit masks for the change flags
//	-----------------------------------------------------------------------------
	
	private static final int MASK_TOPOLOGY = 0x02000000;
	/**
	 * Each mask is a distinct single bit, so several changes can be ORed into one flag word and
	 * tested separately.
	 */
	private static final int MASK_LEFT_LED = 0x01000000;
	private static final int MASK_RIGHT_LED = 0x00800000;
	private static final int MASK_NOTE = 0x00400000;
	private static final int MASK_LINE_TRACER_MODE = 0x00200000;
	private static final int MASK_LINE_TRACER_SPEED = 0x00100000;
	private static final int MASK_IO_MODE_A = 0x00080000;
	private static final int MASK_IO_MODE_B = 0x00040000;
	private static final int MASK_CONFIG_PROXIMITY = 0x00020000;
	private static final int MASK_CONFIG_GRAVITY = 0x00010000;
	private static final int MASK_CONFIG_BAND_WIDTH = 0x00008000;

	/**
	 * Used in the sensory event word, apart from the motoring masks above.
	 */
	private static final int MASK_LINE_TRACER_STATE = 0x00000010;

//	-----------------------------------------------------------------------------
//	Packet indices
//	-----------------------------------------------------------------------------
	
	private static final int PACKET_INDEX_SIGNAL_STRENGTH = 6;
	/**
	 * Character offsets into the sensory packet string; one-byte fields are read as two characters
	 * and acceleration axes as four.
	 */
	private static final int PACKET_INDEX_LEFT_PROXIMITY = 8;
	private static final int PACKET_INDEX_RIGHT_PROXIMITY = 10;
	private static final int PACKET_INDEX_LEFT_FLOOR = 12;
	private static final int PACKET_INDEX_RIGHT_FLOOR = 14;
	private static final int PACKET_INDEX_ACCELERATION_X = 16;
	private static final int PACKET_INDEX_ACCELERATION_Y = 20;
	private static final int PACKET_INDEX_ACCELERATION_Z = 24;
	private static final int PACKET_INDEX_FLAG = 28;
	private static final int PACKET_INDEX_LIGHT = 30;
	/**
	 * Same offset as light: the flag byte at offset 28 decides which one a packet carries.
	 */
	private static final int PACKET_INDEX_TEMPERATURE = 30;
	private static final int PACKET_INDEX_BATTERY = 32;
	private static final int PACKET_INDEX_INPUT_A = 34;
	private static final int PACKET_INDEX_INPUT_B = 36;
	private static final int PACKET_INDEX_LINE_TRACER_STATE = 38;

//	-----------------------------------------------------------------------------
//	Other constants
//	-----------------------------------------------------------------------------
	
	private static final int LINE_TRACER_EVENT_NONE = 0;
	/**
	 * START is set when a nonzero mode is encoded; CHECK is entered once the robot reports a
	 * finished-bit state other than the bare finished value.
	 */
	private static final int LINE_TRACER_EVENT_START = 1;
	private static final int LINE_TRACER_EVENT_CHECK = 2;
	
	/**
	 * Bit tested in the reported line-tracer state; the decoder only acts when it is set, and the
	 * exact value 0x40 ends a run.
	 */
	private static final int LINE_TRACER_STATE_FINISHED = 0x40;
	
//	-----------------------------------------------------------------------------
//	Constructor
//	-----------------------------------------------------------------------------
	HamsterSytenia(int index) {
		// The base constructor must run before createModel, since addDevice and getData come from
		// the base and rely on its device table for NUM_DEVICES entries.
		super("Hamster", UID, NUM_DEVICES);
		tag = "Hamster[" + index + "] ";
		createModel();
	}
	
	@Override
	public String getId() {
		// Fixed identifier returned for every instance, whatever index it was built with.
		return "kr.robomation.physical.hamster";
	}

	/**
	 * Registers all 27 devices in index order and caches each one's data array in buffer; later
	 * code casts those arrays to int[] or float[], so a device's value type here must match every
	 * cast elsewhere.
	 */
	private void createModel() {
		buffer[DEVICE_INDEX_LEFT_WHEEL] = getData(addDevice(DEVICE_INDEX_LEFT_WHEEL, UID + DEVICE_INDEX_LEFT_WHEEL, "LeftWheel",
				1, 4, DATA_SIZE_LEFT_WHEEL, MIN_LEFT_WHEEL, MAX_LEFT_WHEEL, DEFAULT_LEFT_WHEEL));
		buffer[DEVICE_INDEX_RIGHT_WHEEL] = getData(addDevice(DEVICE_INDEX_RIGHT_WHEEL, UID + DEVICE_INDEX_RIGHT_WHEEL, "RightWheel",
				1, 4, DATA_SIZE_RIGHT_WHEEL, MIN_RIGHT_WHEEL, MAX_RIGHT_WHEEL, DEFAULT_RIGHT_WHEEL));		
		buffer[DEVICE_INDEX_BUZZER] = getData(addDevice(DEVICE_INDEX_BUZZER, UID + DEVICE_INDEX_BUZZER, "Buzzer",
				1, 5, DATA_SIZE_BUZZER, MIN_BUZZER, MAX_BUZZER, DEFAULT_BUZZER));
		buffer[DEVICE_INDEX_OUTPUT_A] = getData(addDevice(DEVICE_INDEX_OUTPUT_A, UID + DEVICE_INDEX_OUTPUT_A, "OutputA",
				1, 4, DATA_SIZE_OUTPUT_A, MIN_OUTPUT_A, MAX_OUTPUT_A, DEFAULT_OUTPUT_A));
		buffer[DEVICE_INDEX_OUTPUT_B] = getData(addDevice(DEVICE_INDEX_OUTPUT_B, UID + DEVICE_INDEX_OUTPUT_B, "OutputB",
				1, 4, DATA_SIZE_OUTPUT_B, MIN_OUTPUT_B, MAX_OUTPUT_B, DEFAULT_OUTPUT_B));
		buffer[DEVICE_INDEX_TOPOLOGY] = getData(addDevice(DEVICE_INDEX_TOPOLOGY, UID + DEVICE_INDEX_TOPOLOGY, "Topology",
				3, 4, DATA_SIZE_TOPOLOGY, MIN_TOPOLOGY, MAX_TOPOLOGY, DEFAULT_TOPOLOGY));
		buffer[DEVICE_INDEX_LEFT_LED] = getData(addDevice(DEVICE_INDEX_LEFT_LED, UID + DEVICE_INDEX_LEFT_LED, "LeftLed",
				3, 4, DATA_SIZE_LEFT_LED, MIN_LEFT_LED, MAX_LEFT_LED, DEFAULT_LEFT_LED));
		buffer[DEVICE_INDEX_RIGHT_LED] = getData(addDevice(DEVICE_INDEX_RIGHT_LED, UID + DEVICE_INDEX_RIGHT_LED, "RightLed",
				3, 4, DATA_SIZE_RIGHT_LED, MIN_RIGHT_LED, MAX_RIGHT_LED, DEFAULT_RIGHT_LED));
		buffer[DEVICE_INDEX_NOTE] = getData(addDevice(DEVICE_INDEX_NOTE, UID + DEVICE_INDEX_NOTE, "Note",
				3, 4, DATA_SIZE_NOTE, MIN_NOTE, MAX_NOTE, DEFAULT_NOTE));
		buffer[DEVICE_INDEX_LINE_TRACER_MODE] = getData(addDevice(DEVICE_INDEX_LINE_TRACER_MODE, UID + DEVICE_INDEX_LINE_TRACER_MODE, "LineTracerMode",
				3, 4, DATA_SIZE_LINE_TRACER_MODE, MIN_LINE_TRACER_MODE, MAX_LINE_TRACER_MODE, DEFAULT_LINE_TRACER_MODE));
		buffer[DEVICE_INDEX_LINE_TRACER_SPEED] = getData(addDevice(DEVICE_INDEX_LINE_TRACER_SPEED, UID + DEVICE_INDEX_LINE_TRACER_SPEED, "LineTracerSpeed",
				3, 4, DATA_SIZE_LINE_TRACER_SPEED, MIN_LINE_TRACER_SPEED, MAX_LINE_TRACER_SPEED, DEFAULT_LINE_TRACER_SPEED));
		buffer[DEVICE_INDEX_IO_MODE_A] = getData(addDevice(DEVICE_INDEX_IO_MODE_A, UID + DEVICE_INDEX_IO_MODE_A, "IoModeA",
				3, 4, DATA_SIZE_IO_MODE_A, MIN_IO_MODE_A, MAX_IO_MODE_A, DEFAULT_IO_MODE_A));
		buffer[DEVICE_INDEX_IO_MODE_B] = getData(addDevice(DEVICE_INDEX_IO_MODE_B, UID + DEVICE_INDEX_IO_MODE_B, "IoModeB",
				3, 4, DATA_SIZE_IO_MODE_B, MIN_IO_MODE_B, MAX_IO_MODE_B, DEFAULT_IO_MODE_B));
		buffer[DEVICE_INDEX_CONFIG_PROXIMITY] = getData(addDevice(DEVICE_INDEX_CONFIG_PROXIMITY, UID + DEVICE_INDEX_CONFIG_PROXIMITY, "ConfigProximity",
				3, 4, DATA_SIZE_CONFIG_PROXIMITY, MIN_CONFIG_PROXIMITY, MAX_CONFIG_PROXIMITY, DEFAULT_CONFIG_PROXIMITY));
		buffer[DEVICE_INDEX_CONFIG_GRAVITY] = getData(addDevice(DEVICE_INDEX_CONFIG_GRAVITY, UID + DEVICE_INDEX_CONFIG_GRAVITY, "ConfigGravity",
				3, 4, DATA_SIZE_CONFIG_GRAVITY, MIN_CONFIG_GRAVITY, MAX_CONFIG_GRAVITY, DEFAULT_CONFIG_GRAVITY));
		buffer[DEVICE_INDEX_CONFIG_BAND_WIDTH] = getData(addDevice(DEVICE_INDEX_CONFIG_BAND_WIDTH, UID + DEVICE_INDEX_CONFIG_BAND_WIDTH, "ConfigBandWidth",
				3, 4, DATA_SIZE_CONFIG_BAND_WIDTH, MIN_CONFIG_BAND_WIDTH, MAX_CONFIG_BAND_WIDTH, DEFAULT_CONFIG_BAND_WIDTH));
		buffer[DEVICE_INDEX_SIGNAL_STRENGTH] = getData(addDevice(DEVICE_INDEX_SIGNAL_STRENGTH, UID + DEVICE_INDEX_SIGNAL_STRENGTH, "SignalStrength",
				0, 4, DATA_SIZE_SIGNAL_STRENGTH, MIN_SIGNAL_STRENGTH, MAX_SIGNAL_STRENGTH, DEFAULT_SIGNAL_STRENGTH));
		buffer[DEVICE_INDEX_LEFT_PROXIMITY] = getData(addDevice(DEVICE_INDEX_LEFT_PROXIMITY, UID + DEVICE_INDEX_LEFT_PROXIMITY, "LeftProximity",
				0, 4, DATA_SIZE_LEFT_PROXIMITY, MIN_LEFT_PROXIMITY, MAX_LEFT_PROXIMITY, DEFAULT_LEFT_PROXIMITY));
		buffer[DEVICE_INDEX_RIGHT_PROXIMITY] = getData(addDevice(DEVICE_INDEX_RIGHT_PROXIMITY, UID + DEVICE_INDEX_RIGHT_PROXIMITY, "RightProximity",
				0, 4, DATA_SIZE_RIGHT_PROXIMITY, MIN_RIGHT_PROXIMITY, MAX_RIGHT_PROXIMITY, DEFAULT_RIGHT_PROXIMITY));
		buffer[DEVICE_INDEX_LEFT_FLOOR] = getData(addDevice(DEVICE_INDEX_LEFT_FLOOR, UID + DEVICE_INDEX_LEFT_FLOOR, "LeftFloor",
				0, 4, DATA_SIZE_LEFT_FLOOR, MIN_LEFT_FLOOR, MAX_LEFT_FLOOR, DEFAULT_LEFT_FLOOR));
		buffer[DEVICE_INDEX_RIGHT_FLOOR] = getData(addDevice(DEVICE_INDEX_RIGHT_FLOOR, UID + DEVICE_INDEX_RIGHT_FLOOR, "RightFloor",
				0, 4, DATA_SIZE_RIGHT_FLOOR, MIN_RIGHT_FLOOR, MAX_RIGHT_FLOOR, DEFAULT_RIGHT_FLOOR));
		buffer[DEVICE_INDEX_ACCELERATION] = getData(addDevice(DEVICE_INDEX_ACCELERATION, UID + DEVICE_INDEX_ACCELERATION, "Acceleration",
				0, 4, DATA_SIZE_ACCELERATION, MIN_ACCELERATION, MAX_ACCELERATION, DEFAULT_ACCELERATION));
		buffer[DEVICE_INDEX_LIGHT] = getData(addDevice(DEVICE_INDEX_LIGHT, UID + DEVICE_INDEX_LIGHT, "Light",
				0, 4, DATA_SIZE_LIGHT, MIN_LIGHT, MAX_LIGHT, DEFAULT_LIGHT));
		buffer[DEVICE_INDEX_TEMPERATURE] = getData(addDevice(DEVICE_INDEX_TEMPERATURE, UID + DEVICE_INDEX_TEMPERATURE, "Temperature",
				0, 4, DATA_SIZE_TEMPERATURE, MIN_TEMPERATURE, MAX_TEMPERATURE, DEFAULT_TEMPERATURE));
		buffer[DEVICE_INDEX_INPUT_A] = getData(addDevice(DEVICE_INDEX_INPUT_A, UID + DEVICE_INDEX_INPUT_A, "InputA",
				0, 4, DATA_SIZE_INPUT_A, MIN_INPUT_A, MAX_INPUT_A, DEFAULT_INPUT_A));
		buffer[DEVICE_INDEX_INPUT_B] = getData(addDevice(DEVICE_INDEX_INPUT_B, UID + DEVICE_INDEX_INPUT_B, "InputB",
				0, 4, DATA_SIZE_INPUT_B, MIN_INPUT_B, MAX_INPUT_B, DEFAULT_INPUT_B));
		buffer[DEVICE_INDEX_LINE_TRACER_STATE] = getData(addDevice(DEVICE_INDEX_LINE_TRACER_STATE, UID + DEVICE_INDEX_LINE_TRACER_STATE, "LineTracerState",
				2, 4, DATA_SIZE_LINE_TRACER_STATE, MIN_LINE_TRACER_STATE, MAX_LINE_TRACER_STATE, DEFAULT_LINE_TRACER_STATE));
	}

	@Override
	protected void reset() {
		// Clears every change flag and puts the cached settings and line-tracer state back to
		// their defaults after the base reset, so a later connection does not resend the previous
		// session's settings or resume a half-finished line-tracer event.
		super.reset();

		sensoryFlag = 0;
		motoringWriteFlag = 0;
		
		motoringDeviceFlag = 0;
		motoringTempFlag = 0;
		motoringOutputFlag = 0;
		
		topology = DEFAULT_TOPOLOGY;
		leftLed = DEFAULT_LEFT_LED;
		rightLed = DEFAULT_RIGHT_LED;
		note = DEFAULT_NOTE;
		
		lineTracerMode = DEFAULT_LINE_TRACER_MODE;
		lineTracerSpeed = DEFAULT_LINE_TRACER_SPEED;
		ioModeA = DEFAULT_IO_MODE_A;
		ioModeB = DEFAULT_IO_MODE_B;
		configProximity = DEFAULT_CONFIG_PROXIMITY;
		configGravity = DEFAULT_CONFIG_GRAVITY;
		configBandWidth = DEFAULT_CONFIG_BAND_WIDTH;
		
		lineTracerState = DEFAULT_LINE_TRACER_STATE;
		lineTracerFlag = 0;
		lineTracerEvent = LINE_TRACER_EVENT_NONE;
	}
	
	protected void connect(PApplet applet, String port) {
		// A new HamsterSerialConnector is created for each call, carrying this instance's tag.
		connect(applet, new HamsterSerialConnector(tag), port);
	}
	
//	-----------------------------------------------------------------------------
//	Public methods
//	-----------------------------------------------------------------------------
	@Override
	public Device findDeviceById(int id) {
		// Maps UID + index back to the device at that index; any other id, including ids of other
		// robot types, gives null.
		switch (id) {
			case UID + DEVICE_INDEX_LEFT_WHEEL: return devices[DEVICE_INDEX_LEFT_WHEEL];
			case UID + DEVICE_INDEX_RIGHT_WHEEL: return devices[DEVICE_INDEX_RIGHT_WHEEL];
			case UID + DEVICE_INDEX_BUZZER: return devices[DEVICE_INDEX_BUZZER];
			case UID + DEVICE_INDEX_OUTPUT_A: return devices[DEVICE_INDEX_OUTPUT_A];
			case UID + DEVICE_INDEX_OUTPUT_B: return devices[DEVICE_INDEX_OUTPUT_B];
			case UID + DEVICE_INDEX_TOPOLOGY: return devices[DEVICE_INDEX_TOPOLOGY];
			case UID + DEVICE_INDEX_LEFT_LED: return devices[DEVICE_INDEX_LEFT_LED];
			case UID + DEVICE_INDEX_RIGHT_LED: return devices[DEVICE_INDEX_RIGHT_LED];
			case UID + DEVICE_INDEX_NOTE: return devices[DEVICE_INDEX_NOTE];
			case UID + DEVICE_INDEX_LINE_TRACER_MODE: return devices[DEVICE_INDEX_LINE_TRACER_MODE];
			case UID + DEVICE_INDEX_LINE_TRACER_SPEED: return devices[DEVICE_INDEX_LINE_TRACER_SPEED];
			case UID + DEVICE_INDEX_IO_MODE_A: return devices[DEVICE_INDEX_IO_MODE_A];
			case UID + DEVICE_INDEX_IO_MODE_B: return devices[DEVICE_INDEX_IO_MODE_B];
			case UID + DEVICE_INDEX_CONFIG_PROXIMITY: return devices[DEVICE_INDEX_CONFIG_PROXIMITY];
			case UID + DEVICE_INDEX_CONFIG_GRAVITY: return devices[DEVICE_INDEX_CONFIG_GRAVITY];
			case UID + DEVICE_INDEX_CONFIG_BAND_WIDTH: return devices[DEVICE_INDEX_CONFIG_BAND_WIDTH];
			case UID + DEVICE_INDEX_SIGNAL_STRENGTH: return devices[DEVICE_INDEX_SIGNAL_STRENGTH];
			case UID + DEVICE_INDEX_LEFT_PROXIMITY: return devices[DEVICE_INDEX_LEFT_PROXIMITY];
			case UID + DEVICE_INDEX_RIGHT_PROXIMITY: return devices[DEVICE_INDEX_RIGHT_PROXIMITY];
			case UID + DEVICE_INDEX_LEFT_FLOOR: return devices[DEVICE_INDEX_LEFT_FLOOR];
			case UID + DEVICE_INDEX_RIGHT_FLOOR: return devices[DEVICE_INDEX_RIGHT_FLOOR];
			case UID + DEVICE_INDEX_ACCELERATION: return devices[DEVICE_INDEX_ACCELERATION];
			case UID + DEVICE_INDEX_LIGHT: return devices[DEVICE_INDEX_LIGHT];
			case UID + DEVICE_INDEX_TEMPERATURE: return devices[DEVICE_INDEX_TEMPERATURE];
			case UID + DEVICE_INDEX_INPUT_A: return devices[DEVICE_INDEX_INPUT_A];
			case UID + DEVICE_INDEX_INPUT_B: return devices[DEVICE_INDEX_INPUT_B];
			case UID + DEVICE_INDEX_LINE_TRACER_STATE: return devices[DEVICE_INDEX_LINE_TRACER_STATE];
		}
		return null;
	}
	
//	-----------------------------------------------------------------------------
//	Override implementations - Motoring
//	-----------------------------------------------------------------------------
	protected void onMotoringDeviceWritten(Device device) {
		// Turns a written device id into its change bit; wheels, buzzer and outputs get no bit
		// because their values are copied into every snapshot anyway, so update stays 0 for them
		// and the ORs below change nothing.
		int update = 0;
		
		switch (device.getId()) {
			case UID + DEVICE_INDEX_TOPOLOGY: update = MASK_TOPOLOGY; break;
			case UID + DEVICE_INDEX_LEFT_LED: update = MASK_LEFT_LED; break;
			case UID + DEVICE_INDEX_RIGHT_LED: update = MASK_RIGHT_LED; break;
			case UID + DEVICE_INDEX_NOTE: update = MASK_NOTE; break;
			case UID + DEVICE_INDEX_LINE_TRACER_MODE: update = MASK_LINE_TRACER_MODE; break;
			case UID + DEVICE_INDEX_LINE_TRACER_SPEED: update = MASK_LINE_TRACER_SPEED; break;
			case UID + DEVICE_INDEX_IO_MODE_A: update = MASK_IO_MODE_A; break;
			case UID + DEVICE_INDEX_IO_MODE_B: update = MASK_IO_MODE_B; break;
			case UID + DEVICE_INDEX_CONFIG_PROXIMITY: update = MASK_CONFIG_PROXIMITY; break;
			case UID + DEVICE_INDEX_CONFIG_GRAVITY: update = MASK_CONFIG_GRAVITY; break;
			case UID + DEVICE_INDEX_CONFIG_BAND_WIDTH: update = MASK_CONFIG_BAND_WIDTH; break;
		}
		// The same bit goes to both words: one drives listener notification and the other the
		// packet pipeline, and each is cleared by a different consumer.
		motoringWriteFlag |= update;
		motoringDeviceFlag |= update;
	}
	
	/**
	 * Wheels, buzzer and outputs are copied on every call, while the setting fields are refreshed
	 * only when their change bit is set; a setting written once keeps its cached field value in
	 * later packets.
	 */
	protected void requestMotoringData() {
		int changes;

		synchronized (dataLock) {
			int[] data = motoringDeviceData;
			changes = motoringDeviceFlag;
			
			data[DATA_INDEX_LEFT_WHEEL] = ((int[]) buffer[DATA_INDEX_LEFT_WHEEL])[0];
			data[DATA_INDEX_RIGHT_WHEEL] = ((int[]) buffer[DATA_INDEX_RIGHT_WHEEL])[0];
			// The float buzzer value is scaled by 100 and truncated, so 440.5 becomes 44050 and
			// 261.626 becomes 26162.
			data[DATA_INDEX_BUZZER] = (int) (((float[]) buffer[DATA_INDEX_BUZZER])[0] * 100.0f);
			data[DATA_INDEX_OUTPUT_A] = ((int[]) buffer[DATA_INDEX_OUTPUT_A])[0];
			data[DATA_INDEX_OUTPUT_B] = ((int[]) buffer[DATA_INDEX_OUTPUT_B])[0];
			if ((changes & MASK_TOPOLOGY) != 0) {
				// The assignment updates both the snapshot slot and the cached field that
				// encodeMotoringPacket actually writes into the packet.
				data[DATA_INDEX_TOPOLOGY] = topology = ((int[]) buffer[DATA_INDEX_TOPOLOGY])[0];
			}
			if ((changes & MASK_LEFT_LED) != 0) {
				data[DATA_INDEX_LEFT_LED] = leftLed = ((int[]) buffer[DATA_INDEX_LEFT_LED])[0];
			}
			if ((changes & MASK_RIGHT_LED) != 0) {
				data[DATA_INDEX_RIGHT_LED] = rightLed = ((int[]) buffer[DATA_INDEX_RIGHT_LED])[0];
			}
			if ((changes & MASK_NOTE) != 0) {
				data[DATA_INDEX_NOTE] = note = ((int[]) buffer[DATA_INDEX_NOTE])[0];
			}
			if ((changes & MASK_LINE_TRACER_MODE) != 0) {
				data[DATA_INDEX_LINE_TRACER_MODE] = lineTracerMode = ((int[]) buffer[DATA_INDEX_LINE_TRACER_MODE])[0];
			}
			if ((changes & MASK_LINE_TRACER_SPEED) != 0) {
				data[DATA_INDEX_LINE_TRACER_SPEED] = lineTracerSpeed = ((int[]) buffer[DATA_INDEX_LINE_TRACER_SPEED])[0];
			}
			if ((changes & MASK_IO_MODE_A) != 0) {
				data[DATA_INDEX_IO_MODE_A] = ioModeA = ((int[]) buffer[DATA_INDEX_IO_MODE_A])[0];
			}
			if ((changes & MASK_IO_MODE_B) != 0) {
				data[DATA_INDEX_IO_MODE_B] = ioModeB = ((int[]) buffer[DATA_INDEX_IO_MODE_B])[0];
			}
			if ((changes & MASK_CONFIG_PROXIMITY) != 0) {
				data[DATA_INDEX_CONFIG_PROXIMITY] = configProximity = ((int[]) buffer[DATA_INDEX_CONFIG_PROXIMITY])[0];
			}
			if ((changes & MASK_CONFIG_GRAVITY) != 0) {
				data[DATA_INDEX_CONFIG_GRAVITY] = configGravity = ((int[]) buffer[DATA_INDEX_CONFIG_GRAVITY])[0];
			}
			if ((changes & MASK_CONFIG_BAND_WIDTH) != 0) {
				data[DATA_INDEX_CONFIG_BAND_WIDTH] = configBandWidth = ((int[]) buffer[DATA_INDEX_CONFIG_BAND_WIDTH])[0];
			}
		}
	}
	
	/**
	 * Needs dump to have run since the last snapshot; otherwise it re-encodes the previous temp
	 * data, or zeros after a fresh dump of an empty snapshot.
	 */
	protected String encodeMotoringPacket(String header) {
		synchronized (dumpLock) {
			// Copying under dumpLock and then encoding from motoringOutputData without it keeps
			// the lock held only briefly while dump may run concurrently.
			System.arraycopy(motoringTempData, 0, motoringOutputData, 0, MOTORING_DATA_INTS);
			motoringOutputFlag |= motoringTempFlag;
			motoringTempFlag = 0;
		}
		
		int[] data = motoringOutputData;
		StringBuilder packet = new StringBuilder();
		
		// Only the low nibble of topology is sent, matching MAX_TOPOLOGY of 0x0f.
		HexUtil.valueToHex(packet, topology & 0x0f, 1);
		
		packet.append("0010");
		
		HexUtil.valueToHex(packet, data[DATA_INDEX_LEFT_WHEEL], 1);
		HexUtil.valueToHex(packet, data[DATA_INDEX_RIGHT_WHEEL], 1);
		// LEDs and note come from the cached fields rather than the data array, so their last
		// written values are sent on every packet.
		HexUtil.valueToHex(packet, leftLed, 1);
		HexUtil.valueToHex(packet, rightLed, 1);
		// The last argument of valueToHex is 3 here, against 1 for the other fields, to fit the
		// scaled buzzer value.
		HexUtil.valueToHex(packet, data[DATA_INDEX_BUZZER], 3);
		HexUtil.valueToHex(packet, note, 1);
		
		int temp;
		
		// When a mode write has reached the encoder, a nonzero mode flips bit 0x80 and starts the
		// event; a zero mode only clears the flag, leaving the toggle bit and event alone.
		if ((motoringOutputFlag & MASK_LINE_TRACER_MODE) != 0) {
			if (lineTracerMode > 0) {
				lineTracerFlag ^= 0x80;
				lineTracerEvent = LINE_TRACER_EVENT_START;
			}
			// Clears the whole word, not just the mode bit; only the mode bit is ever tested, so
			// nothing else is lost.
			motoringOutputFlag = 0;
		}
		// Packs toggle bit 7, mode in bits 6–3 and speed minus one in bits 2–0; for example toggle
		// set, mode 1 and speed 5 give 0x80 | 0x08 | 0x04 = 0x8C, and the speed range 1–8 maps to
		// 0–7.
		temp = lineTracerFlag & 0x80;
		temp |= (lineTracerMode << 3) & 0x78;
		temp |= (lineTracerSpeed - 1) & 0x07;
		HexUtil.valueToHex(packet, temp, 1);
		
		HexUtil.valueToHex(packet, configProximity, 1);

		// Gravity goes in the high nibble and band width in the low one; the defaults 0 and 3 give
		// 0x03.
		temp = (configGravity << 4) & 0xf0;
		temp |= configBandWidth & 0x0f;
		HexUtil.valueToHex(packet, temp, 1);
		
		// IO mode A fills the high nibble and B the low nibble, so modes 1 and 2 give 0x12.
		temp = (ioModeA << 4) & 0xf0;
		temp |= ioModeB & 0x0f;
		HexUtil.valueToHex(packet, temp, 1);
		
		HexUtil.valueToHex(packet, data[DATA_INDEX_OUTPUT_A], 1);
		HexUtil.valueToHex(packet, data[DATA_INDEX_OUTPUT_B], 1);
		
		// The packet ends with a zero field, a fixed run of zeros, a dash, the caller's header and
		// a carriage return.
		HexUtil.valueToHex(packet, 0, 1);
		packet.append("0000-");
		packet.append(header);
		packet.append("\r");

		return packet.toString();
	}
	
	/**
	 * Returns false and changes nothing for a null packet or one shorter than 40 characters;
	 * otherwise it updates every sensory buffer, fires events and returns true.
	 */
	protected boolean decodeSensoryPacket(String packet) {
		if (packet == null || packet.length() < SERIAL_PACKET_LENGTH) {
			return false;
		}

		int events = 0;
		
		synchronized (dataLock) {
			int t;
			
			// Two characters give 0–255, and subtracting 256 maps them to -256 to -1; for example
			// 0xC0 = 192 becomes -64.
			t = HexUtil.hexToValue(packet, PACKET_INDEX_SIGNAL_STRENGTH,
					PACKET_INDEX_SIGNAL_STRENGTH + 2);
			((int[]) buffer[DEVICE_INDEX_SIGNAL_STRENGTH])[0] = t - 256;

			((int[]) buffer[DEVICE_INDEX_LEFT_PROXIMITY])[0] =
					HexUtil.hexToValue(packet, PACKET_INDEX_LEFT_PROXIMITY,
							PACKET_INDEX_LEFT_PROXIMITY + 2);
			((int[]) buffer[DEVICE_INDEX_RIGHT_PROXIMITY])[0] =
					HexUtil.hexToValue(packet, PACKET_INDEX_RIGHT_PROXIMITY,
							PACKET_INDEX_RIGHT_PROXIMITY + 2);
			((int[]) buffer[DEVICE_INDEX_LEFT_FLOOR])[0] =
					HexUtil.hexToValue(packet, PACKET_INDEX_LEFT_FLOOR,
							PACKET_INDEX_LEFT_FLOOR + 2);
			((int[]) buffer[DEVICE_INDEX_RIGHT_FLOOR])[0] =
					HexUtil.hexToValue(packet, PACKET_INDEX_RIGHT_FLOOR,
							PACKET_INDEX_RIGHT_FLOOR + 2);
			
			int[] a = (int[]) buffer[DEVICE_INDEX_ACCELERATION];
			t = HexUtil.hexToValue(packet, PACKET_INDEX_ACCELERATION_X,
					PACKET_INDEX_ACCELERATION_X + 4);
			// Four hex characters give an unsigned 0–65535 value; values above 32767 are turned
			// into two's-complement negatives, so 0xFFFE becomes -2.
			if (t > 32767) t -= 65536;
			a[0] = t;

			t = HexUtil.hexToValue(packet, PACKET_INDEX_ACCELERATION_Y,
					PACKET_INDEX_ACCELERATION_Y + 4);
			if (t > 32767) t -= 65536;
			a[1] = t;
			
			t = HexUtil.hexToValue(packet, PACKET_INDEX_ACCELERATION_Z,
					PACKET_INDEX_ACCELERATION_Z + 4);
			if (t > 32767) t -= 65536;
			a[2] = t;
			
			// the flag selects whether the shared field carries light or temperature
			t = HexUtil.hexToValue(packet, PACKET_INDEX_FLAG,
					PACKET_INDEX_FLAG + 2);
			// A zero flag updates light from four characters; any other flag updates temperature
			// from two characters at the same offset, and the device not updated keeps its earlier
			// value.
			if (t == 0) {
				((int[]) buffer[DEVICE_INDEX_LIGHT])[0] = HexUtil.hexToValue(packet,
						PACKET_INDEX_LIGHT, PACKET_INDEX_LIGHT + 4);
			} else {
				t = HexUtil.hexToValue(packet, PACKET_INDEX_TEMPERATURE,
						PACKET_INDEX_TEMPERATURE + 2);
				// The raw byte is made signed and then halved with an offset of 24; raw 0xF6 is
				// -10, giving -5 + 24 = 19, and the int cast truncates toward zero, so raw -1
				// gives 23.5 and then 23.
				if (t > 127) t -= 256;
				((int[]) buffer[DEVICE_INDEX_TEMPERATURE])[0] = (int) (t / 2.0f + 24.0f);
			}

			((int[]) buffer[DEVICE_INDEX_INPUT_A])[0] =
					HexUtil.hexToValue(packet, PACKET_INDEX_INPUT_A,
							PACKET_INDEX_INPUT_A + 2);
			((int[]) buffer[DEVICE_INDEX_INPUT_B])[0] =
					HexUtil.hexToValue(packet, PACKET_INDEX_INPUT_B,
							PACKET_INDEX_INPUT_B + 2);

	        t = HexUtil.hexToValue(packet, PACKET_INDEX_LINE_TRACER_STATE,
	        		PACKET_INDEX_LINE_TRACER_STATE + 2);
	        
	        // States without the finished bit are ignored altogether, so the stored state and the
	        // event stay unchanged.
	        if ((t & LINE_TRACER_STATE_FINISHED) != 0) {
	        	// While START, a bare 0x40 report is skipped and only a different finished-bit
	        	// state moves to CHECK; both checks can pass in the same packet, so that first
	        	// state is published at once.
	        	if (lineTracerEvent == LINE_TRACER_EVENT_START) {
	        		if (t != LINE_TRACER_STATE_FINISHED) {
	        			lineTracerEvent = LINE_TRACER_EVENT_CHECK;
	        		}
	        	}
	        	// Example: after a mode is sent, reports of 0x40, 0x41 and 0x40 leave the event at
	        	// START, then publish 0x41 and enter CHECK, then publish 0x40 and return to NONE.
	        	if (lineTracerEvent == LINE_TRACER_EVENT_CHECK) {
	        		if (t != lineTracerState) {
	        			// Only a state that differs from the last stored one is published, so
	        			// repeated reports of the same state raise no event.
	        			events |= MASK_LINE_TRACER_STATE;
	        			((int[]) buffer[DEVICE_INDEX_LINE_TRACER_STATE])[0] = lineTracerState = t;
	        			if (t == LINE_TRACER_STATE_FINISHED) {
	        				lineTracerEvent = LINE_TRACER_EVENT_NONE;
	        			}
	        		}
	        	}
	        }
		}
		
		// Fires devices 16 through 25 after every accepted packet whether or not their values
		// changed; line-tracer state, index 26, is fired only when the state machine published a
		// new value.
		for (int i = DEVICE_INDEX_SIGNAL_STRENGTH; i < DEVICE_INDEX_LINE_TRACER_STATE; i++) {
			fire(i);
		}
		if ((events & MASK_LINE_TRACER_STATE) != 0) {
			fire(DEVICE_INDEX_LINE_TRACER_STATE);
		}

		// Set outside dataLock; notifySensoryDeviceDataChanged reads it to decide whether to
		// notify line-tracer state.
		sensoryFlag = events;
		
		return true;
	}
	
	/**
	 * Moves the current snapshot into the temp stage; calling it twice without a new
	 * requestMotoringData copies a zeroed array, which the encoder would then send as zero wheels,
	 * buzzer and outputs.
	 */
	protected void dump() {
		synchronized (dumpLock) {
			System.arraycopy(motoringDeviceData, 0, motoringTempData, 0, MOTORING_DATA_INTS);
			// ORing keeps change bits from an earlier dump that the encoder has not consumed yet.
			motoringTempFlag |= motoringDeviceFlag;
			motoringDeviceFlag = 0;
		}
		
		// Zeroing happens outside dumpLock, after the copy has completed.
		Arrays.fill(motoringDeviceData, 0);
	}
	
	protected void notifySensoryDeviceDataChanged(long timestamp) {
		// Mirrors the firing in decodeSensoryPacket: indices 16–25 on every call, 26 only when the
		// last decoded packet set the line-tracer bit.
		for (int i = DEVICE_INDEX_SIGNAL_STRENGTH; i < DEVICE_INDEX_LINE_TRACER_STATE; i++) {
			notifyDeviceDataChanged(i, timestamp);
		}
		if ((sensoryFlag & MASK_LINE_TRACER_STATE) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_LINE_TRACER_STATE, timestamp);
		}
	}

	/**
	 * Wheels, buzzer and outputs, indices 0–4, are notified every call; each setting device is
	 * notified only if it was written since the previous call, after which all write bits are
	 * cleared.
	 */
	protected void notifyMotoringDeviceDataChanged(long timestamp) {
		int events = motoringWriteFlag;
		
		for (int i = DEVICE_INDEX_LEFT_WHEEL; i < DEVICE_INDEX_OUTPUT_B + 1; i++) {
			notifyDeviceDataChanged(i, timestamp);
		}
		if ((events & MASK_TOPOLOGY) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_TOPOLOGY, timestamp);
		}
		if ((events & MASK_LEFT_LED) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_LEFT_LED, timestamp);
		}
		if ((events & MASK_RIGHT_LED) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_RIGHT_LED, timestamp);
		}
		if ((events & MASK_NOTE) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_NOTE, timestamp);
		}
		if ((events & MASK_LINE_TRACER_MODE) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_LINE_TRACER_MODE, timestamp);
		}
		if ((events & MASK_LINE_TRACER_SPEED) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_LINE_TRACER_SPEED, timestamp);
		}
		if ((events & MASK_IO_MODE_A) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_IO_MODE_A, timestamp);
		}
		if ((events & MASK_IO_MODE_B) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_IO_MODE_B, timestamp);
		}
		if ((events & MASK_CONFIG_PROXIMITY) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_CONFIG_PROXIMITY, timestamp);
		}
		if ((events & MASK_CONFIG_GRAVITY) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_CONFIG_GRAVITY, timestamp);
		}
		if ((events & MASK_CONFIG_BAND_WIDTH) != 0) {
			notifyDeviceDataChanged(DEVICE_INDEX_CONFIG_BAND_WIDTH, timestamp);
		}
		
		motoringWriteFlag = 0;
	}
}
