package org.sytenia.examples;

import org.sytenia.portscanner.PortScanner;

import processing.app.Base;

/**
 * Does the Processing IDE's part for the PortScanner tool: init, the menu title, then run, which
 * opens the scanner's window.
 */
public class PortScannerExample {

	public static void main(String[] args) {
		PortScanner scanner = new PortScanner();
		scanner.init((Base) null);
		System.out.println(scanner.getMenuTitle());
		scanner.run();
	}
}
