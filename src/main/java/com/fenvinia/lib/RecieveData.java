package com.fenvinia.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Reads one line from the stream. Through call, the read can run on a single-thread pool.
 */
public class RecieveData implements Callable<String> {
	private InputStream in;
	private ExecutorService es = null;

	public RecieveData(InputStream in) {
		this.in = in;
		openThreadPool();
	}

	/**
	 * With false no pool exists, and submitTask returns "" without reading.
	 */
	public RecieveData(InputStream in, boolean callable) {
		this.in = in;
		if (callable) {
			openThreadPool();
		}
	}

	// This opens a fixed thread pool, thread can be reused if needed, saves on
	// overhead
	// of always making a new thread
	public void openThreadPool() {
		if (this.es == null) {
			this.es = Executors.newFixedThreadPool(1);
		}
	}

	public void closeThreadPool() throws IOException {
		if (this.es != null) {
			this.es.shutdown();
		}
	}

	/**
	 * Blocks until the line is read; exceptions arrive wrapped in ExecutionException.
	 */
	public String submitTask() throws InterruptedException, ExecutionException {
		String returnString = "";
		if (this.es != null) {
			FutureTask<String> task = new FutureTask<String>(this);
			this.es.submit(task);
			returnString = task.get();
		}
		return returnString;
	}

	public String call() throws Exception {
		return this.readIO();
	}

	/**
	 * Stops at '\n', end of stream or 1024 bytes. The '\n' is dropped but a '\r' is kept, and the
	 * bytes are decoded with the platform charset. A read error throws UncheckedIOException, so a
	 * part of a line is never returned as a whole one.
	 */
	public String readIO() {
		int data;
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			// The length check comes first, so a full buffer stops without consuming another byte.
			while (len < buffer.length && (data = this.in.read()) > -1) {
				if (data == '\n') {
					break;
				}
				buffer[len++] = (byte) data;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}

		return new String(buffer, 0, len);
	}
}
