package com.melvitix.pe.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.pe.cache.QueryCachedData;
import com.melvitix.pe.channel.stream.context.StreamChannelTest;
import com.melvitix.pe.common.socket.ServerSocketBean;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.service.automaton.State;
import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.EventListener;
import com.melvitix.pe.service.event.RemoteEventSource;
import com.melvitix.pe.service.event.support.EventAgent;
import com.melvitix.pe.service.event.support.EventImpl;
import com.melvitix.pe.service.id.IdFactory;
import com.melvitix.pe.service.jdbc.QueryRunner;
import com.melvitix.pe.service.jdbc.SqlExecutor;
import com.melvitix.pe.service.jdbc.impl.ArrayHandler;
import com.melvitix.pe.service.jdbc.support.QueryLoader;
import com.melvitix.pe.service.journal.Journal;
import com.melvitix.pe.service.journal.SqlJournal;
import com.melvitix.pe.service.queue.MatchQueue;
import com.melvitix.pe.service.queue.SimpleMatchQueue;
import com.melvitix.pe.service.schedule.Alarm;
import com.melvitix.pe.service.schedule.AlarmServer;
import com.melvitix.pe.service.schedule.ScheduleContext;
import com.melvitix.pe.transform.stream.extern.ExternUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The services as mode "services" of config/pe-configs.xml starts them (Bootstrap over the shipped
 * Spring XML), one test per job with one error case the code checks.
 */
public class ServicesTest {

	static final String LOCATIONS = "config/core/core.xml, config/core/transactions.xml, "
			+ "config/transform/transform.xml, config/transform/transformx.xml, config/stream/stream.xml, "
			+ "config/service/services.xml";

	private static ConfigurableApplicationContext context;

	private static SqlExecutor sql;

	@BeforeClass
	public static void setUp() throws Exception {
		// The remote event path runs through TcpServer, whose accept loop waits on the licence
		// switch ServerSocketBean.m, and the transform package's transformers, behind the checks of
		// XmlElementFactory and StringTransformer: the test begins behind them by setting their
		// static state from test code only.
		ServerSocketBean.m = true;
		context = StreamChannelTest.boot(LOCATIONS);
		sql = (SqlExecutor) context.getBean("sqlExecutor");
	}

	@AfterClass
	public static void tearDown() {
		if (context != null) context.close();
	}

	static int runs(String job) {
		return ((Number) sql.queryObject("SELECT COUNT(*) AS N FROM PE_JOB_LOG WHERE JOB_NAME = ?",
				new Object[] { job }, "N")).intValue();
	}

