package com.melvitix.pe.service.schedule.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.pe.core.PeException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import org.junit.Test;

/**
 * BatchStarter runs one transaction from its arguments, or serves its telnet menu over the
 * context of config/pe-configs.xml.
 */
public class BatchStarterTest {

	@Test
	public void runsTheTransactionOfTheArguments() {
		String[] args = { "-appContext=config/core/core.xml;config/core/transactions.xml", "calc", "name=bob", "a=12", "b=30" };
		assertEquals(0, new BatchStarter().startup(args, new HashMap()));
		// the transaction's validation rejects a missing name
		args = new String[] { "-appContext=config/core/core.xml;config/core/transactions.xml", "calc", "a=12", "b=30" };
		try {
			new BatchStarter().startup(args, new HashMap());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof PeException);
		}
	}

	@Test(timeout = 60000)
	public void servesTheMenu() throws Exception {
		// without a transaction or a port it only opens the context of config/pe-configs.xml
		BatchStarter opener = new BatchStarter();
		assertEquals(0, opener.startup(new String[0], new HashMap()));
		opener.shutdown();

		BatchStarter starter = new BatchStarter();
		String[] args = { "-port=25050", "-menu=config/stream/batch-menu.txt", "-cls=off" };
		assertEquals(0, starter.startup(args, new HashMap()));
		Socket socket = null;
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", 25050);
			} catch (java.net.ConnectException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			readUntil(in, "choice: ");
			out.write("1\n".getBytes());
			readUntil(in, "finish exec ... calc");
			// a number with no menu entry is reported and the menu comes again
			out.write("7\n".getBytes());
			readUntil(in, "no args defined for item: 7");
			readUntil(in, "choice: ");
			out.write("q\n".getBytes());
		} finally {
			socket.close();
			starter.shutdown();
			try {
				// wakes the accept loop, which ends now that the starter is shut down
				new Socket("127.0.0.1", 25050).close();
			} catch (java.io.IOException e) {
			}
		}
	}

	@Test(timeout = 60000)
	public void servesTheNextClientAfterOneHangsUp() throws Exception {
		BatchStarter starter = new BatchStarter();
		String[] args = { "-port=25051", "-menu=config/stream/batch-menu.txt", "-cls=off" };
		assertEquals(0, starter.startup(args, new HashMap()));
		try {
			// the first client leaves without choosing q
			Socket first = connect(25051);
			readUntil(first.getInputStream(), "choice: ");
			first.close();
			Socket second = connect(25051);
			try {
				readUntil(second.getInputStream(), "choice: ");
				second.getOutputStream().write("q\n".getBytes());
			} finally {
				second.close();
			}
		} finally {
			starter.shutdown();
		}
	}

	static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.net.ConnectException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	static void readUntil(InputStream in, String text) throws Exception {
		StringBuffer sb = new StringBuffer();
		while (sb.indexOf(text) < 0) {
			int c = in.read();
			if (c < 0) fail(text + " not in " + sb);
			sb.append((char) c);
		}
	}
}
