package com.melvitix.pe.service.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melvitix.pe.service.comm.ftp.FtpDownloadTransport;
import com.melvitix.pe.service.comm.ftp.FtpUploadTransport;
import com.melvitix.pe.service.comm.http.HttpClientRequest;
import com.melvitix.pe.service.comm.http.HttpClientResponse;
import com.melvitix.pe.service.comm.http.HttpClientTransport;
import com.melvitix.pe.service.comm.mail.EmailSender;
import com.melvitix.pe.service.comm.udp.ReliableMulticastUDPTransport;
import com.melvitix.pe.service.comm.udp.ReliableUDPServer;
import com.melvitix.pe.service.comm.udp.UDPServer;
import com.melvitix.pe.service.comm.udp.UDPTransport;
import com.melvitix.pe.service.comm.udp.reliable.JChannelFactory;
import com.melvitix.pe.transform.TransformerFactoryInterface;
import com.melvitix.pe.channel.stream.context.StreamChannelTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Mode "udp" as the stand-alone start builds it (Bootstrap over config/stream/udp-servers.xml and
 * transports.xml): each server gets a calc request from its transport on 127.0.0.1 and the
 * transaction's result is checked; the HTTP, mail and FTP transports talk to real peers on
 * 127.0.0.1 (com.sun.net.httpserver, GreenMail on port 25, Apache FtpServer on port 21).
 */
public class UdpModeTest {

	static final String LOCATIONS = "config/core/core.xml, config/core/transactions.xml, "
			+ "config/transform/transform.xml, config/transform/transformx.xml, config/stream/stream.xml, "
			+ "config/stream/udp-servers.xml, config/stream/transports.xml";

	private static ConfigurableApplicationContext context;

	private static TransformerFactoryInterface factory;

	/** Only UDPServer sends the handler's reply back; for the others the test keeps it here. */
	private static final List replies = Collections.synchronizedList(new ArrayList());

	@BeforeClass
	public static void setUp() throws Exception {
		// The message transformers lie behind the licence checks of XmlElementFactory (night block
		// while loadResult is false) and StringTransformer (night zeros while the licence is not
		// valid): the test begins behind them by setting their static state from test code only.
		context = StreamChannelTest.boot(LOCATIONS);
		factory = (TransformerFactoryInterface) context.getBean("transformerFactory");

		final Handler handler = (Handler) context.getBean("simpleHandler");
		Handler recorder = new Handler() {
			public void handle(Channel channel) throws Exception {
				handler.handle(channel);
				replies.add(message(((ByteArrayOutputStream) channel.getOutputStream()).toByteArray()));
			}
		};
		((SimpleHandlerMapping) context.getBean("udpHandlerMapping")).setHandlers(Collections.singletonMap("*", recorder));
		for (String id : new String[] { "reliableUdpServer", "reliableMulticastUdpServer1", "reliableMulticastUdpServer2" })
			((ReliableUDPServer) context.getBean(id)).setHandler(recorder);
	}

	@AfterClass
	public static void tearDown() {
		if (context != null) context.close();
	}

	static Map calc(String name) {
		Map data = new HashMap();
		data.put("transactionId", "calc");
		data.put("name", name);
		data.put("a", "12");
		data.put("b", "30");
		data.put("op", "+");
		return data;
	}

	static byte[] request(String name) throws Exception {
		return (byte[]) factory.getTransformer("ParseInboundPacket").format(calc(name), null);
	}

	static String message(byte[] reply) throws Exception {
		Map map = (Map) factory.getTransformer("ParseResponsePacket").parse(new ByteArrayInputStream(reply), null);
		return (String) map.get("message");
	}

	/** Waits until the handler has answered name's request; returns how often it did. */
	static int handled(String name) throws Exception {
		String expected = name + ": 12 + 30 = 42";
		for (int i = 0; i < 100 && !replies.contains(expected); i++)
			Thread.sleep(100);
		return Collections.frequency(replies, expected);
	}

	Object bean(String id) {
		return context.getBean(id);
	}

