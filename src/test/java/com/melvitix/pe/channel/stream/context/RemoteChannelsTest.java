package com.melvitix.pe.channel.stream.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.mq.MQException;
import com.melvitix.pe.channel.stream.rmiservice.RMIServiceHandler;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.service.comm.ctg.CTGTransport;
import com.melvitix.pe.service.comm.mq.Message;
import com.melvitix.pe.service.comm.mq.Queue;
import com.melvitix.pe.service.comm.mq.SimpleTransport;
import com.melvitix.pe.service.comm.rmi.RMIEndpoint;
import com.melvitix.pe.service.comm.rmi.RMILocator;
import com.melvitix.pe.service.comm.rmi.client.MultiTargetRMIClient;
import com.melvitix.pe.service.comm.rmi.client.SimpleRMIClient;
import com.melvitix.pe.service.comm.rmi.common.SimpleRMIServiceImpl;
import com.melvitix.pe.service.comm.rmi.server.RMIConcurrentPolicy;
import com.melvitix.pe.service.comm.rmi.server.SimpleRMIServer;
import com.melvitix.pe.service.comm.tuxedo.jolt.JoltTransport;
import com.melvitix.pe.service.comm.tuxedo.wtc.WTCTransport;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.EventListener;
import com.melvitix.pe.service.event.RemoteEventSource;
import com.melvitix.pe.service.event.support.EventImpl;
import com.melvitix.pe.validation.ValidationRuntimeException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Mode "remote" as the stand-alone start builds it: each RMI, MQ, Tuxedo and CICS transport gets
 * a calc request to the engine and its reply, and one request the code rejects.
 */
public class RemoteChannelsTest {

	static final String CALC = "000018calc            03bob000012000030+";

	static final String CALC_REPLY = "bob: 12 + 30 = 42";

	private static ConfigurableApplicationContext context;

	@BeforeClass
	public static void setUp() throws Exception {
		// The message transformers lie behind the licence checks of XmlElementFactory and
		// StringTransformer: the test begins behind them by setting their static state from test
		// code only.
		context = StreamChannelTest.boot("config/core/core.xml, config/core/transactions.xml, "
				+ "config/transform/transform.xml, config/transform/transformx.xml, "
				+ "config/stream/stream.xml, config/stream/remote-channels.xml");
	}

