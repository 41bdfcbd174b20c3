/*
 * Checks the byte-level rules of SendData and RecieveData on in-memory streams, so no port or
 * driver is needed.
 */
package com.fenvinia.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

// The send and receive rules, on in-memory streams.
public class StreamRulesTest {
	@Test
	public void sendStringWritesLowBytesThenReturnThenFlushes() throws IOException {
		StringBuilder sizeAtFlush = new StringBuilder();
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			@Override
			public void flush() {
				// Records the byte count at flush time; "3" shows the carriage return was written
				// before the flush.
				sizeAtFlush.append(size());
			}
		};
		new SendData(out).sendString("A\u0142");
		assertArrayEquals(new byte[] { 0x41, 0x42, '\r' }, out.toByteArray());
		assertEquals("3", sizeAtFlush.toString());
	}

	@Test
	public void readIOStopsAtNewlineKeepingReturnAndAtEndOfStream() {
		RecieveData recieve = new RecieveData(new ByteArrayInputStream("OK\r\nLAST".getBytes()), false);
		// A '\r' before the newline is kept, and "LAST" ends at the end of the stream.
		assertEquals("OK\r", recieve.readIO());
		assertEquals("LAST", recieve.readIO());
	}

	@Test
	public void readIOStopsAtFullBufferWithoutConsumingNextByte() {
		byte[] bytes = new byte[1025];
		Arrays.fill(bytes, (byte) 'a');
		// 1025 bytes: readIO stops at 1024 'a' bytes and leaves 'b' unread.
		bytes[1024] = 'b';
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		assertEquals(1024, new RecieveData(in, false).readIO().length());
		assertEquals('b', in.read());
	}

	@Test
	public void submitTaskReadsOnThePoolAndNotWithoutOne() throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream("LINE\nNEXT".getBytes());
		assertEquals("", new RecieveData(in, false).submitTask());
		// "LINE\nNEXT" is 9 bytes, so with false nothing was read.
		assertEquals(9, in.available());
		RecieveData recieve = new RecieveData(in);
		assertEquals("LINE", recieve.submitTask());
		recieve.closeThreadPool();
	}
}