	@Test
	public void udpServerRepliesAndMulticastServerTakesOneWay() throws Exception {
		assertEquals("bob: 12 + 30 = 42", message((byte[]) ((Transport) bean("udpTransport")).submit(request("bob"))));

		assertNull(((Transport) bean("multicastUdpTransport")).submit(request("multi")));
		assertEquals(1, handled("multi"));

		UDPTransport nobody = new UDPTransport();
		nobody.setHost("127.0.0.1");
		nobody.setPort(28599);
		nobody.setOneWay(false);
		nobody.setSoTimeout(300);
		SnapshotTransport snapshot = new SnapshotTransport();
		snapshot.setTransport(nobody);
		try {
			snapshot.submit(request("x"));
			fail();
		} catch (CommunicationException e) {
			assertEquals("io_error", e.getMessageKey());
		}
		assertEquals(Long.valueOf(1), snapshot.getSnapshotData().get("FailCount"));
	}

	@Test
	public void udpServerIgnoringATransportThatHasNotSentYetStillServes() throws Exception {
		UDPServer server = new UDPServer();
		server.setName("ignoring");
		server.setPort(28598);
		server.setHandler((Handler) bean("simpleHandler"));
		server.setOneWay(false);
		server.setIgnoreLocalTransport(new UDPTransport());
		server.start();
		try {
			UDPTransport client = new UDPTransport();
			client.setHost("127.0.0.1");
			client.setPort(28598);
			client.setOneWay(false);
			client.setSoTimeout(3000);
			assertEquals("local: 12 + 30 = 42", message((byte[]) client.submit(request("local"))));
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void udpServerThatCouldNotBindStillShutsDown() throws Exception {
		// 28501 is taken by udpServer: start logs the error, shutdown still stops the server
		UDPServer busy = new UDPServer();
		busy.setName("busy");
		busy.setPort(28501);
		busy.start();
		busy.shutdown();
	}

	@Test
	public void udpTransportWithoutReuseClosesItsSockets() throws Exception {
		UDPTransport t = new UDPTransport();
		t.setHost("127.0.0.1");
		t.setPort(28599);
		t.setReuseSocket(false);
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long before = os.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++)
			assertNull(t.submit(request("x")));
		assertTrue(os.getOpenFileDescriptorCount() - before < 10);
	}

	@Test
	public void reliableServersAckDropRepeatsAndNameWhoDidNotAnswer() throws Exception {
		assertNull(((Transport) bean("reliableUdpTransport")).submit(request("rel")));
		assertEquals(1, handled("rel"));

		// 001 and 002 answer, 003 does not: the packet is sent again until the timeout, and each
		// server runs it once
		ReliableMulticastUDPTransport multicast = (ReliableMulticastUDPTransport) bean("reliableMulticastUdpTransport");
		multicast.setHosts(Arrays.asList(new String[] { "127.0.0.1:001", "127.0.0.1:002", "127.0.0.1:003" }));
		assertEquals(Arrays.asList(new String[] { "127.0.0.1:003" }), multicast.submit(request("group")));
		assertEquals(2, handled("group"));
	}

	@Test
	public void jgroupsServerGetsTheGroupMessageAlsoAfterTheChannelWasClosed() throws Exception {
		Transport transport = (Transport) bean("jgroupsUdpTransport");
		assertNull(transport.submit(request("jgroups")));
		assertEquals(1, handled("jgroups"));

		JChannelFactory transportChannel = (JChannelFactory) bean("jgroupsTransportChannel");
		transportChannel.getChannel().close();
		assertNull(transport.submit(request("reopened")));
		assertEquals(1, handled("reopened"));

		// the server reads on from the channel that replaced its closed one
		JChannelFactory serverChannel = (JChannelFactory) bean("jgroupsServerChannel");
		org.jgroups.Channel old = serverChannel.getChannel();
		old.close();
		for (int i = 0; i < 100 && (serverChannel.getChannel() == old || transportChannel.getChannel().getView().size() < 2); i++)
			Thread.sleep(100);
		assertNull(transport.submit(request("rejoined")));
		assertEquals(1, handled("rejoined"));
	}

	@Test
	public void jrmsChannelLrmpAndTramServersGetTheirMulticast() throws Exception {
		assertNull(((Transport) bean("jrmsChannelTransport")).submit(request("channel")));
		assertEquals(1, handled("channel"));
		assertNull(((Transport) bean("lrmpTransport")).submit(request("lrmp")));
		assertEquals(1, handled("lrmp"));
		assertNull(((Transport) bean("tramTransport")).submit(request("tram")));
		assertEquals(1, handled("tram"));

		com.melvitix.pe.service.comm.udp.reliable.jrms.lrmp.UDPTransport closed = new com.melvitix.pe.service.comm.udp.reliable.jrms.lrmp.UDPTransport();
		closed.setMulticastAddress("239.255.14.21");
		closed.setPort(28521);
		closed.open();
		closed.close();
		try {
			closed.submit(request("x"));
			fail();
		} catch (CommunicationException e) {
			assertEquals("rm_error", e.getMessageKey());
		}
	}

	@Test
	public void decoratorsFormatSendAndParse() throws Exception {
		String[] ids = { "externTransformTransport", "externTransformTransportX", "transformTransportX" };
		for (int i = 0; i < ids.length; i++)
			assertEquals("dec" + i + ": 12 + 30 = 42", ((Map) ((Transport) bean(ids[i])).submit(calc("dec" + i))).get("message"));
		assertTrue(((Long) ((SnapshotTransport) bean("snapshotUdpTransport")).getSnapshotData().get("SuccessCount")) > 0);

		// no peer: the canned reply of src/main/resources/config/stream/sim/calc
		Transport sim = (Transport) bean("simTransformTransport");
		assertEquals("bob: 12 + 30 = 42", ((Map) sim.submit(calc("anyone"))).get("message"));
		Map noFile = new HashMap();
		noFile.put("transactionId", "ping");
		try {
			sim.submit(noFile);
			fail();
		} catch (CommunicationException e) {
			assertEquals("pe.service.fail_to_submit", e.getMessageKey());
		}
	}

	@Test
	public void httpClientTransportPostsOverHttpAndHttps() throws Exception {
		HttpHandler echo = new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = ("echo:" + new String(readAll(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
				int status = exchange.getRequestURI().getPath().equals("/echo") ? 200 : 404;
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		};
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 28530), 0);
		http.createContext("/", echo);
		String store = new File("src/test/resources/comm/peer.jks").getAbsolutePath();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream(store), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 28531), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", echo);
		http.start();
		https.start();
		try {
			HttpClientTransport transport = (HttpClientTransport) bean("httpClientTransport");
			transport.setTrustStore(store);
			transport.setTrustStorePassword("changeit");
			HttpClientResponse r = (HttpClientResponse) transport.submit(new HttpClientRequest("changeit",
					"http://127.0.0.1:28530/echo", "text/plain", "hello".getBytes("UTF-8")));
			assertEquals(200, r.getStatus());
			assertEquals("echo:hello", new String(r.getData(), "UTF-8"));
			r = (HttpClientResponse) transport.submit(new HttpClientRequest("changeit",
					"https://127.0.0.1:28531/echo", "text/plain", "secret".getBytes("UTF-8")));
			assertEquals("echo:secret", new String(r.getData(), "UTF-8"));

			r = (HttpClientResponse) transport.submit(new HttpClientRequest("changeit",
					"http://127.0.0.1:28530/missing", "text/plain", new byte[0]));
			assertEquals(404, r.getStatus());
			assertNull(r.getData());
			// in stream read mode a chunked body is read to its end
			http.createContext("/chunked", new HttpHandler() {
				public void handle(HttpExchange exchange) throws java.io.IOException {
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().write(readAll(exchange.getRequestBody()));
					exchange.close();
				}
			});
			HttpClientTransport streaming = new HttpClientTransport();
			streaming.setStreamReadMode(true);
			r = (HttpClientResponse) streaming.submit(new HttpClientRequest("changeit",
					"http://127.0.0.1:28530/chunked", "text/plain", "hello".getBytes("UTF-8")));
			assertEquals("hello", new String(r.getData(), "UTF-8"));
			try {
				transport.submit(new HttpClientRequest("changeit", "http://127.0.0.1:28599/", "text/plain", new byte[0]));
				fail();
			} catch (CommunicationException e) {
				assertEquals("httpclient.executeMethod", e.getMessageKey());
			}
		} finally {
			http.stop(0);
			https.stop(0);
		}
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	@Test
	public void emailSenderSendsTextHtmlAndAttachments() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			EmailSender sender = (EmailSender) bean("emailSender");
			sender.send("bob@127.0.0.1", "pe@127.0.0.1", "plain", "hello bob", "UTF-8");
			sender.send("bob@127.0.0.1", "pe@127.0.0.1", "html", "<b>hi</b>", "note.txt", "attached text", "UTF-8", true);
			File file = File.createTempFile("report", ".csv");
			Files.write(file.toPath(), "a,b\n1,2\n".getBytes("UTF-8"));
			sender.send("bob@127.0.0.1", "pe@127.0.0.1", "files", "see files", new String[] { "report.csv" },
					new File[] { file }, "UTF-8");
			file.delete();
			try {
				sender.send("bob@127.0.0.1", "pe@127.0.0.1", "bad", "x", "a.txt", "x", "NO-SUCH-CHARSET", false);
				fail();
			} catch (UnsupportedEncodingException e) {
				// the charset is checked before anything is built
			}

			assertTrue(smtp.waitForIncomingEmail(5000, 3));
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(3, mails.length);
			assertEquals("plain", mails[0].getSubject());
			assertTrue(partText(mails[0]).contains("hello bob"));
			assertEquals("html", mails[1].getSubject());
			assertTrue(partText(mails[1]).contains("<b>hi</b>"));
			assertTrue(partText(mails[1]).contains("note.txt"));
			assertTrue(partText(mails[1]).contains("attached text"));
			assertTrue(partText(mails[2]).contains("report.csv"));
			assertTrue(partText(mails[2]).contains("1,2"));
		} finally {
			smtp.stop();
		}
	}

	static String partText(MimeMessage mail) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mail.writeTo(out);
		return new String(out.toByteArray(), "UTF-8");
	}

	@Test
	public void ftpTransportsUploadAndDownload() throws Exception {
		File home = Files.createTempDirectory("ftp").toFile();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassivePorts("28540-28549");
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("pe");
		user.setPassword("pe123");
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		try {
			byte[] content = "line 1\r\nline 2\r\n\u0000\u00ff".getBytes("ISO-8859-1");
			Map upload = new HashMap();
			upload.put(FtpUploadTransport.REMOTE_FILE_NAME, "data.bin");
			upload.put(FtpUploadTransport.UPLOAD_CONTENT_STREAM, new ByteArrayInputStream(content));
			assertNull(((Transport) bean("ftpUploadTransport")).submit(upload));
			assertArrayEquals(content, Files.readAllBytes(new File(home, "data.bin").toPath()));
			assertArrayEquals(content, (byte[]) ((Transport) bean("ftpDownloadTransport")).submit("data.bin"));
			// a file that is not there is a failure, not an empty download
			try {
				((Transport) bean("ftpDownloadTransport")).submit("none.bin");
				fail();
			} catch (CommunicationException e) {
				assertEquals("ftpserver_refuse_transfer", e.getMessageKey());
			}

			FtpDownloadTransport wrong = new FtpDownloadTransport();
			wrong.setHostName("127.0.0.1");
			wrong.setUserName("pe");
			wrong.setPassword("wrong");
			try {
				wrong.submit("data.bin");
				fail();
			} catch (CommunicationException e) {
				assertEquals("ftpserver_refuse_login", e.getMessageKey());
			}
		} finally {
			server.stop();
		}
	}
}
