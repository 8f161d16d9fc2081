package org.sytenia.hamster;

import org.sytenia.core.SerialConnector;

/**
 * The Hamster's serial settings: 115200 baud, 8 data bits, no parity, 1 stop bit.
 */
final class HamsterSerialConnector extends SerialConnector {

	HamsterSerialConnector(String tag) {
		super(tag, 115200, 'N', 8, 1.0f);
	}
}
