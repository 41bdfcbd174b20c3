package com.fenvinia.lib;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;

/**
 * Holds one serial port and its two streams. A port must be opened with connect before the stream
 * getters return anything, and the close methods return before the closing has finished.
 */
public class Connector {
	private String serialPort;
	private SerialPort serialPortObject;
	private OutputStream out;
	private InputStream in;

	// Constructor for setting com port
	public Connector(String commPort) {
		this.serialPort = commPort;
	}

	// Constructor without com port, set it later with setSerialPort
	public Connector() {
		this.serialPort = null;
	}

	public synchronized void connect()
			throws IOException, NullPointerException, PortInUseException, NoSuchPortException, UnsupportedCommOperationException {
		// Connects both InputStream and OutputStream
		SerialPort serialPortObject = this.openConnection();
		this.out = serialPortObject.getOutputStream();
		this.in = serialPortObject.getInputStream();
		this.serialPortObject = serialPortObject;
	}

	/**
	 * A false flag leaves that stream null. It can be fetched later with openOutStream or
	 * openInStream.
	 */
	public synchronized void connect(boolean out, boolean in)
			throws IOException, NullPointerException, PortInUseException, NoSuchPortException, UnsupportedCommOperationException {
		// Pass boolean getInputStream and getOutputStream
		SerialPort serialPortObject = this.openConnection();
		this.out = out ? serialPortObject.getOutputStream() : null;
		this.in = in ? serialPortObject.getInputStream() : null;
		this.serialPortObject = serialPortObject;
	}

	/**
	 * Needs an earlier connect; otherwise the port field is null and this throws
	 * NullPointerException.
	 */
	public void openOutStream() throws IOException {
		if (this.out == null) {
			this.out = this.serialPortObject.getOutputStream();
		}
	}

	public void openInStream() throws IOException {
		if (this.in == null) {
			this.in = this.serialPortObject.getInputStream();
		}
	}

	private void closeOutStream() throws IOException {
		if (this.out != null) {
			this.out.close();
			this.out = null;
		}
	}

	private void closeInStream() throws IOException {
		if (this.in != null) {
			this.in.close();
			this.in = null;
		}

	}

	private void closeSerialObject() {
		if (this.serialPortObject != null) {
			this.serialPortObject.close();
			this.serialPortObject = null;
		}
	}

	// Base method, connecting and setting speed of port
	private SerialPort openConnection()
			throws PortInUseException, NullPointerException, NoSuchPortException, UnsupportedCommOperationException, IOException {
		// open waits up to 2000 ms for another owner to release the port. The line is then set to
		// 57600 baud, 8 data bits, 1 stop bit, no parity.
		int timeOutValue = 2000;
		int baudRate = 57600;

		// A name the driver does not know raises NoSuchPortException.
		CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(this.serialPort);
		SerialPort serialPortObject = portIdentifier.open(this.serialPort, timeOutValue);
		try {
			serialPortObject.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
		} catch (UnsupportedCommOperationException e) {
			// Released again, so that the port is not left held by a failed connect.
			serialPortObject.close();
			throw e;
		}
		return serialPortObject;

	}

	// Close input output stream
	// Passing boolean to get what to close
	public void closeIO(boolean i, boolean o) {
		// Closing runs on a new thread, so this returns at once. An IOException is only printed,
		// and if it comes from the input stream, the output stream is left open.
		Thread thr = new Thread() {
			public void run() {
				try {
					if (i) {
						closeInStream();
					}
					if (o) {
						closeOutStream();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		};
		thr.start();
	}

	// Close input output stream, threaded
	public void closeIO() {
		Thread thr = new Thread() {
			public void run() {
				try {
					closeInStream();
					closeOutStream();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		};
		thr.start();
	}

	// Closes IO and port connection, threaded
	public synchronized void closeAll() {
		// Only the port open at this call is closed: the thread holds the lock that connect takes,
		// and leaves alone a port that a later connect has opened.
		SerialPort closing = this.serialPortObject;
		Thread thr = new Thread() {
			public void run() {
				synchronized (Connector.this) {
					if (serialPortObject != closing) {
						return;
					}
					try {
						closeInStream();
						closeOutStream();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// This sits outside the try, so the port is closed even when closing a stream
					// failed.
					closeSerialObject();
				}
			}
		};
		thr.start();
	}

	// Scans COM ports and returns array of available ones
	public String[] portScan() {
		// Only serial ports that open and close within 100 ms are collected; busy ports and other
		// port types are skipped.
		HashSet<String> freePorts = new HashSet<String>();
		Enumeration<?> ports = CommPortIdentifier.getPortIdentifiers();
		while (ports.hasMoreElements()) {
			CommPortIdentifier comPort = (CommPortIdentifier) ports.nextElement();
			switch (comPort.getPortType()) {
			case CommPortIdentifier.PORT_SERIAL:
				CommPort currentOpenPort = null;
				try {
					// "CommUtil" is the owner name reported while the port is briefly held.
					currentOpenPort = comPort.open("CommUtil", 100);
					currentOpenPort.close();
					freePorts.add(comPort.getName());
				} catch (PortInUseException e) {
					// Do nothing, port in use
				}
				break;
			}
		}
		// The names come from a HashSet, so their order is not defined.
		return freePorts.toArray(new String[0]);
	}

	// Returns output stream
	public OutputStream getOut() {
		return this.out;
	}

	// Returns input stream
	public InputStream getIn() {
		return this.in;
	}

	// Returns serial port
	public String getSerialPort() {
		return this.serialPort;
	}

	// Sets serial port
	public void setSerialPort(String serialPort) {
		this.serialPort = serialPort;
	}
}
