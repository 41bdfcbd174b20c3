/*
 * Writes a string to an output stream one character at a time, then ends it with a carriage return
 * and a flush.
 */
package com.fenvinia.lib;

import java.io.IOException;
import java.io.OutputStream;

public class SendData {
	private OutputStream out;

	public SendData(OutputStream out) {
		this.out = out;
	}

	public void sendString(String s) throws IOException {
		char[] convertStringToChar = s.toCharArray();
		for (int i = 0; i < convertStringToChar.length; i++) {
			// OutputStream.write keeps only the low eight bits of each char.
			this.out.write(convertStringToChar[i]);
		}
		this.out.write('\r');
		this.out.flush();
	}
}
