package com.melvitix.pe.service.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvitix.pe.channel.stream.context.Bootstrap;
import com.melvitix.pe.service.jmx.adaptor.support.JmxHtmlAdaptor;
import com.melvitix.pe.service.jmx.adaptor.support.JmxHttpServer;
import com.melvitix.pe.service.rpc.DistEndPoint;
import com.melvitix.pe.service.rpc.MethodCall;
import com.melvitix.pe.service.rpc.PooledEndPoint;
import com.melvitix.pe.service.rpc.XmlPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * Mode "jmx" of config/pe-configs.xml as the start builds it: the console adaptor on the standard
 * streams (here a pipe the test types into), the HTML adaptor on 127.0.0.1:28810, the XML call
 * endpoints on 28820-28822.
 */
public class JmxRpcTest {

	private static ApplicationContext app;
	private static PipedOutputStream keyboard;
	private static ByteArrayOutputStream screen = new ByteArrayOutputStream();
	private static InputStream stdin = System.in;
	private static PrintStream stdout = System.out;

	@BeforeClass
	public static void start() throws Exception {
		keyboard = new PipedOutputStream();
		System.setIn(new PipedInputStream(keyboard));
		System.setOut(new PrintStream(screen, true));
		Bootstrap bootstrap = new Bootstrap();
		bootstrap.setContextConfigLocation("config/core/core.xml, config/core/transactions.xml, config/transform/transform.xml, "
				+ "config/transform/transformx.xml, config/stream/stream.xml, config/service/jmx-rpc.xml");
		bootstrap.init();
		app = bootstrap.getApplicationContext();
		for (int i = 0; i < 200 && !screen.toString().contains("> "); i++) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		keyboard.close();
		System.setIn(stdin);
		System.setOut(stdout);
	}

	private static synchronized String type(String command) throws Exception {
		int from = screen.size();
		keyboard.write((command + "\n").getBytes());
		keyboard.flush();
		// the console prints its prompt again when the command is done
		String out = "";
		for (int i = 0; i < 200 && !out.endsWith("> "); i++) {
			Thread.sleep(50);
			out = screen.toString().substring(from);
		}
		return out;
	}

	@Test
	public void consoleListsSetsAndInvokes() throws Exception {
		assertTrue(type("list pe:*").contains("pe:name=threadMonitor"));
		type("attribute java.lang:type=Memory Verbose true");
		assertTrue(ManagementFactory.getMemoryMXBean().isVerbose());
		type("attribute java.lang:type=Memory Verbose false");
		assertFalse(ManagementFactory.getMemoryMXBean().isVerbose());
		// ThreadMonitor through jmx.util.Table: columns padded to their widths
		assertTrue(type("invoke pe:name=threadMonitor toConsole").contains("Name" + spaces(37) + "Group"));
		assertFalse(type("dump pe:name=nosuch").contains("DESCRIPTION"));
	}

	@Test
	public void htmlPagesListSetAndReportUnknownMBeans() throws Exception {
		assertTrue(get(28810, "jmx?command=list&args=pe:*").contains("dumpMBean(\"pe:name=board\")"));
		get(28810, "jmx?command=attribute&args=java.lang:type%3DMemory%20Verbose%20true");
		assertTrue(ManagementFactory.getMemoryMXBean().isVerbose());
		get(28810, "jmx?command=attribute&args=java.lang:type%3DMemory%20Verbose%20false");
		assertTrue(get(28810, "jmx?command=dump&args=pe:name%3Dnosuch").contains("InstanceNotFoundException: pe:name=nosuch"));
		JmxHtmlAdaptor.main(new String[] { "28811" });
		assertTrue(get(28811, "jmx?command=list").contains("JMImplementation:type=MBeanServerDelegate"));
	}