	static void waitFor(String job, int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (runs(job) < count && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(job + " ran " + runs(job) + " times", runs(job) >= count);
	}

	@Test
	public void schedulesRunTheirTransaction() throws Exception {
		waitFor("beanAlarm", 1, 7000);
		waitFor("sqlAlarm", 1, 7000);
		waitFor("timer", 2, 12000);
		// rows added later are read by the loader's reload cron (every 2 s): a bad one is passed
		// over, the one after it rings every second
		sql.update("INSERT INTO PE_ALARM (ALARM_KEY, CRON, TRANS_CODE, JOB, LAST_MODIFIED) VALUES (?, ?, ?, ?, ?)",
				new Object[] { "bad", "0 0 25 * * *", "jobLog", "bad", new Timestamp(System.currentTimeMillis()) });
		sql.update("INSERT INTO PE_ALARM (ALARM_KEY, CRON, TRANS_CODE, JOB, LAST_MODIFIED) VALUES (?, ?, ?, ?, ?)",
				new Object[] { "added", "* * * * * *", "jobLog", "added",
						new Timestamp(System.currentTimeMillis() + 1) });
		waitFor("added", 2, 8000);

		AlarmServer noLoader = new AlarmServer();
		try {
			noLoader.start();
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("alarmLoader is undefined.", e.getMessage());
		}
	}

	@Test
	public void cronFormsOfTestAlarm() throws Exception {
		assertRing("0 48 15 * * 1,4,2,5,3 *", "2027-01-01 00:00:00", "2027-01-01 15:48:00");
		assertRing("0 46 15 */2 * *", "2027-01-01 15:46:00", "2027-01-03 15:46:00");
		assertRing("0 46 15 1-9/2 * *", "2027-01-09 15:46:00", "2027-02-01 15:46:00");
		assertRing("0 46 15 9L-L/2 * *", "2028-02-01 00:00:00", "2028-02-21 15:46:00");
		assertRing("0 46 15 1-9/2,9L-L/2 * *", "2027-01-10 00:00:00", "2027-01-23 15:46:00");
		assertRing("0 53 15 7,8,9 * WED", "2027-01-01 00:00:00", "2027-04-07 15:53:00");
		assertRing("0 18 17 * 8,9,10 3#1", "2027-08-05 00:00:00", "2027-09-01 17:18:00");
		assertRing("0/10 * * * * *", "2027-01-01 00:00:01", "2027-01-01 00:00:10");
		try {
			Alarm.nextRingAt("0 61 * * * *", new java.util.Date());
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("invalid minute field '61'", e.getMessage());
		}
		try {
			Alarm.nextRingAt("0 0 20-3 * * *", new java.util.Date());
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("invalid hour field '20-3'", e.getMessage());
		}
	}

	static void assertRing(String cron, String from, String expected) {
		assertEquals(cron, Timestamp.valueOf(expected + ".0"), new Timestamp(Alarm.nextRingAt(cron,
				Timestamp.valueOf(from + ".0")).getTime()));
	}

	@Test
	public void idFactories() throws Exception {
		String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
		assertFalse(id("sessionIdFactory").equals(id("sessionIdFactory")));
		assertTrue(id("simpleIdFactory").toString().startsWith("S" + today));
		assertFalse(id("uuidFactory").equals(id("uuidFactory")));
		assertFalse(id("newUuidFactory").equals(id("newUuidFactory")));
		String q1 = (String) id("sequenceIdFactory");
		String q2 = (String) id("sequenceIdFactory");
		assertTrue(q1.matches("Q" + today + "\\d{8}"));
		long raw = ((Number) id("rawSequenceIdFactory")).longValue();
		assertEquals(Long.parseLong(q2.substring(9)) + 1, raw);
		long t = ((Long) id("tableIdFactory")).longValue();
		assertEquals(t + 1, ((Long) id("tableIdFactory")).longValue());
		Object[] hilo = ((IdFactory) context.getBean("tableHiLoIdFactory")).generate(11);
		assertEquals(((Long) hilo[0]).longValue() + 10, ((Long) hilo[10]).longValue());
		String s1 = (String) id("stepSequenceFactory");
		assertTrue(s1, s1.matches(today + "\\d{8}"));
		assertEquals(Long.parseLong(s1.substring(8)) + 1, Long.parseLong(((String) id("stepSequenceFactory")).substring(8)));

		com.melvitix.pe.service.id.SequenceIdFactory noSql = new com.melvitix.pe.service.id.SequenceIdFactory();
		noSql.setDataSource((DataSource) context.getBean("dataSource"));
		try {
			noSql.generate();
			fail();
		} catch (RuntimeException e) {
			assertEquals("you must setSql(String) in SequenceIdFactory.", e.getMessage());
		}
	}

	static Object id(String name) {
		return ((IdFactory) context.getBean(name)).generate();
	}

	@Test
	public void journalWritesARow() throws Exception {
		Journal journal = (Journal) context.getBean("sqlJournal");
		Map data = new HashMap();
		data.put("transactionId", "transfer");
		data.put("UserId", "alice");
		data.put("amount", "12.50");
		data.put("fromAcno", "6001");
		journal.write(data);
		Map row = sql.queryMap("SELECT * FROM PE_JOURNAL WHERE TRANS_ID = ?", new Object[] { "transfer" });
		assertEquals("alice", row.get("USER_ID"));
		assertEquals(new java.math.BigDecimal("12.50"), row.get("AMOUNT"));
		assertTrue(Long.parseLong(row.get("JOURNAL_ID").toString()) > 0);
		assertEquals("<map><entry key=\"fromAcno\">6001</entry></map>", row.get("DETAIL"));
		try {
			journal.write(Collections.singletonMap("UserId", "bob"));
			fail();
		} catch (RuntimeException e) {
			assertEquals(1, sql.queryMapList("SELECT * FROM PE_JOURNAL", null).size());
		}
	}

	@Test
	public void journalWithSeveralStatementsBindsEachItsOwnValues() throws Exception {
		SqlJournal journal = new SqlJournal();
		journal.setSqlExecutor(sql);
		journal.setStatement("INSERT INTO PE_JOB_LOG (JOB_NAME, RUN_AT) VALUES (#first#, #firstAt#);"
				+ "INSERT INTO PE_JOB_LOG (JOB_NAME, RUN_AT) VALUES (#second#, #secondAt#)");
		Map data = new HashMap();
		data.put("first", "journalFirst");
		data.put("firstAt", new Timestamp(0));
		data.put("second", "journalSecond");
		data.put("secondAt", new Timestamp(0));
		journal.write(data);
		assertEquals(1, runs("journalFirst"));
		assertEquals(1, runs("journalSecond"));
	}

	@Test
	public void eventsReachListenersAndRefreshTheCache() throws Exception {
		QueryCachedData cache = (QueryCachedData) context.getBean("accountCache");
		assertEquals(new java.math.BigDecimal("500.00"), balance(cache, "6003"));
		sql.update("UPDATE PE_ACCOUNT SET BALANCE = 700 WHERE ACNO = ?", new Object[] { "6003" });
		assertEquals("cached until an event or the period", new java.math.BigDecimal("500.00"), balance(cache, "6003"));

		Recorder recorder = new Recorder("CacheSync");
		EventDispatcher dispatcher = (EventDispatcher) context.getBean("serviceEventDispatcher");
		dispatcher.register(recorder);
		((EventAgent) context.getBean("cacheSyncEventAgent")).post(7, Collections.singletonMap("CachedDataId", "accounts"));
		List events = recorder.await(2, 5000);
		Event local = (Event) events.get(0);
		Event remote = (Event) events.get(1);
		if (local.getSource() instanceof RemoteEventSource) {
			Event e = local;
			local = remote;
			remote = e;
		}
		assertEquals("services", local.getSource());
		assertNotSame(Thread.currentThread(), recorder.threads.get(0));
		assertEquals("services", ((RemoteEventSource) remote.getSource()).getSource());
		assertEquals(7, remote.getType());
		assertEquals("accounts", ((Map) remote.getData()).get("CachedDataId"));
		long end = System.currentTimeMillis() + 2000;
		while (!new java.math.BigDecimal("700.00").equals(balance(cache, "6003")) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(new java.math.BigDecimal("700.00"), balance(cache, "6003"));
		// and without an event once its period has passed
		cache.setPeriod(20);
		sql.update("UPDATE PE_ACCOUNT SET BALANCE = 800 WHERE ACNO = ?", new Object[] { "6003" });
		Thread.sleep(40);
		assertEquals(new java.math.BigDecimal("800.00"), balance(cache, "6003"));
		cache.setPeriod(60000);

		// the inline dispatcher hands the event over on the caller's thread
		Recorder inline = new Recorder("inlineProbe");
		((EventDispatcher) context.getBean("inlineEventDispatcher")).register(inline);
		((EventDispatcher) context.getBean("inlineEventDispatcher")).dispatch(new EventImpl("t", "inlineProbe", 1, null));
		assertSame(Thread.currentThread(), inline.threads.get(0));

		// a cache sync event without CachedDataId is the listener's error: the dispatcher logs it
		try {
			((EventListener) context.getBean("cacheSyncEventListener")).post(new EventImpl("t", "CacheSync", 7, new HashMap()));
			fail();
		} catch (NullPointerException e) {
		}
	}

	static Object balance(QueryCachedData cache, String acno) {
		for (int i = 0; i < cache.getData().size(); i++) {
			Map row = (Map) cache.getData().get(i);
			if (acno.equals(row.get("ACNO"))) return row.get("BALANCE");
		}
		return null;
	}

	static class Recorder implements EventListener {
		final Object id;

		final List events = Collections.synchronizedList(new ArrayList());

		final List threads = Collections.synchronizedList(new ArrayList());

		Recorder(Object id) {
			this.id = id;
		}

		public Object getId() {
			return id;
		}

		public Event post(Event event) {
			threads.add(Thread.currentThread());
			events.add(event);
			return null;
		}

		List await(int n, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			while (events.size() < n && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals(n, events.size());
			return events;
		}
	}

	@Test
	public void matchQueueMatchesLeftAndRight() throws Exception {
		EventDispatcher dispatcher = (EventDispatcher) context.getBean("inlineEventDispatcher");
		Recorder matched = new Recorder("orderMatched");
		dispatcher.register(matched);
		dispatcher.dispatch(new EventImpl("t", "orderQueue", MatchQueue.INSERT_EVENT_TYPE, Arrays.asList(new Object[] {
				item("b1", 5, true), item("b2", 8, true), item("b3", 6, true), item("s1", 3, false), item("s2", 9, false) })));
		dispatcher.dispatch(new EventImpl("t", "orderQueue", MatchQueue.REMOVE_EVENT_TYPE, item("b3", 6, true)));
		dispatcher.dispatch(new EventImpl("t", "orderQueue", MatchQueue.SELECT_EVENT_TYPE, Collections.singletonMap("GroupNumber", "7")));
		List events = matched.await(2, 1000);
		assertEquals("[b1<5]", ((Map) ((Event) events.get(0)).getData()).get("Items").toString());
		assertEquals(Boolean.TRUE, ((Map) ((Event) events.get(0)).getData()).get("Left"));
		assertEquals("[s2>9]", ((Map) ((Event) events.get(1)).getData()).get("Items").toString());
		// matched items are gone: the same select matches nothing more
		dispatcher.dispatch(new EventImpl("t", "orderQueue", MatchQueue.SELECT_EVENT_TYPE, Collections.singletonMap("GroupNumber", "7")));
		assertEquals(2, matched.events.size());
		try {
			((SimpleMatchQueue) context.getBean("orderMatchQueue")).post(new EventImpl("t", "orderQueue",
					MatchQueue.SELECT_EVENT_TYPE, new HashMap()));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("GroupNumber is missing", e.getMessage());
		}
	}

	static Map item(String id, int group, boolean left) {
		Map m = new HashMap();
		m.put("Id", id);
		m.put("GroupNumber", new Integer(group));
		m.put("Left", Boolean.valueOf(left));
		return m;
	}

	@Test
	public void automatonMovesAndPersistsTheOrder() throws Exception {
		CoreController core = (CoreController) context.getBean("coreController");
		core.execute(order("orderEvent", "O1", "submit"));
		assertEquals("submitted", storedState("O1").getState());
		ScheduleContext view = order("orderView", "O1", "view");
		core.execute(view);
		assertEquals("99.90", view.getData("amount"));
		// viewing an order never submitted stores nothing
		core.execute(order("orderView", "O9", "view"));
		assertNull(sql.queryMap("SELECT * FROM PE_AUTOMATA_STATE WHERE STATE_KEY = ?", new Object[] { "O9" }));
		core.execute(order("orderEvent", "O1", "approve"));
		assertEquals("approved", storedState("O1").getState());
		try {
			core.execute(order("orderEvent", "O1", "cancel"));
			fail("approved orders take no cancel");
		} catch (com.melvitix.pe.validation.ValidationRuntimeException e) {
			assertTrue(String.valueOf(e), String.valueOf(e).indexOf("sm.unacceptable_event_type") >= 0);
			assertEquals("approved", storedState("O1").getState());
		}
		core.execute(order("orderEvent", "O2", "submit"));
		core.execute(order("orderEvent", "O2", "cancel"));
		assertNull(sql.queryMap("SELECT * FROM PE_AUTOMATA_STATE WHERE STATE_KEY = ?", new Object[] { "O2" }));
		try {
			core.execute(order("orderEvent", "O3", "ship"));
			fail();
		} catch (PeException e) {
			assertTrue(e.getMessage(), String.valueOf(e.getMessage()).indexOf("not_allowed_event") >= 0
					|| String.valueOf(e.getMessageKey()).indexOf("not_allowed_event") >= 0);
		}
	}

	static ScheduleContext order(String trs, String orderNo, String event) {
		Map data = new HashMap();
		data.put("orderNo", orderNo);
		data.put("_EventId", event);
		data.put("amount", "99.90");
		return new ScheduleContext(trs, data);
	}

	static State storedState(String orderNo) throws Exception {
		Map row = sql.queryMap("SELECT STATE_DATA FROM PE_AUTOMATA_STATE WHERE STATE_KEY = ?", new Object[] { orderNo });
		return (State) ExternUtil.deExtern((byte[]) row.get("STATE_DATA"));
	}

	@Test
	public void queryLoaderAndRunner() throws Exception {
		Map queries = QueryLoader.instance().load("/config/service/queries.properties");
		QueryRunner runner = new QueryRunner((DataSource) context.getBean("dataSource"));
		Object[] row = (Object[]) runner.query((String) queries.get("accountBalance"), "6001", new ArrayHandler());
		assertEquals(new java.math.BigDecimal("1000.00"), row[0]);
		try {
			QueryLoader.instance().load("/config/service/none.properties");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("/config/service/none.properties not found.", e.getMessage());
		}
	}
}
