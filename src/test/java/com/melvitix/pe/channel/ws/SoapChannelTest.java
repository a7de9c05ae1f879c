package com.melvitix.pe.channel.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitix.pe.service.comm.Transport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.FrameworkServlet;

/**
 * The SOAP channel of the web application (src/main/webapp, config/ws/*) in an embedded Jetty on
 * 127.0.0.1:28481: SOAP requests, published WSDLs, and the client gateways of the shipped
 * configuration calling the endpoint over HTTP.
 */
public class SoapChannelTest {

	private static final int PORT = 28481;
	private static final String BASE = "http://127.0.0.1:" + PORT + "/";
	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	private static Server server;
	private static WebAppContext webapp;

	private int status;
	private String contentType;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		System.setProperty("pe.ws.url", BASE + "ws");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(PORT);
		server.addConnector(connector);
		webapp = new WebAppContext(new File(System.getProperty("basedir", "."), "src/main/webapp").getAbsolutePath(), "/");
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		assertTrue("web application started", webapp.isAvailable());
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static ApplicationContext wsContext(String servlet) {
		return WebApplicationContextUtils.getWebApplicationContext(webapp.getServletContext(),
				FrameworkServlet.SERVLET_CONTEXT_PREFIX + servlet);
	}

	private String http(String path, String body, String type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		status = c.getResponseCode();
		contentType = c.getContentType();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return new String(bytes.toByteArray(), "UTF-8");
	}

	private String soap(String path, String envelopeNs, String header, String body) throws Exception {
		String type = SOAP12.equals(envelopeNs) ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8";
		return http(path, "<e:Envelope xmlns:e=\"" + envelopeNs + "\">" + (header == null ? "" : "<e:Header>" + header + "</e:Header>")
				+ "<e:Body>" + body + "</e:Body></e:Envelope>", type);
	}

	private static String calcRequest(String ns, String name, String a, String b, String op) {
		return "<c:CalcRequest xmlns:c=\"" + ns + "\"><c:name>" + name + "</c:name><c:a>" + a + "</c:a><c:b>" + b
				+ "</c:b>" + (op == null ? "" : "<c:op>" + op + "</c:op>") + "</c:CalcRequest>";
	}

