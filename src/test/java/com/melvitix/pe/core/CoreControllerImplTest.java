package com.melvitix.pe.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.pe.accesscontrol.ResourceList;
import com.melvitix.pe.trsflow.TrsFlowManager;
import com.melvitix.pe.validation.MultiValidationRuntimeException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.MDC;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The engine's jobs through coreController as config/core/*.xml wires it, called the way the
 * channels call it: a context per request, a session across requests.
 */
public class CoreControllerImplTest {

	private static ClassPathXmlApplicationContext app;
	private static CoreController core;
	private static TrsFlowManager flows;
	private static JdbcTemplate db;

	private Map session = new HashMap();

	@BeforeClass
	public static void start() {
		app = new ClassPathXmlApplicationContext(new String[] { "config/core/core.xml",
				"config/core/transactions.xml" });
		core = (CoreController) app.getBean("coreController");
		flows = (TrsFlowManager) app.getBean("trsFlowManager");
		db = new JdbcTemplate((javax.sql.DataSource) app.getBean("dataSource"));
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	private SessionTestContext context(String trs, String[] data) {
		Map map = new HashMap();
		for (int i = 0; i < data.length; i += 2) {
			map.put(data[i], data[i + 1]);
		}
		return new SessionTestContext(trs, map, session, flows);
	}

	private Context run(String trs, String... data) throws PeException {
		Context c = context(trs, data);
		core.execute(c);
		return c;
	}

	/** The message key the channel would show (the first one of a greedy validation). */
	private String error(String trs, String... data) {
		try {
			run(trs, data);
		} catch (Exception e) {
			if (e instanceof MultiValidationRuntimeException) {
				e = (Exception) ((MultiValidationRuntimeException) e).getExceptionList().get(0);
			}
			return ((Messageable) e).getMessageKey();
		}
		fail(trs + " should fail");
		return null;
	}

	private BigDecimal balance(String acno) {
		return (BigDecimal) db.queryForObject("SELECT BALANCE FROM PE_ACCOUNT WHERE ACNO = ?",
				BigDecimal.class, acno);
	}

	@Test
	public void runsChainTemplateAndActionWithValidatedInput() throws Exception {
		Context c = run("calc", "name", " Ann ", "a", "7", "b", "5");
		assertEquals(Integer.valueOf(12), c.getData("result"));
		assertEquals("Ann: 7 + 5 = 12", c.getData("message"));
		assertEquals(0, c.getState());
		assertEquals(Integer.valueOf(35), run("calc", "name", "x", "a", "7", "b", "5", "op", "*").getData("result"));
		c = run("calc", "name", "x", "a", "5", "b", "7", "op", "-");
		assertEquals(Integer.valueOf(-2), c.getData("result"));
		assertEquals(1, c.getState());
		run("ping");
		assertEquals("pe.core.transaction_not_found", error("nope"));
	}

	@Test
	public void badInputGivesTheValidationMessages() {
		assertEquals("validation.required", error("calc", "a", "1", "b", "2"));
		assertEquals("validation.length", error("calc", "name", "abcdefghijklmnopqrstuvwxyz", "a", "1", "b", "2"));
		assertEquals("validation.type", error("calc", "name", "x", "a", "one", "b", "2"));
		assertEquals("validation.range", error("calc", "name", "x", "a", "100001", "b", "2"));
		assertEquals("validation.pattern", error("calc", "name", "x", "a", "1", "b", "2", "op", "/"));
	}

	@Test
	public void loginChecksPasswordDelaysRetriesAndLogoutEndsTheUser() throws Exception {
		assertEquals("validation.required", error("login", "UserId", " ", "password", "x"));
		assertEquals("validation.login_failed", error("login", "UserId", "bob", "password", "wrong"));
		// a second try right after a failure is too fast, even with the right password
		assertEquals("validation.resource_access_retry_too_fast",
				error("login", "UserId", "bob", "password", "bob123"));
		assertEquals("validation.login_failed", error("login", "UserId", "nobody", "password", "x"));

		Context c = run("login", "UserId", "alice", "password", "alice123");
		assertEquals("Alice", c.getData("userName"));
		User alice = c.getUser();
		assertEquals("C001", alice.getCifNo());
		ResourceList online = (ResourceList) app.getBean("onlineUserRegistry");
		assertNotNull(online.get("alice"));
		assertEquals("pe.core.lc.exist_old_user", error("login", "UserId", "bob", "password", "bob123"));
		// logging in again ends the old user first
		User again = run("login", "UserId", "alice", "password", "alice123").getUser();
		assertTrue(alice.isLogout());
		assertFalse(again.isLogout());

		run("logout");
		assertTrue(again.isLogout());
		assertNull(online.get("alice"));
	}

	@Test
	public void pageLoaderNeedsTheRoleAndIssuesAToken() throws Exception {
		assertEquals("role.invalid_user", error("accountList"));
		run("login", "UserId", "alice", "password", "alice123");
		Context c = run("accountList");
		List rows = (List) c.getData("List");
		assertEquals(2, rows.size());
		assertEquals("6001", ((Map) rows.get(0)).get("ACNO"));
		assertNotNull(c.getData("_tokenName"));
	}

	@Test
	public void transferCommitsOrRollsBackAndTakesEachTokenOnce() throws Exception {
		run("login", "UserId", "alice", "password", "alice123");
		BigDecimal from = balance("6001"), to = balance("6003");
		String token = run("accountList").getString("_tokenName");
		Context c = run("transfer", "_tokenName", token, "fromAcno", "6001", "toAcno", "6003", "amount", "100");
		assertEquals(from.subtract(new BigDecimal("100")), balance("6001"));
		assertEquals(to.add(new BigDecimal("100")), balance("6003"));
		assertEquals(balance("6001"), ((Map) ((List) c.getData("List")).get(0)).get("BALANCE"));
		assertEquals("validation.resubmit_answered_trs",
				error("transfer", "_tokenName", token, "fromAcno", "6001", "toAcno", "6003", "amount", "100"));
		assertEquals("validation.invalid_token", error("transfer", "_tokenName", "forged", "fromAcno",
				"6001", "toAcno", "6003", "amount", "100"));

		// 6002 holds 50: the credit to 6003 is undone when the debit breaks the CHECK
		token = run("accountList").getString("_tokenName");
		error("transfer", "_tokenName", token, "fromAcno", "6002", "toAcno", "6003", "amount", "80");
		assertEquals(to.add(new BigDecimal("100")), balance("6003"));
		assertEquals(new BigDecimal("50.00"), balance("6002"));

		token = run("accountList").getString("_tokenName");
		assertEquals("validation.range", error("transfer", "_tokenName", token, "fromAcno", "6001",
				"toAcno", "6003", "amount", "-5"));
	}

	@Test
	public void transactionFlowCarriesFieldsAcrossRequests() throws Exception {
		String flowId = run("orderStart").getTrsFlowContext().getTrsFlowId();
		SessionTestContext c = context("orderInput", new String[] { "item", "pen", "quantity", "x" });
		c.setTrsFlowContext(flows.getTrsFlowContext(flowId));
		try {
			core.execute(c);
			fail();
		} catch (PeException e) {
			assertEquals("sample.invalid_order", e.getMessageKey());
		}
		c = context("orderInput", new String[] { "item", "pen", "quantity", "3" });
		c.setTrsFlowContext(flows.getTrsFlowContext(flowId));
		core.execute(c);

		c = context("orderConfirm", new String[0]);
		c.setTrsFlowContext(flows.getTrsFlowContext(flowId));
		core.execute(c);
		assertEquals("pen", c.getData("item"));
		assertEquals("3", c.getData("quantity"));
		assertNull(flows.getTrsFlowContext(flowId));

		flowId = run("orderStart").getTrsFlowContext().getTrsFlowId();
		flows.getTrsFlowContext(flowId).setData("item", "cup");
		c = context("orderCancel", new String[0]);
		c.setTrsFlowContext(flows.getTrsFlowContext(flowId));
		core.execute(c);
		assertNull(flows.getTrsFlowContext(flowId));
	}

	@Test
	public void loggingInterceptorPutsTheIdsIntoTheMdc() throws Exception {
		run("login", "UserId", "alice", "password", "alice123");
		assertNull(MDC.get("transName"));
		// a failed transaction leaves the ids for the channel's error log; the channel clears them
		error("calc", "UserId", "alice");
		assertEquals("calc", MDC.get("transName"));
		assertEquals("alice", MDC.get("userId"));
		assertEquals("alice", MDC.get("UserId"));
		assertNotNull(MDC.get("sessionId"));
		assertTrue(MDC.get("transId").matches(".+#\\d+#\\d+"));
		LoggingInterceptor.cleanUp();
		assertNull(MDC.get("transName"));
	}
}
