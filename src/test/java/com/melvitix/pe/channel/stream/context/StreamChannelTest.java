package com.melvitix.pe.channel.stream.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melvitix.pe.channel.stream.tcp.DefaultHandler;
import com.melvitix.pe.common.socket.ServerSocketBean;
import com.melvitix.pe.common.socket.SimpleSSLServerSocketFactoryProvider;
import com.melvitix.pe.common.socket.SimpleSSLSocketFactoryProvider;
import com.melvitix.pe.service.comm.Channel;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.comm.tcp.AbstractTcpTransport;
import com.melvitix.pe.service.comm.tcp.OneWayTcpTransport;
import com.melvitix.pe.service.comm.tcp.SimpleLengthXMLTcpTransport;
import com.melvitix.pe.service.comm.tcp.SimpleTcpTransport;
import com.melvitix.pe.service.comm.tcp.SimpleXMLTcpTransport;
import com.melvitix.pe.service.comm.tcp.TcpTransport;
import com.melvitix.pe.service.comm.tcp.dual.DefaultSequenceResolver;
import com.melvitix.pe.service.comm.tcp.dual.DefaultStreamReceiver;
import com.melvitix.pe.service.comm.tcp.dual.DualTcpTransport;
import com.melvitix.pe.service.comm.tcp.dual.ext.MultiTransport;
import com.melvitix.pe.transform.TransformerFactoryInterface;
import com.melvitix.pe.transform.stream.field.StringTransformer;
import com.melvitix.pe.util.config.xml.XmlElementFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The stream channel as the stand-alone start builds it (Bootstrap over the shipped Spring XML):
 * a calc request over TCP reaches the transaction and its reply comes back through each server,
 * handler and client transport; each also gets one request the code rejects.
 */
public class StreamChannelTest {

	static final String LOCATIONS = "config/core/core.xml, config/core/transactions.xml, "
			+ "config/transform/transform.xml, config/transform/transformx.xml, "
			+ "config/stream/stream.xml; config/stream/tcp-servers.xml config/stream/cluster.xml";

	static final String XML_CALC = "<request><head><trsId>calc</trsId></head>"
			+ "<body><name>bob</name><a>12</a><b>30</b><op>+</op></body></request>\r\n";

	private static ConfigurableApplicationContext context;

	private static TransformerFactoryInterface factory;

	@BeforeClass
	public static void setUp() throws Exception {
		// TcpServer's accept loop waits on the licence switch ServerSocketBean.m, and the message
		// transformers lie behind the licence checks of XmlElementFactory (night block while
		// loadResult is false) and StringTransformer (night zeros while the licence is not
		// valid): the test begins behind them by setting their static state from test code only.
		ServerSocketBean.m = true;
		context = boot(LOCATIONS);
		factory = (TransformerFactoryInterface) context.getBean("transformerFactory");
	}

	@AfterClass
	public static void tearDown() {
		if (context != null) context.close();
	}

	/**
	 * Sets the transformers' licence state from test code (XmlElementFactory.loadResult,
	 * StringTransformer's licence flags) and starts the locations through Bootstrap.
	 */
	public static ConfigurableApplicationContext boot(String locations) throws Exception {
		XmlElementFactory.loadResult = true;
		setStatic(StringTransformer.class, "licenseChecked", Boolean.TRUE);
		setStatic(StringTransformer.class, "licenseValid", Boolean.TRUE);
		Bootstrap boot = new Bootstrap();
		boot.setContextConfigLocation(locations);
		boot.init();
		return (ConfigurableApplicationContext) boot.getApplicationContext();
	}

