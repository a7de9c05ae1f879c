package com.melvitix.pe.channel.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvitix.pe.accesscontrol.ResourceList;
import com.melvitix.pe.channel.http.servlet.XmlView;
import com.melvitix.pe.transform.TransformerFactoryInterface;
import com.melvitix.pe.transform.stream.field.StringTransformer;
import com.melvitix.pe.util.config.xml.XmlElementFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The web application (src/main/webapp, its web.xml and Spring XML) in an embedded Jetty on
 * 127.0.0.1, driven over HTTP as a browser or curl would.
 */
public class WebApplicationTest {

	private static Server server;
	public static WebAppContext webapp;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		// The XML, stream and raw-stream jobs go through the transform package's transformers, which lie behind the
		// licence checks of XmlElementFactory (night block) and StringTransformer (night zeros): the
		// test begins behind them and sets their static state here, from test code only.
		XmlElementFactory.loadResult = true;
		for (String name : new String[] { "licenseChecked", "licenseValid" }) {
			Field field = StringTransformer.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, Boolean.TRUE);
		}
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		Configuration.ClassList.setServerDefault(server).addBefore(
				"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		File dir = new File(System.getProperty("basedir", "."), "src/main/webapp");
		if (!dir.isDirectory()) // run outside Maven with src/main/webapp on the classpath
			dir = new File(WebApplicationTest.class.getResource("/WEB-INF/web.xml").toURI()).getParentFile().getParentFile();
		webapp = new WebAppContext(dir.getAbsolutePath(), "/");
		webapp.setParentLoaderPriority(true);
		// the JSTL jar as a container jar, so that Jetty finds its tag libraries
		URL jstl = org.apache.taglibs.standard.tag.rt.core.ForEachTag.class.getProtectionDomain().getCodeSource().getLocation();
		webapp.setClassLoader(new WebAppClassLoader(new URLClassLoader(new URL[] { jstl },
				WebApplicationTest.class.getClassLoader()), webapp));
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/standard-[^/]*\\.jar$");
		server.setHandler(webapp);
		server.start();
		assertTrue("web application started", webapp.isAvailable());
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** A browser: keeps the session cookie (also used by the web tests of other areas). */
	public static class Client {
		public String cookie;
		public int status;
		public String location;
		public String contentType;
		public String disposition;
		public byte[] body;

		public String get(String path) throws Exception {
			return send(path, null, null, null, null);
		}

		public String post(String path, String form) throws Exception {
			return send(path, form.getBytes("UTF-8"), "application/x-www-form-urlencoded", null, null);
		}

		public String send(String path, byte[] data, String type, String header, String headerValue) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			c.setInstanceFollowRedirects(false);
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			if (header != null)
				c.setRequestProperty(header, headerValue);
			if (data != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", type);
				OutputStream out = c.getOutputStream();
				out.write(data);
				out.close();
			}
			status = c.getResponseCode();
			String setCookie = c.getHeaderField("Set-Cookie");
			if (setCookie != null)
				cookie = setCookie.split(";")[0];
			location = c.getHeaderField("Location");
			contentType = c.getContentType();
			disposition = c.getHeaderField("Content-Disposition");
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			body = bytes.toByteArray();
			return new String(body, "UTF-8");
		}
	}

	public static ApplicationContext mainContext() {
		return (ApplicationContext) webapp.getServletContext().getAttribute(
				"com.melvitix.pe.channel.http.servlet.MainServlet.CONTEXT.main");
	}

	@Test
	public void formReachesTransactionAndResultPageRendersByStateAndLocale() throws Exception {
		Client browser = new Client();
		String page = browser.post("calc.do", "name=bob&a=12&b=30&op=*");
		assertTrue(page, page.contains("bob: 12 * 30 = 360") && page.contains("<h1>Result</h1>"));
		// state 1 (a negative result) picks the view success1
		page = browser.post("calc.do", "name=bob&a=1&b=5&op=-");
		assertTrue(page, page.contains("The result is below zero") && page.contains("-4"));
		// the locale set by _locale stays in the session and chooses the page's language
		page = browser.post("calc.do?_locale=zh_CN", "name=" + URLEncoder.encode("张三", "UTF-8") + "&a=1&b=2");
		assertTrue(page, page.contains("<h1>计算结果</h1>") && page.contains("张三: 1 + 2 = 3"));
		page = browser.get("calcInput.do");
		assertTrue(page, page.contains("计算器"));
	}

	@Test
	public void validationErrorReturnsToInputViewAndOtherFailuresShowErrorView() throws Exception {
		Client browser = new Client();
		String page = browser.post("calc.do", "name=bob&a=x12&b=30&_viewReferer=calc/input");
		assertTrue(page, page.contains("a is not a valid int.") && page.contains("value=\"x12\"")
				&& page.contains("value=\"bob\""));
		page = browser.post("nosuch.do", "name=bob");
		assertTrue(page, page.contains("<h1>Error</h1>") && page.contains("Unknown transaction nosuch."));
	}

	@Test
	public void viewTypes() throws Exception {
		Client browser = new Client();
		browser.post("calcRedirect.do", "name=bob&a=1&b=2");
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.endsWith("/calcInput.do"));
		// a bad input is no redirect but the error view
		String page = browser.post("calcRedirect.do", "name=bob&a=1");
		assertTrue(page, browser.location == null && page.contains("b is required."));

		page = browser.get("ajax.do");
		assertTrue(page, browser.contentType.startsWith("application/x-javascript") && page.contains("PE-AJAX"));

		page = browser.send("echo.do?fileName=hello.bin", "raw bytes".getBytes("UTF-8"), "application/stream", null, null);
		assertEquals("attachment; filename=hello.bin", browser.disposition);
		assertEquals("raw bytes", page);

		browser.post("calcXls.do", "name=bob&a=2&b=3");
		assertTrue(browser.disposition, browser.disposition.startsWith("attachment; filename=") && browser.disposition.endsWith(".xls"));
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(browser.body)).getSheetAt(0);
		boolean found = false;
		for (int r = 0; r <= sheet.getLastRowNum(); r++)
			found |= "message".equals(sheet.getRow(r).getCell(0).getStringCellValue())
					&& "bob: 2 + 3 = 5".equals(sheet.getRow(r).getCell(1).getStringCellValue());
		assertTrue(found);
	}

	@Test
	public void xmlJsonAndRawStreamRequestsThroughTheirResolvers() throws Exception {
		Client client = new Client();
		String xml = "<request><head><trsId>calc</trsId></head><body><name>bob</name><a>12</a><b>30</b><op>*</op></body></request>";
		String answer = client.send("calcXml.do", xml.getBytes("UTF-8"), "text/xml", null, null);
		assertTrue(answer, client.contentType.startsWith("application/xml")
				&& answer.contains("<result>360</result><message>bob: 12 * 30 = 360</message>"));
		answer = client.send("calcXml.do", xml.replace("12", "x").getBytes("UTF-8"), "text/xml", null, null);
		assertTrue(answer, answer.contains("a is not a valid int."));

		// JSON request, and (calcJson has no http channel) JsonMainController's JSON answer
		answer = client.send("calcJson.do", "{\"name\":\"bob\",\"a\":4,\"b\":5,\"op\":\"*\"}".getBytes("UTF-8"), "application/json", null, null);
		assertEquals("{\"result\":20,\"message\":\"bob: 4 * 5 = 20\"}", answer);
		assertTrue(client.contentType, client.contentType.startsWith("application/json"));
		answer = client.send("calcJson.do", "{\"name\":\"bob\",\"b\":5}".getBytes("UTF-8"), "application/json", null, null);
		assertTrue(answer, answer.contains("a is required."));

		// TransformStreamView: result (12 bytes) and message (3-digit length) of resp/calc
		answer = client.post("calcStream.do", "name=bob&a=12&b=30");
		assertEquals("          42017bob: 12 + 30 = 42", answer);

		// a raw body in the stream channel's layout: length, transaction id, then calc's fields
		answer = client.send("stream/calc", "000018calc            03bob000012000030+".getBytes("US-ASCII"), "application/octet-stream", null, null);
		assertTrue(answer, answer.contains("bob: 12 + 30 = 42"));
		answer = client.send("stream/calc", "000018calc            03bob0000x2000030+".getBytes("US-ASCII"), "application/octet-stream", null, null);
		assertTrue(answer, answer.contains("<h1>Error</h1>"));
	}

	@Test
	public void xmlViewWithoutItsTransformerAnswersAnErrorStatus() throws Exception {
		XmlView view = new XmlView();
		view.setTransformerFactory((TransformerFactoryInterface) mainContext().getBean("transformxFactory"));
		view.setDefaultOutputPackage("noSuchPacket");
		final int[] status = new int[1];
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("sendError"))
							status[0] = ((Integer) args[0]).intValue();
						return method.getName().equals("isCommitted") ? Boolean.FALSE : null;
					}
				});
		view.render(null, new HashMap<String, Object>(), Locale.ENGLISH, null, response);
		assertEquals(500, status[0]);
	}

	@Test
	public void securityAndEncodingAndRemoteAddrFilters() throws Exception {
		Client browser = new Client();
		String page = browser.post("calc.do", "name=bob&a=2&b=5&_dynamicViewReferer=x");
		assertTrue(page, page.contains("forbidden: _dynamicViewReferer"));
		page = browser.post("calc.do", "name=" + URLEncoder.encode("<b>", "UTF-8") + "&a=2&b=5");
		assertTrue(page, page.contains("param: name"));
		// each value of a repeated name is checked, and a value of several lines as a whole
		page = browser.post("calc.do", "name=bob&name=" + URLEncoder.encode("<b>", "UTF-8") + "&a=2&b=5");
		assertTrue(page, page.contains("param: name"));
		page = browser.post("calc.do", "name=" + URLEncoder.encode("bob\n<b>", "UTF-8") + "&a=2&b=5");
		assertTrue(page, page.contains("param: name"));
		page = browser.post("calc.do", "name=bob&a=2&b=5&_savedMap=forged");
		assertTrue(page, page.contains("innerdata: _savedMap"));

		byte[] gbk = ("name=" + URLEncoder.encode("张三", "GBK") + "&a=1&b=2").getBytes("US-ASCII");
		page = browser.send("calc.do", gbk, "application/x-www-form-urlencoded", "PE-ENCODING", "GBK");
		assertTrue(page, page.contains("张三: 1 + 2 = 3"));
		page = browser.send("calc.do", gbk, "application/x-www-form-urlencoded", null, null);
		assertFalse(page, page.contains("张三"));

		assertEquals("pong 127.0.0.1", browser.get("ping.do").trim());
		assertEquals("pong 10.1.2.3", browser.send("ping.do", null, null, "X-Forwarded-For", "10.1.2.3").trim());
	}

	@Test
	public void securityCoreControllerChecksInnerData() throws Exception {
		// an empty _savedMap passes SecurityFilter but not SecurityCoreController, as nothing was saved
		String page = new Client().post("calc.do", "name=bob&a=2&b=5&_savedMap=");
		assertTrue(page, page.contains("<h1>Error</h1>") && page.contains("InnerDatasSecureCheckError"));
		page = new Client().post("calc.do", "name=bob&a=2&b=5&_dataMap=");
		assertTrue(page, page.contains("<h1>Error</h1>"));
	}

	@Test
	public void loginAndLogout() throws Exception {
		Client browser = new Client();
		String page = browser.post("login.do", "UserId=nobody&password=x&_viewReferer=login");
		assertTrue(page, page.contains("Wrong user id or password."));
		page = browser.post("login.do", "UserId=alice&password=alice123&_viewReferer=login");
		assertTrue(page, page.contains("Welcome <span id=\"user\">Alice</span>"));
		page = browser.get("accountList.do");
		assertTrue(page, page.contains("Alice current"));
		page = browser.get("logout.do");
		assertTrue(page, page.contains("<h1>Log in</h1>"));
		page = browser.get("accountList.do");
		assertTrue(page, page.contains("Please log in"));
	}

	@Test
	public void sessionListenerRemovesTheUserWhenTheSessionEnds() throws Exception {
		ResourceList registry = (ResourceList) mainContext().getBean("successUserRegistry");
		Client browser = new Client();
		String page = browser.post("login.do", "UserId=bob&password=bob123&_viewReferer=login");
		assertTrue(page, page.contains("Bob"));
		assertNotNull(registry.get("bob"));
		Client other = new Client();
		other.get("calcInput.do");
		end(other); // a session without a user leaves the registry alone
		assertNotNull(registry.get("bob"));
		end(browser);
		assertNull(registry.get("bob"));
	}

	/** Ends the client's session as a session timeout does. */
	private static void end(Client client) {
		SessionHandler sessions = webapp.getSessionHandler();
		sessions.getSession(sessions.getSessionIdManager().getId(client.cookie.substring(client.cookie.indexOf('=') + 1))).invalidate();
	}

	@Test
	public void transactionFlowOverSeveralRequests() throws Exception {
		Client browser = new Client();
		String page = browser.get("orderStart.do");
		String flow = "_CSIITrsFlowId=" + page.replaceAll("(?s).*name=\"_CSIITrsFlowId\" value=\"([^\"]+)\".*", "$1");
		page = browser.post("orderInput.do", flow + "&item=pen&quantity=0&_viewReferer=order/input");
		assertTrue(page, page.contains("Enter an item and a whole quantity."));
		page = browser.post("orderInput.do", flow + "&item=pen&quantity=3&_viewReferer=order/input");
		assertTrue(page, page.contains("pen × 3"));
		page = browser.post("orderConfirm.do", flow);
		assertTrue(page, page.contains("<p id=\"order\">pen × 3</p>"));
		page = browser.post("orderConfirm.do", flow);
		assertTrue(page, page.contains("has expired"));
	}

	@Test
	public void olderSpringMvcFront() throws Exception {
		Client browser = new Client();
		String page = browser.post("mvc/calc.do", "name=bob&a=2&b=5");
		assertTrue(page, page.contains("bob: 2 + 5 = 7"));
		page = browser.post("mvc/simple/calc.do", "name=bob&a=2&b=6");
		assertTrue(page, page.contains("bob: 2 + 6 = 8"));
		page = browser.post("mvc/calc.do", "name=bob&a=x&b=5&_viewReferer=calc/input");
		assertTrue(page, page.contains("a is not a valid int.") && page.contains("value=\"x\""));
		page = browser.post("mvc/simple/nosuch.do", "name=bob");
		assertTrue(page, page.contains("Unknown transaction nosuch."));
		page = browser.post("mvc/calcText.do", "name=bob&a=2&b=5");
		assertEquals("bob: 2 + 5 = 7", page);
		page = browser.send("mvc/echo.do?fileName=e.txt", "mvc raw".getBytes("UTF-8"), "application/stream", null, null);
		assertEquals("attachment; filename=e.txt", browser.disposition);
		assertEquals("mvc raw", page);
	}
}
