/*
 * Runs Connector, SendData and RecieveData against a live pseudo-terminal pair that one socat
 * process serves for the whole class, with static streams on the board side that every test
 * shares. Each test that connects ends in closeAndWait, which waits until the port is free and
 * listed again, so the next test starts from the same state. Waits poll through await rather than
 * sleeping a fixed time.
 */
package com.fenvinia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// The port jobs on a pty pair made with socat: the library opens PORT, the test plays the board on
// BOARD. The pom names PORT to RXTX through gnu.io.rxtx.SerialPorts.
public class ConnectorTest {
	/**
	 * If the property is unset this is null, and BOARD then becomes "nullPeer" through string
	 * concatenation.
	 */
	private static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");
	private static final String BOARD = PORT + "Peer";
	private static Process socat;
	private static DataInputStream fromPort;
	private static FileOutputStream toPort;

	@Rule
	public Timeout timeout = Timeout.seconds(30);

	@BeforeClass
	public static void startPtyPair() throws Exception {
		// raw,echo=0 passes bytes through unchanged and echoes nothing back, so fromBoard sees
		// exactly what the library wrote.
		socat = new ProcessBuilder("socat", "PTY,link=" + PORT + ",raw,echo=0", "PTY,link=" + BOARD + ",raw,echo=0")
				.inheritIO().start();
		// socat makes its links after start returns, so opening them at once could fail with
		// FileNotFoundException.
		await(() -> new File(PORT).exists() && new File(BOARD).exists());
		// Both streams use the one BOARD device: reads get what the library wrote to PORT, and
		// writes reach the library's input.
		fromPort = new DataInputStream(new FileInputStream(BOARD));
		toPort = new FileOutputStream(BOARD);
	}

	@AfterClass
	public static void stopPtyPair() throws Exception {
		toPort.close();
		fromPort.close();
		socat.destroy();
	}

	@Test
	public void portScanListsThePortOnlyWhileFree() throws Exception {
		assertTrue(scanned());
		Connector connector = new Connector(PORT);
		connector.connect();
		assertFalse(scanned());
		closeAndWait(connector);
	}

	@Test
	public void sendsCommandsAndReadsLinesThroughConnect() throws Exception {
		Connector connector = new Connector(PORT);
		connector.connect();
		new SendData(connector.getOut()).sendString("MOVE 10");
		// sendString adds a carriage return, so the 7 characters of "MOVE 10" plus '\r' make 8
		// bytes.
		assertEquals("MOVE 10\r", fromBoard(8));
		// Both lines are already waiting in the pty before reading starts: readIO takes "OK" and
		// submitTask takes "DONE".
		toPort.write("OK\nDONE\n".getBytes());
		RecieveData recieve = new RecieveData(connector.getIn());
		assertEquals("OK", recieve.readIO());
		assertEquals("DONE", recieve.submitTask());
		recieve.closeThreadPool();
		closeAndWait(connector);
	}

	@Test
	public void streamLeftOutAtConnectIsOpenedLater() throws Exception {
		Connector connector = new Connector();
		connector.setSerialPort(PORT);
		// With these arguments only the input stream opens, as the two asserts below check.
		connector.connect(false, true);
		assertNotNull(connector.getIn());
		assertNull(connector.getOut());
		connector.openOutStream();
		new SendData(connector.getOut()).sendString("GO");
		assertEquals("GO\r", fromBoard(3));
		closeAndWait(connector);
	}

	@Test
	public void closeIOClosesOnlyTheStreamsAsked() throws Exception {
		Connector connector = new Connector(PORT);
		connector.connect();
		connector.closeIO(true, false);
		// Polled rather than checked once, because the stream may read null only some time after
		// the call.
		await(() -> connector.getIn() == null);
		new SendData(connector.getOut()).sendString("STILL");
		assertEquals("STILL\r", fromBoard(6));
		connector.closeIO();
		await(() -> connector.getOut() == null);
		closeAndWait(connector);
	}

	@Test
	public void heldPortIsRefusedUntilCloseAll() throws Exception {
		Connector first = new Connector(PORT);
		first.connect();
		try {
			new Connector(PORT).connect();
			fail("a held port was opened twice");
		} catch (PortInUseException | NoSuchPortException expected) {
			// this driver leaves a held port out of its list, so it answers NoSuchPortException
		}
		closeAndWait(first);
		Connector again = new Connector(PORT);
		again.connect();
		closeAndWait(again);
	}

	@Test(expected = NoSuchPortException.class)
	public void unknownPortNameIsRefused() throws Exception {
		new Connector(PORT + "Missing").connect();
	}

	/**
	 * readFully blocks until exactly length bytes arrive. Too large a count hangs until the
	 * 30-second timeout; too small leaves bytes behind for the next test.
	 */
	private static String fromBoard(int length) throws Exception {
		byte[] bytes = new byte[length];
		fromPort.readFully(bytes);
		return new String(bytes);
	}

	private static boolean scanned() {
		return Arrays.asList(new Connector().portScan()).contains(PORT);
	}

	private static void closeAndWait(Connector connector) throws Exception {
		connector.closeAll();
		// Including scanned() waits for the driver to release the port, so the next connect does
		// not race that release.
		await(() -> connector.getIn() == null && connector.getOut() == null && scanned());
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// At most 50 tries of 100 ms, so about five seconds before giving up.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// Checked once more after the loop, so running out of tries fails the test instead of
		// passing it silently.
		assertTrue(done.getAsBoolean());
	}
}