	public static void setStatic(Class type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static byte[] request(String transactionId, String name) throws Exception {
		Map data = new HashMap();
		data.put("transactionId", transactionId);
		data.put("name", name);
		data.put("a", "12");
		data.put("b", "30");
		data.put("op", "+");
		return (byte[]) factory.getTransformer("ParseInboundPacket").format(data, null);
	}

	static Map reply(Object bytes) throws Exception {
		return (Map) factory.getTransformer("ParseResponsePacket").parse(new ByteArrayInputStream((byte[]) bytes), null);
	}

	static void assertCalc(Object bytes) throws Exception {
		assertEquals("bob: 12 + 30 = 42", reply(bytes).get("message"));
	}

	static void assertError(String messageCode, Object bytes) throws Exception {
		Map map = reply(bytes);
		assertEquals("E", map.get("ReturnCode"));
		assertEquals(messageCode, map.get("MessageCode"));
	}

	static TcpTransport tcpTransport(int port) {
		TcpTransport t = new TcpTransport();
		t.setHost("127.0.0.1");
		t.setPort(port);
		t.setTimeout(10000);
		t.setHeadLength(23);
		t.setType("LLLLLL");
		t.setHeadIncluded(false);
		return t;
	}

	static AbstractTcpTransport at(AbstractTcpTransport t, int port) {
		t.setHost("127.0.0.1");
		t.setPort(port);
		t.setTimeout(10000);
		return t;
	}

	@Test
	public void defaultHandlerFramesByLengthHead() throws Exception {
		TcpTransport t = tcpTransport(25001);
		assertCalc(t.submit(request("calc", "bob")));
		// a head whose length field is no number is rejected with the default error reply
		assertError("AbstractHandler.parse_or_handle_fail", t.submit("00x018calc            03bob000012000030+".getBytes()));
	}

	/** A DefaultHandler whose reading of a connection the test calls directly. */
	static class ReadingDefaultHandler extends DefaultHandler {
		byte[] read(Channel channel) throws Exception {
			return readStream(channel);
		}
	}

	static Channel channel(byte[] request) {
		final InputStream in = new ByteArrayInputStream(request);
		final OutputStream out = new ByteArrayOutputStream();
		final Map attributes = new HashMap();
		return new Channel() {
			public InputStream getInputStream() { return in; }
			public OutputStream getOutputStream() { return out; }
			public Map getAttributes() { return attributes; }
			public void setAttribute(String name, Object value) { attributes.put(name, value); }
			public Object getAttribute(String name) { return attributes.get(name); }
		};
	}

	@Test
	public void defaultHandlerAbandoningTheHeadReadsEveryPacket() throws Exception {
		ReadingDefaultHandler h = new ReadingDefaultHandler();
		h.setHeadLength(22);
		h.setType("LLLLLL");
		h.setHeadIncluded(false);
		h.setAbandonHead(true);
		h.afterPropertiesSet();
		// one handler serves connection after connection; each packet gives its body without the head
		for (int i = 0; i < 2; i++) {
			assertEquals("03bob000012000030+", new String(h.read(channel("000018calc            03bob000012000030+".getBytes()))));
		}
	}

	@Test
	public void simpleHandlerReadsOnePacket() throws Exception {
		Transport t = at(new SimpleTcpTransport(), 25002);
		assertCalc(t.submit(request("calc", "bob")));
		// a transaction without a message definition is rejected with the default error reply
		assertError("AbstractHandler.parse_or_handle_fail", t.submit("000000nosuch          ".getBytes()));
	}

	@Test
	public void pingHandlerAnswersPing() throws Exception {
		Transport t = at(new SimpleTcpTransport(), 25002);
		assertEquals("PONG____PONG", new String((byte[]) t.submit("PING____PING".getBytes())));
		// a packet of minLength bytes or fewer is dropped without a reply
		try {
			t.submit("PING".getBytes());
			fail();
		} catch (CommunicationException e) {
			assertEquals("end_of_stream_error", e.getMessageKey());
		}
	}

	@Test
	public void directParseHandlerParsesFromTheConnection() throws Exception {
		TcpTransport t = tcpTransport(25005);
		assertCalc(t.submit(request("calc", "bob")));
		// the transaction's validation rejects an empty name
		assertEquals("E", reply(t.submit(request("calc", ""))).get("ReturnCode"));
	}

	@Test
	public void sslServerAnswersThroughSocketFactoryProvider() throws Exception {
		TcpTransport t = tcpTransport(25006);
		SimpleSSLSocketFactoryProvider provider = new SimpleSSLSocketFactoryProvider();
		provider.setKeyStorePath("classpath:config/stream/server.jks");
		provider.setKeyStorePassword("changeit");
		t.setSocketFactoryProvider(provider);
		assertCalc(t.submit(request("calc", "bob")));
		// a plain connection gets no reply from the TLS server
		try {
			tcpTransport(25006).submit(request("calc", "bob"));
			fail();
		} catch (CommunicationException e) {
		}
	}

	@Test
	public void sslServerProviderTrustsClientsByItsOwnTrustStore() throws Exception {
		SimpleSSLServerSocketFactoryProvider server = new SimpleSSLServerSocketFactoryProvider();
		server.setKeyStorePath("classpath:config/stream/server.jks");
		server.setKeyStorePassword("changeit");
		server.setTrustedCertKeyStore("classpath:comm/peer.jks");
		server.setTrustedCertKeyStorePassword("changeit");
		final SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1,
				InetAddress.getByName("127.0.0.1"));
		listener.setNeedClientAuth(true);
		new Thread() {
			public void run() {
				try {
					Socket s = listener.accept();
					s.getOutputStream().write(42);
					s.close();
				} catch (IOException e) {
				}
			}
		}.start();
		SimpleSSLSocketFactoryProvider client = new SimpleSSLSocketFactoryProvider();
		client.setKeyStorePath("classpath:comm/peer.jks");
		client.setKeyStorePassword("changeit");
		client.setTrustedCertKeyStore("classpath:config/stream/server.jks");
		client.setTrustedCertKeyStorePassword("changeit");
		Socket socket = client.getSocketFactory().createSocket("127.0.0.1", listener.getLocalPort());
		try {
			assertEquals(42, socket.getInputStream().read());
		} finally {
			socket.close();
			listener.close();
		}
	}