	private static Map<String, Object> data(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	public void soap11And12RequestsReachTheTransactionAndAreAnsweredInTheirVersion() throws Exception {
		String reply = soap("ws/calc", SOAP11, "<c:requestId xmlns:c=\"http://example.org/pe/calc\">r-1</c:requestId>",
				calcRequest("http://example.org/pe/calc", "bob", "12", "30", "*"));
		assertEquals(reply, 200, status);
		assertTrue(reply, reply.contains(SOAP11) && reply.contains("<c:result>360</c:result>")
				&& reply.contains(">bob: 12 * 30 = 360</"));
		// the header the WSDL declares for the reply carries the request's value back
		assertTrue(reply, reply.matches(".*Header[^>]*><\\w+:requestId>r-1</.*"));

		reply = soap("ws/calc", SOAP12, null, calcRequest("http://example.org/pe/calc", "ann", "7", "5", null));
		assertTrue(reply, contentType.startsWith("application/soap+xml") && reply.contains(SOAP12)
				&& reply.contains(">ann: 7 + 5 = 12</"));

		reply = soap("ws/echo", SOAP12, null, "<x:EchoRequest xmlns:x=\"http://example.org/pe/echo\"><x:text>hello</x:text></x:EchoRequest>");
		assertTrue(reply, reply.contains("EchoResponse") && reply.contains(">hello</") && reply.contains(">ping</"));
		// lang, left out, is read with its default
		assertTrue(reply, reply.matches(".*<(\\w+:)?lang>en</.*"));
	}

	@Test
	public void failingTransactionAndUnknownOperationGiveServiceFaults() throws Exception {
		String reply = soap("ws/calc", SOAP11, null, calcRequest("http://example.org/pe/calc", "bob", "200000", "1", null));
		assertEquals(500, status);
		assertTrue(reply, reply.contains("<faultcode>") && reply.contains("<ServiceFault xmlns=\"http://example.org/pe/fault\">")
				&& reply.contains("<ErrorCode>validation.range</ErrorCode>")
				&& reply.contains("<ErrorDescription>a must be between 0 and 100,000.</ErrorDescription>"));

		reply = soap("ws/calc", SOAP11, null, "<c:NoSuchRequest xmlns:c=\"http://example.org/pe/calc\"/>");
		assertEquals(500, status);
		assertTrue(reply, reply.contains("<ErrorCode>SERVICE-ERR</ErrorCode>")
				&& reply.contains("service id is null for {http://example.org/pe/calc}NoSuchRequest"));
	}

	@Test
	public void eachServicePublishesItsWsdl() throws Exception {
		String wsdl = http("ws/calc.wsdl", null, null);
		assertTrue(wsdl, status == 200 && wsdl.contains("<wsdl:operation name=\"Calc\">")
				&& wsdl.contains("location=\"" + BASE + "ws/calc\""));
		wsdl = http("ws/echo.wsdl", null, null);
		assertTrue(wsdl, status == 200 && wsdl.contains("<wsdl:operation name=\"Echo\">")
				&& wsdl.contains("<soap12:address location=\"" + BASE + "ws/echo\"/>")
				&& wsdl.contains("name=\"EchoResponse\""));
	}

	@Test
	public void gatewaysReturnTheRemoteTransactionsData() throws Exception {
		ApplicationContext ws = wsContext("ws");
		Map<?, ?> reply = (Map<?, ?>) ((Transport) ws.getBean("calcGateway")).submit(
				data("transCode", "calc", "name", "bob", "a", "12", "b", "30", "op", "*", "requestId", "r-7"));
		assertEquals(360, ((Number) reply.get("result")).intValue());
		assertEquals("bob: 12 * 30 = 360", reply.get("message"));
		assertEquals("r-7", reply.get("requestId"));
		assertEquals("calc", reply.get("transCode"));

		reply = (Map<?, ?>) ((Transport) ws.getBean("echoGateway")).submit(data("transCode", "ping", "text", "over SOAP 1.2"));
		assertEquals("over SOAP 1.2", reply.get("text"));
	}

	@Test
	public void soapHeadersTravelBothWays() throws Exception {
		ApplicationContext ws = wsContext("ws");
		// WS-Addressing 1.0: the request's MessageID comes back as the reply's RelatesTo
		Map<?, ?> reply = (Map<?, ?>) ((Transport) ws.getBean("calcWsaGateway")).submit(
				data("transCode", "calc", "name", "bob", "a", "1", "b", "2", "_MessageId", "urn:uuid:42"));
		assertEquals(3, ((Number) reply.get("result")).intValue());
		assertEquals("urn:uuid:42", reply.get("_MessageId"));

		// a structured header through SDO, written by the client and answered by the server
		reply = (Map<?, ?>) ((Transport) ws.getBean("calcSdoGateway")).submit(data("transCode", "calc", "name", "bob",
				"a", "2", "b", "2", "caller", data("userId", "bob", "requestId", "r-9")));
		assertEquals(4, ((Number) reply.get("result")).intValue());
		assertEquals(data("userId", "bob", "requestId", "r-9"), reply.get("caller"));
	}

	@Test
	public void olderGenerationServesWsdlHeadersErrorDataAndOneWay() throws Exception {
		String wsdl = http("ws003/calcSdo.wsdl", null, null);
		assertTrue(wsdl, status == 200 && wsdl.contains("name=\"caller\"") && wsdl.contains("<wsdl:operation name=\"Calc\">"));
		wsdl = http("ws003/notice.wsdl", null, null);
		assertTrue(wsdl, status == 200 && wsdl.contains("<wsdl:operation name=\"Notice\">") && !wsdl.contains("wsdl:output"));

		ApplicationContext ws = wsContext("ws003");
		Transport calc = (Transport) ws.getBean("calcSdoGateway");
		Map<?, ?> reply = (Map<?, ?>) calc.submit(data("transCode", "calc", "name", "bob", "a", "5", "b", "6",
				"caller", data("userId", "bob", "requestId", "r-3")));
		assertEquals(11, ((Number) reply.get("result")).intValue());
		assertEquals(data("userId", "bob", "requestId", "r-3"), reply.get("caller"));
		// the invoker's exception handler turns a failure into reply data
		reply = (Map<?, ?>) calc.submit(data("transCode", "calc", "name", "bob", "a", "5", "b", "-6"));
		assertEquals("validation.range", reply.get("errorCode"));
		assertEquals("b must be between 0 and 100,000.", reply.get("errorMsg"));

		// one-way: accepted without a reply
		assertEquals(null, ((Transport) ws.getBean("noticeGateway")).submit(data("transCode", "ping", "text", "hi")));
		String answer = soap("ws003/notice", SOAP11, null, "<n:NoticeRequest xmlns:n=\"http://example.org/pe/notice\"><n:text>hi</n:text></n:NoticeRequest>");
		assertEquals(202, status);
		assertEquals("", answer);
	}
}
