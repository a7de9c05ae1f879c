package com.melvitix.pe.channel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvitix.pe.transform.stream.extern.ExternUtil;

import java.net.URLEncoder;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JSP tags (WEB-INF/tld) in the example pages of the web application (WEB-INF/jsp/tags,
 * WEB-INF/tags-servlet.xml), served by WebApplicationTest's embedded Jetty on 127.0.0.1 and
 * checked in the HTML. The saved-data tags encode through ExternUtil, whose codecs
 * util.config.xml.XmlElementFactory builds: WebApplicationTest.start begins behind its licence checks.
 */
public class TagLibraryTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApplicationTest.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApplicationTest.stop();
	}

	/** A browser that keeps its session cookie and can log in. */
	static class Browser extends WebApplicationTest.Client {
		Browser login(String user, String password) throws Exception {
			assertTrue(post("login.do", "UserId=" + user + "&password=" + password + "&_viewReferer=login").contains("Welcome"));
			return this;
		}
	}

	/** The value of the hidden field with that name. */
	private static String field(String page, String name) {
		String value = page.replaceAll("(?s).*name=\"" + name + "\" value=\"([^\"]*)\".*", "$1");
		assertFalse(page, value.equals(page));
		return value;
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	@Test
	public void formControls() throws Exception {
		String page = new Browser().get("tagForm.do?acno=6002&name=Bob&amount=123456");
		assertTrue(page, page.contains("<h1>Form tags</h1>"));
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"_viewReferer\" value=\"tags/form\">"));
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"_PageId\" value=\"1\" />"));
		assertTrue(page, page.contains("<input name=\"acno\" type=\"hidden\" value=\"6002\" ><input name=\"name\" type=\"hidden\" value=\"Bob\" >\n"));
		assertTrue(page, page.contains("<OPTION value=\"6001\" >6001/Alice current</OPTION> <OPTION value=\"6002\" selected>6002/Alice savings</OPTION>"));
		// optionEx: the accounts of balance 100 or more, from the ListResolverPool bean
		assertTrue(page, page.contains("<select name=\"rich\" id=\"optionEx\"> <OPTION value=\"6001\" >Alice current</OPTION> <OPTION value=\"6003\" >Bob current</OPTION></select>"));
		assertTrue(page, page.contains("<input type=\"checkbox\" name=\"acno\" value=\"6002\"  checked>Alice savings<br>"));
		assertTrue(page, page.contains("<input type=\"radio\" name=\"acno\" value=\"6001\"  >Alice current<br>"));
		assertTrue(page, page.contains("<input type=\"checkbox\" name=\"c\" value=\"6001\" />"));
		assertTrue(page, page.contains("<option id=\"selected\" value=\"6002\" selected>"));
		assertTrue(page, page.contains("<span id=\"output\">123,456</span>"));
		assertTrue(page, page.contains("<span id=\"anchor\"><a href=\"tagForm.do?ACNO=6002\">Alice savings</a></span>"));
		assertTrue(page, page.contains("<span id=\"msgEx\">Hello, Bob!</span>"));
		assertTrue(page, page.contains("<span id=\"msgExKey\">low balance</span>"));
		assertTrue(page, page.contains("<span id=\"size\">3</span>"));
		assertTrue(page, page.matches("(?s).*<span id=\"timestamp\">\\d{13}</span>.*"));
		assertTrue(page, page.contains("<span id=\"fu\">123506.00 30.00 999999999 0</span>"));
	}

	@Test
	public void conditionsAndLoopsFollowTheRulesAndTheUsersRole() throws Exception {
		String page = new Browser().login("alice", "alice123").get("tagRules.do?limit=100");
		// the menu item of role auditor is left out; the item without a role is shown
		assertTrue(page, page.contains("<ul id=\"menu\"><li><a href=\"accountList.do\">accounts</a></li><li><a href=\"calcInput.do\">calc</a></li></ul>"));
		assertTrue(page, page.contains("<p id=\"customer\">customer menu</p>"));
		assertTrue(page, page.contains("<ul id=\"rich\"><li>6001</li><li>6003</li></ul>"));
		assertTrue(page, page.contains("<ul id=\"over\"><li>6001</li><li>6003</li></ul>"));
		assertTrue(page, page.contains("<p id=\"instanceof\">") && !page.contains("instanceofNot"));
		assertTrue(page, page.contains("<p id=\"dynamicVariable\">3 accounts, first 6001</p>"));
		assertTrue(page, page.contains("<p id=\"contains\">") && !page.contains("containsNot"));
		// the auditor's page: its own item and the one without a role
		page = new Browser().login("carol", "carol123").get("audit.do?limit=100");
		assertTrue(page, page.contains("<ul id=\"menu\"><li><a href=\"audit.do\">audit</a></li><li><a href=\"calcInput.do\">calc</a></li></ul>"));
		assertFalse(page, page.contains("customer menu"));
		page = new Browser().get("tagRules.do?limit=100");
		assertTrue("no menu without a user", page.contains("Please log in (tagRules)."));
	}

	@Test
	public void pagingOverThePageBean() throws Exception {
		Browser browser = new Browser();
		String page = browser.get("tagPaging.do");
		assertTrue(page, page.contains("<ul id=\"rows\"><li>6001</li><li>6002</li></ul>"));
		assertTrue(page, page.contains("<p id=\"indexPage\">&nbsp;<input type=\"submit\" id=\"NextPage\" name=\"NextPage\" class=\"button\" value=\"NextPage\" onclick=\"JavaScript: document.forms[0].currentIndex.value='2' \" />"));
		assertTrue(page, page.contains("<p id=\"indexPageNo\">1</p>"));
		assertTrue(page, page.contains("<p id=\"pageBean\">1/2 (3)</p>"));
		assertTrue(page, page.contains("<input type='button' id='TopPage' name='TopPage' value='first'  disabled />"));
		assertTrue(page, page.contains("<input type='button' id='NextPage' name='NextPage' value='next'  onClick=\"pe_changePage(this,2)\" />"));
		// the PageBean's own script, on its own form (the second)
		assertTrue(page, page.contains("function  pe_changePage(clickObj, i) {document.forms[1].currentIndex.value = i;document.forms[1].submit(); }"));
		// key paging: the rows after the posted key, the next key being the last account shown
		page = browser.get("tagPaging.do?paging=key");
		assertTrue(page, page.contains("document.forms[0].lastAcno.value='6002'"));
		page = browser.post("tagPaging.do", "paging=key&currentPageNo=1&dummyKeyQueue=6002,&lastAcno=6002&NextPage=NextPage");
		assertTrue(page, page.contains("<ul id=\"rows\"><li>6003</li></ul>"));
		assertTrue(page, page.contains("<p id=\"dummyKeyPageNo\">2</p>"));
		page = browser.get("tagPaging.do?paging=keyBean");
		assertTrue(page, page.contains("<p id=\"dummyKeyBean\"><input type='button' id='PrevPage' name='PrevPage' value='prev'  disabled />"
				+ "<input type='button' id='NextPage' name='NextPage' value='next'  onClick=\"pe_nextDummyKeyPage('6002');\" /> 1</p>"));
		page = browser.post("tagPaging.do", "paging=keyBean&currentPageNo=1&dummyKeyQueue=6002,&lastAcno=6002&_PageDirection=D");
		assertTrue(page, page.contains("<ul id=\"rows\"><li>6003</li></ul>"));
		assertTrue(page, page.contains("<p id=\"dummyKeyBean\"><input type='button' id='PrevPage' name='PrevPage' value='prev'  onClick=\"pe_prevDummyKeyPage(''); \" />"));
		page = browser.post("tagPaging.do", "currentIndex=2&pageSize=2&recordNumber=3");
		assertTrue(page, page.contains("<ul id=\"rows\"><li>6003</li></ul>"));
		assertTrue(page, page.contains("<p id=\"indexPage\"><input type=\"submit\" id=\"PrevPage\""));
		assertTrue(page, page.contains("<p id=\"indexPageNo\">2</p>"));
		assertTrue(page, page.contains("<p id=\"pageBean\">2/2 (3)</p>"));
		assertTrue(page, page.contains("<input type='button' id='NextPage' name='NextPage' value='next'  disabled />"));
		// without script (a WAP client) the links stay on the page, the offset in their query
		page = browser.send("tagPaging.do?currentIndex=2", null, null, "x-wap-profile", "http://127.0.0.1/uaprof.xml");
		assertTrue(page, page.contains("<p id=\"pageLinks\"><a href=\"?currentIndex=0&recordNumber=3\"  onClick=\"pe_changePage(this,0)\" >first</a>"
				+ " <a href=\"?currentIndex=0&recordNumber=3\"   >prev</a> <a href=\"?currentIndex=2&recordNumber=3\"  disabled=\"disabled\" >next</a>"
				+ " <a href=\"?currentIndex=2&recordNumber=3\"  disabled=\"disabled\" >last</a></p>"));
	}

	@Test
	public void signingDownloadAndErrors() throws Exception {
		String page = new Browser().get("tagSign.do?fromAcno=6001&toAcno=6003&amount=12.5");
		assertTrue(page, page.contains("<p id=\"data2Sign\">fromAcno=6001~|~toAcno=6003~|~amount=12.5~|~</p>"));
		// the fields of the transfer transaction
		assertTrue(page, page.contains("<p id=\"data2SignTrs\">fromAcno=6001~|~toAcno=6003~|~amount=12.5~|~</p>"));
		String time = page.replaceAll("(?s).*<p id=\"timestamp\">(\\d+)</p>.*", "$1");
		assertTrue(page, page.contains("<SignData><TradeType name=\"transfer\">transfer</TradeType><Timestamp>" + time
				+ "</Timestamp><Fields><fromAcno>6001</fromAcno><toAcno>6003</toAcno><amount>12.5</amount></Fields></SignData>"));
		assertTrue(page, page.contains("<object id=\"iesign\" name=\"iesign\" classid=\"clsid:"));
		assertTrue(page, page.contains("iesign.CN=\"invalid\";"));
		assertTrue(page, page.contains("document.forms[0].action=\"accountReport.do?_Download=\"+reportType+\"&_MultiReports=\"+multiReports"));
		assertTrue(page, page.matches("(?s).*<a href=\"#\" onclick=\"__download_report_\\d+\\('pdf',false,false,false\\);\" >PDF</a>.*"));
		assertFalse(page, page.contains("<style"));
		// wcss: a WAP client gets the style of WapExtendedContextResolver's pool
		page = new Browser().send("tagSign.do", null, null, "x-wap-profile", "http://127.0.0.1/uaprof.xml");
		assertTrue(page, page.contains("<head><title>Signing tags</title><style type=\"text/css\">\r\nbody { font-size: small; }\r\n</style></head>"));

		// a greedy validation returns to the input page with every failure in the error list
		page = new Browser().post("tagErrors.do", "amount=x&_viewReferer=tags/errors");
		assertTrue(page, page.contains("var errors = [{\"_exceptionMessageCode\":\"validation.required\",\"_exceptionFieldName\":\"fromAcno\","
				+ "\"_exceptionMessage\":\"fromAcno is required.\"},{\"_exceptionMessageCode\":\"validation.type\",\"_exceptionFieldName\":\"amount\","
				+ "\"_exceptionMessage\":\"amount is not a valid decimal.\"}];"));
		// no failure, an empty list
		page = new Browser().post("tagErrors.do", "fromAcno=6001&amount=12.5&_viewReferer=tags/errors");
		assertTrue(page, page.contains("var errors = [];"));
	}

	@Test
	public void populateConstAndLoad() throws Exception {
		String page = new Browser().get("tagExt.do");
		assertTrue(page, page.contains("<p id=\"count\">3</p>"));
		assertTrue(page, page.contains("<input value=\"Alice current\" type=\"text\" name=\"NAME\"/><input type=\"hidden\" name=\"ACNO\" value=\"6001\"/>"));
		assertTrue(page, page.contains("<select name=\"currency\" id=\"currencies\"><option>-</option><option value=\"CNY\">Yuan</option><option selected=\"selected\" value=\"USD\">Dollar</option></select>"));
		assertTrue(page, page.contains("<tr><td><input value=\"6003\" type=\"text\" name=\"ACNO\"/></td><td><textarea name=\"NAME\">Bob current</textarea></td></tr>"));
		// a source list without a using key: each row is filled from its source item
		assertTrue(page, page.contains("<li><input value=\"6001\" type=\"checkbox\" name=\"#\"/><input value=\"Alice current\" type=\"text\" name=\"NAME\"/></li>"));
	}

	@Test
	public void savedDataRoundTrip() throws Exception {
		Browser browser = new Browser();
		String page = browser.get("tagSaved.do?fromAcno=6001&toAcno=6003&amount=12.5");
		assertTrue(page, page.contains("<p id=\"pop\">6003</p>"));
		String saved = field(page, "_savedMap");
		Map map = (Map) ExternUtil.parse(saved);
		assertEquals("6001", map.get("fromAcno"));
		assertEquals("6003", map.get("toAcno"));
		assertEquals("12.5", ((Map) ExternUtil.parse(field(page, "_savedItems"))).get("amount"));
		String key = field(page, "_dataMapKey");

		String data = field(page, "_dataMap");
		assertEquals("12.5", ((Map) ExternUtil.parse(data)).get("amount"));

		// the saved map and data come back as written; the map is carried to the next page
		page = browser.post("tagSavedBack.do", "_savedMap=" + enc(saved) + "&_dataMap=" + enc(data));
		assertEquals(saved, field(page, "_savedMap"));
		assertTrue(page, page.contains("<a href=\"tagSaved.do?_RestoreFromQueue=true&_QueueName=PageRoot&_QueueLevel=0\">back</a>"));
		String mapping = "GoBack=tagSaved?(_RestoreFromQueue,true)?(_QueueName,PageRoot)?(_QueueLevel,0);";
		assertTrue(page, page.contains("name=\"_trsmapping\" type=\"hidden\" value=\"" + mapping + "\""));
		assertTrue(page, page.indexOf("name=\"_trsmapping\"") < page.indexOf("</form>")); // goBackButton submits its form
		// a changed one is refused
		page = browser.post("tagSavedBack.do", "_savedMap=" + enc(saved.substring(1)));
		assertTrue(page, page.contains("Invalid request"));

		// the hidden data is restored by its key, once
		page = browser.post("tagSavedBack.do", "_dataMapKey=" + enc(key));
		assertTrue(page, page.contains("<p id=\"restored\">6001 12.5</p>"));
		page = browser.post("tagSavedBack.do", "_dataMapKey=" + enc(key));
		assertTrue(page, page.contains("InnerDatasSecureCheckError"));

		// the way back: the fields kept in the page history come back as data, by the link's
		// parameters and by the button's _trsmapping
		page = browser.get("tagSaved.do?_RestoreFromQueue=true&_QueueName=PageRoot&_QueueLevel=0");
		assertTrue(page, page.contains("<p id=\"pop\">6003</p>"));
		assertEquals(saved, field(page, "_savedMap"));
		page = browser.post("tagSavedBack.do", "GoBack=back&_trsmapping=" + enc(mapping));
		assertTrue(page, page.contains("<p id=\"pop\">6003</p>"));
		assertEquals(saved, field(page, "_savedMap"));
	}

	@Test
	public void tokenIsCheckedOnSubmit() throws Exception {
		Browser browser = new Browser().login("bob", "bob123");
		String page = browser.get("accountList.do");
		assertTrue(page, page.contains("<OPTION value=\"6003\" >6003/Bob current</OPTION>"));
		String token = field(page, "_tokenName");
		String transfer = "fromAcno=6003&toAcno=6001&amount=1&_tokenName=" + token;
		page = browser.post("transfer.do", "fromAcno=6003&toAcno=6001&amount=1&_tokenName=x" + token);
		assertTrue(page, page.contains("The form has expired or was already sent"));
		page = browser.post("transfer.do", transfer);
		assertFalse(page, page.contains("class=\"error\""));
		page = browser.post("transfer.do", transfer);
		assertTrue(page, page.contains("This request was already sent."));
		// trsFlowId: the order pages' flow id, WebApplicationTest.transactionFlowOverSeveralRequests
	}
}