	@Test
	public void simpleXMLHandlerReadsUpToEndTag() throws Exception {
		SimpleXMLTcpTransport t = new SimpleXMLTcpTransport();
		t.setEndTagName("response");
		String answer = new String((byte[]) at(t, 25003).submit(XML_CALC.getBytes("UTF-8")), "UTF-8");
		assertContains("<message>bob: 12 + 30 = 42</message>", answer);
		// the transaction's validation rejects an empty name
		answer = new String((byte[]) t.submit(XML_CALC.replace("bob", "").getBytes("UTF-8")), "UTF-8");
		assertContains("<MessageCode>", answer);
	}

	@Test
	public void simpleLengthXMLHandlerFramesBy4ByteLength() throws Exception {
		Transport t = at(new SimpleLengthXMLTcpTransport(), 25004);
		assertContains("<message>bob: 12 + 30 = 42</message>", new String((byte[]) t.submit(XML_CALC.getBytes("UTF-8")), "UTF-8"));
		// a request that is no XML packet gets the default error reply
		assertContains("AbstractHandler.parse_or_handle_fail", new String((byte[]) t.submit("no xml at all".getBytes()), "UTF-8"));
	}

	static void assertContains(String part, String text) {
		if (text.indexOf(part) < 0) fail(part + " not in " + text);
	}

	@Test
	public void oneWayTransportSendsWithoutReading() throws Exception {
		Transport t = at(new OneWayTcpTransport(), 25001);
		assertNull(t.submit(request("calc", "bob")));
		// only byte[] requests can be sent
		try {
			t.submit("calc");
			fail();
		} catch (CommunicationException e) {
		}
	}

	static DefaultSequenceResolver sequence() {
		// the transaction id (offset 6, 16 bytes) is in the request and in its reply
		DefaultSequenceResolver r = new DefaultSequenceResolver();
		r.setOffset(6);
		r.setLength(16);
		return r;
	}

	static DefaultStreamReceiver replyReceiver() {
		DefaultStreamReceiver r = new DefaultStreamReceiver();
		r.setHeadLength(23);
		r.setLengthType("LLLLLL");
		r.setLengthIncludedHead(false);
		return r;
	}

	@Test
	public void dualTcpServerRepliesOnSecondConnection() throws Exception {
		DualTcpTransport t = new DualTcpTransport();
		t.setHost("127.0.0.1");
		t.setPort(25010);
		t.setTimeout(10000);
		ServerSocketBean receive = new ServerSocketBean();
		receive.setHost("127.0.0.1");
		receive.setPort(25011);
		receive.setReuseAddress(true);
		t.setSocketForReceive(receive);
		t.setSequenceResolverForSend(sequence());
		t.setSequenceResolverForReceive(sequence());
		t.setStreamReceiver(replyReceiver());
		t.afterPropertiesSet();
		try {
			assertCalc(t.submit(request("calc", "bob")));
			// the transaction's validation rejects an empty name
			assertEquals("E", reply(t.submit(request("calc", ""))).get("ReturnCode"));
		} finally {
			t.close();
		}
	}

	@Test
	public void multiTransportReceivesThroughReceiver() throws Exception {
		MultiTransport t = new MultiTransport();
		t.setRemoteAddresses("127.0.0.1:25012");
		t.setLocalPorts("25013");
		t.setTimeout(10000);
		t.setSequenceResolverForSend(sequence());
		t.setSequenceResolverForReceive(sequence());
		t.setStreamReceiver(replyReceiver());
		t.start();
		try {
			assertCalc(t.submit(request("calc", "bob")));
			// the transaction's validation rejects an empty name
			assertEquals("E", reply(t.submit(request("calc", ""))).get("ReturnCode"));
		} finally {
			t.stop();
		}
	}

	@Test
	public void multiTransportStartsAgainAfterAPortConflict() throws Exception {
		MultiTransport t = new MultiTransport();
		t.setRemoteAddresses("127.0.0.1:25012");
		t.setLocalPorts("25015, 25016");
		ServerSocket taken = new ServerSocket(25016);
		try {
			t.start();
			fail();
		} catch (IOException e) {
			// 25016 is in use
		} finally {
			taken.close();
		}
		// a closed listener frees its port once its accept thread has woken
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				t.start();
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(100);
			}
		}
		t.stop();
	}

	@Test
	public void clusterTransportsUseTheServersThatAnnounceThemselves() throws Exception {
		Transport relay = (Transport) context.getBean("clusterRelayTcpTransport");
		Transport xml = (Transport) context.getBean("clusterXMLTcpTransport");
		// the servers announce themselves every second
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				assertCalc(relay.submit(request("calc", "bob")));
				assertContains("<message>bob: 12 + 30 = 42</message>", new String((byte[]) xml.submit(XML_CALC.getBytes("UTF-8")), "UTF-8"));
				break;
			} catch (RuntimeException e) {
				// No_Available_Servers until the first announcement came in
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(200);
			}
		}
	}
}