	@Test
	public void tlsHtmlServerOpensItsKeyStoreWithThePasswordSetting() throws Exception {
		// the server reads the key store "testkeys" from the working directory
		File keys = new File("testkeys");
		Files.copy(new File(getClass().getResource("/config/stream/server.jks").toURI()).toPath(), keys.toPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
		try {
			JmxHttpServer tls = new JmxHttpServer(28812, null, new JmxHtmlAdaptor(), true, false);
			tls.start();
			tls.stop();
		} finally {
			System.clearProperty("javax.net.ssl.keyStorePassword");
			keys.delete();
		}
	}

	@Test
	public void endpointCallReachesTheBeanOfTheGroup() throws Exception {
		Map<?, ?> board = (Map<?, ?>) app.getBean("board");
		PooledEndPoint endPoint = (PooledEndPoint) app.getBean("rpcEndPoint");
		assertTrue(endPoint.call("board.put(java.lang.Object,java.lang.Object)", new Object[] { "colour", "green" }, false));
		assertEquals("green", board.get("colour"));
		assertFalse(endPoint.call("nosuch.put(java.lang.Object,java.lang.Object)", new Object[] { "a", "b" }, false));
		DistEndPoint dist = (DistEndPoint) app.getBean("distEndPoint");
		assertTrue(dist.call("board.put(java.lang.Object,java.lang.Object)", new Object[] { "size", Integer.valueOf(7) }, false));
		assertEquals(7, board.get("size"));
		// the other framings, straight to the peer's port: zipped, base64; an unknown bean fails
		assertEquals("distEndPoint->Ok", send("ZIP", "board.remove(java.lang.Object)", "colour"));
		assertFalse(board.containsKey("colour"));
		assertEquals("distEndPoint->Error", send("BASE64", "nosuch.remove(java.lang.Object)", "size"));
	}

	@Test
	public void packetWhoseHeadArrivesInTwoPartsIsAnswered() throws Exception {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		new XmlPacket().pack(MethodCall.newCall("test", "board.put(java.lang.Object,java.lang.Object)", new Object[] { "shape", "round" }, false), packet);
		byte[] bytes = packet.toByteArray();
		Socket socket = new Socket("127.0.0.1", 28821);
		try {
			socket.setSoTimeout(5000);
			socket.getOutputStream().write(bytes, 0, 4);
			Thread.sleep(200);
			socket.getOutputStream().write(bytes, 4, bytes.length - 4);
			assertEquals("distEndPoint->Ok", new String((byte[]) new XmlPacket().unpack(socket.getInputStream())));
		} finally {
			socket.close();
		}
	}

	@Test
	public void distCallFailsWhenThePeerEndsTheConnectionWithoutAnswer() throws Exception {
		final ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket s = peer.accept();
					s.shutdownOutput();
					while (s.getInputStream().read() >= 0) {
					}
					s.close();
				} catch (IOException e) {
				}
			}
		}.start();
		try {
			DistEndPoint dist = new DistEndPoint();
			Map<String, String> groups = new HashMap<String, String>();
			groups.put("board", "127.0.0.1:" + peer.getLocalPort());
			dist.setGroups(groups);
			assertFalse(dist.call("board.put(java.lang.Object,java.lang.Object)", new Object[] { "a", "b" }, false));
		} finally {
			peer.close();
		}
	}

	private static String send(String mode, String signature, Object arg) throws Exception {
		XmlPacket packet = new XmlPacket();
		packet.setMode(mode);
		Socket socket = new Socket("127.0.0.1", 28821);
		try {
			packet.pack(MethodCall.newCall("test", signature, new Object[] { arg }, false), socket.getOutputStream());
			return new String((byte[]) packet.unpack(socket.getInputStream()));
		} finally {
			socket.close();
		}
	}

	private static String get(int port, String path) throws Exception {
		Scanner s = new Scanner(new URL("http://127.0.0.1:" + port + "/" + path).openStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	private static String spaces(int n) {
		return new String(new char[n]).replace('\0', ' ');
	}
}