	@AfterClass
	public static void tearDown() {
		if (context != null) context.close();
		// the WebLogic JNDI stand-in made itself the JVM's default naming
		System.clearProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY);
	}

	static Object bean(String name) {
		return context.getBean(name);
	}

	static void assertCalcReply(Object reply) {
		String text = new String((byte[]) reply).trim();
		assertTrue(text, text.endsWith(CALC_REPLY));
	}

	static Map calcMap(String a) {
		Map map = new HashMap();
		map.put("transactionId", "calc");
		map.put("name", "bob");
		map.put("a", a);
		map.put("b", "30");
		map.put("op", "*");
		return map;
	}

	@Test
	public void simpleRMIServerAnswersBytesStringsAndMaps() throws Exception {
		assertCalcReply(((Transport) bean("simpleRMITransport")).submit(CALC.getBytes()));
		SimpleRMIClient client = (SimpleRMIClient) bean("simpleRMIClient");
		assertTrue(client.call(CALC).endsWith(CALC_REPLY));
		Map reply = client.call(calcMap("12"));
		assertEquals("bob: 12 * 30 = 360", reply.get("message"));
		assertEquals("000000", reply.get("MessageCode"));
		// the transaction's validation rejects a number that is no number
		assertEquals("validation.type", client.call(calcMap("x")).get("MessageCode"));
	}

	@Test
	public void simpleRMIServerStartsAgainAfterShutdown() throws Exception {
		SimpleRMIServiceImpl service = new SimpleRMIServiceImpl();
		service.setRmiServiceHandler((RMIServiceHandler) bean("rmiHandler"));
		SimpleRMIServer server = new SimpleRMIServer();
		server.setRegistryHost("127.0.0.1");
		server.setRegistryPort(28600);
		server.setRemoteSetting(Collections.singletonMap("RestartedService", service));
		server.start();
		server.shutdown();
		server.start();
		try {
			SimpleRMIClient client = new SimpleRMIClient();
			client.setRegistryHost("127.0.0.1");
			client.setRegistryPort(28600);
			client.setRmiServiceName("RestartedService");
			assertTrue(client.call(CALC).endsWith(CALC_REPLY));
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void concurrencyPolicyRefusesCallsWhenBusy() throws Exception {
		RMIConcurrentPolicy policy = (RMIConcurrentPolicy) bean("rmiConcurrentPolicy");
		List held = new ArrayList();
		for (int i = 0; i < policy.getMaxConcurrentRequest(); i++) held.add(policy.acquire(null, 0));
		try {
			((Transport) bean("simpleRMITransport")).submit(CALC.getBytes());
			fail();
		} catch (ValidationRuntimeException e) {
			assertEquals("pe.rmi.server_busy", e.getMessage());
		} finally {
			for (int i = 0; i < held.size(); i++) policy.free(held.get(i));
		}
		assertCalcReply(((Transport) bean("simpleRMITransport")).submit(CALC.getBytes()));
	}

	@Test
	public void rmiRemoteEventAgentPostsEventsToRemoteDispatcher() throws Exception {
		final List events = new ArrayList();
		EventDispatcher dispatcher = (EventDispatcher) bean("rmiEventDispatcher");
		dispatcher.register(new EventListener() {
			public Event post(Event event) {
				events.add(event);
				return null;
			}

			public Object getId() {
				return "RemoteEvent";
			}
		});
		// rmiRemoteEventAgent sends the local event by multiTargetRMIClient; it comes back first
		// (with a RemoteEventSource, which the agent does not send again), then the local one
		dispatcher.dispatch(new EventImpl("node1", "RemoteEvent", 7, "hello"));
		assertEquals(2, events.size());
		Event event = (Event) events.get(0);
		assertEquals(7, event.getType());
		assertEquals("hello", event.getData());
		RemoteEventSource source = (RemoteEventSource) event.getSource();
		assertEquals("node1", source.getSource());
		assertEquals("127.0.0.1", source.getAddress());
		// an event must come as a Map
		SimpleRMIClient client = new SimpleRMIClient();
		client.setRegistryHost("127.0.0.1");
		client.setRegistryPort(28600);
		client.setRmiServiceName("RemoteEventService");
		try {
			client.call("not an event");
			fail();
		} catch (java.rmi.RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("pe.rmi.invalid_request_data") >= 0);
		}
		// no target takes the event: the caller is told
		SimpleRMIClient down = new SimpleRMIClient();
		down.setRegistryHost("127.0.0.1");
		down.setRegistryPort(28609);
		MultiTargetRMIClient multi = new MultiTargetRMIClient();
		multi.setTarget(Collections.singletonList(down));
		try {
			multi.submit(new HashMap());
			fail();
		} catch (CommunicationException e) {
		}
	}

	@Test
	public void rmiLocatorCallsBeanExportedByEndpoint() throws Exception {
		RMILocator locator = (RMILocator) bean("rmiLocator");
		assertEquals("//127.0.0.1:28602/rmiHandler", locator.list()[0]);
		RMIServiceHandler handler = (RMIServiceHandler) locator.lookup("rmiHandler");
		assertEquals("bob: 12 * 30 = 360", handler.call(calcMap("12")).get("message"));
		assertTrue(handler.call(CALC).endsWith(CALC_REPLY));
		// exported again, the old remote object is gone: the proxy looks the name up again and calls again
		((RMIEndpoint) bean("rmiEndpoint")).register("rmiHandler", bean("rmiHandler"));
		assertTrue(handler.call(CALC).endsWith(CALC_REPLY));
		try {
			locator.lookup("noSuchBean");
			fail();
		} catch (RuntimeException e) {
			assertEquals(java.rmi.NotBoundException.class, e.getCause().getClass());
		}
	}

	@Test
	public void messageQueueServerRepliesUnderRequestMessageId() throws Exception {
		assertCalcReply(((Transport) bean("mqByteArrayTransport")).submit(CALC.getBytes()));
		// a request with its own message id gets the reply under that id
		Message reply = (Message) ((Transport) bean("mqTransport")).submit(new Message("PE-TEST-0000000000000001", CALC.getBytes()));
		assertEquals("PE-TEST-0000000000000001", new String(reply.getMessageId()));
		assertCalcReply(reply.getData());
		// no reply under an id within the wait interval
		SimpleTransport t = new SimpleTransport();
		t.setReceiveQueue((Queue) bean("replyQueue"));
		t.setTimeWaitInterval(200);
		try {
			t.receive("PE-TEST-NO-REQUEST".getBytes());
			fail();
		} catch (CommunicationException e) {
			assertEquals("fail_to_receive", e.getMessageKey());
			assertEquals(2033, ((MQException) e.getCause()).reasonCode);
		}
	}

	@Test
	public void tuxedoTransportsReachDomainServices() throws Exception {
		assertCalcReply(((Transport) bean("wtcTransport")).submit(CALC.getBytes()));
		assertCalcReply(((Transport) bean("joltTransport")).submit(CALC.getBytes()));

		WTCTransport wtc = (WTCTransport) bean("wtcTransport");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (int i = 0; i < 1200; i++) content.write('a' + i % 26);
		assertEquals("STORED 1200", new String(wtc.fileSend("FILE", ("DOC001" + content).getBytes())));
		assertEquals(content.toString(), new String(wtc.fileRecv("FILE", "DOC001".getBytes())));

		// a service that is not there fails the call
		wtc.setServiceName("NOSUCH");
		try {
			wtc.submit(CALC.getBytes());
			fail();
		} catch (CommunicationException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().indexOf("no service NOSUCH") >= 0);
		} finally {
			wtc.setServiceName("CALC");
		}
		// a service that fails gives a non-zero application code
		JoltTransport jolt = (JoltTransport) bean("joltTransport");
		jolt.setServiceName("FILE");
		try {
			jolt.submit("DOC999".getBytes());
			fail();
		} catch (CommunicationException e) {
			assertEquals("tuxedo_error", e.getMessageKey());
		} finally {
			jolt.setServiceName("CALC");
		}
	}

	@Test
	public void ctgTransportRunsProgramOverCommarea() throws Exception {
		byte[] commarea = (byte[]) ((Transport) bean("ctgTransport")).submit(CALC.getBytes());
		assertEquals(2048, commarea.length);
		assertCalcReply(commarea);
		// a program the CICS server doesn't have abends
		CTGTransport t = new CTGTransport();
		t.setUrl("tcp://127.0.0.1");
		t.setServerName("CICSPE");
		t.setServiceName("NOSUCH");
		try {
			t.submit(CALC.getBytes());
			fail();
		} catch (CommunicationException e) {
			assertEquals(" Cics  ECI_ERR_TRANSACTION_ABEND Error", e.getMessageKey());
		}
	}
}
