/*
 * Loads the bundle once, at class initialization; getString throws MissingResourceException for an
 * unknown key.
 */
package org.sytenia.portscanner;

import java.util.ResourceBundle;

/**
 * The tool's labels, from org/sytenia/portscanner/messages.properties.
 */
public final class Messages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org.sytenia.portscanner.messages"); //$NON-NLS-1$

	private Messages() {
	}

	public static String getString(String key) {
		return BUNDLE.getString(key);
	}
}
