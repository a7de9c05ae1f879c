package com.melvitix.pe.service.comm.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.transform.stream.field.StringTransformer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The TCP transports whose peers are no servers of this program: an HTTP server behind
 * ProxyTcpTransport, an SNA gateway speaking TcpTransportForSNAGate's framing.
 */
public class TcpTransportPeersTest {

	@Test
	public void proxyTransportRelaysHttp() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 25030), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = ("answer of " + exchange.getRequestURI().getPath()).getBytes();
				// /chunked answers with chunked transfer encoding
				exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().equals("/chunked") ? 0 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		try {
			ProxyTcpTransport t = new ProxyTcpTransport();
			t.setHost("127.0.0.1");
			t.setPort(25030);
			t.setTimeout(10000);
			String get = "GET /plain HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
			String reply = new String((byte[]) t.submit(get.getBytes()));
			assertTrue(reply, reply.startsWith("HTTP/1.1 200") && reply.endsWith("\r\n\r\nanswer of /plain"));
			// a chunked reply comes back with a Content-Length instead
			reply = new String((byte[]) t.submit(get.replace("plain", "chunked").getBytes()));
			assertTrue(reply, reply.indexOf("Content-Length: 18\r\n\r\nanswer of /chunked") > 0);
			// the peer rejects a request that is no HTTP
			reply = new String((byte[]) t.submit("HELLO\r\n\r\n".getBytes()));
			assertTrue(reply, reply.startsWith("HTTP/1.1 400"));
		} finally {
			server.stop(0);
		}
	}

	@Test(timeout = 30000)
	public void snaGateTransportSpeaksTheGatewayFraming() throws Exception {
		// The header fields lie behind StringTransformer's licence check (night zeros while the
		// licence is not valid): the test begins behind it by setting its static state from test
		// code only.
		setStatic(StringTransformer.class, "licenseChecked", Boolean.TRUE);
		setStatic(StringTransformer.class, "licenseValid", Boolean.TRUE);
		final ServerSocket gate = new ServerSocket();
		gate.setReuseAddress(true);
		gate.bind(new InetSocketAddress("127.0.0.1", 25031));
		Thread peer = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 2; i++) answer(gate.accept());
				} catch (IOException e) {
				}
			}
		};
		peer.start();
		try {
			TcpTransportForSNAGate t = new TcpTransportForSNAGate();
			t.setHost("127.0.0.1");
			t.setPort(25031);
			t.setTimeout(10000);
			t.setSideInfo("SIDE0001");
			t.setTpName("CALC");
			assertEquals("HELLO GATE", new String((byte[]) t.submit("hello gate".getBytes())));
			t = new TcpTransportForSNAGate();
			t.setHost("127.0.0.1");
			t.setPort(25031);
			t.setSideInfo("SIDE0001");
			t.setTpName("NOSUCH");
			try {
				t.submit("hello gate".getBytes());
				fail();
			} catch (CommunicationException e) {
				// the gateway's error reply carries its code
				assertEquals("snagate_error", e.getMessageKey());
				assertEquals("T404", e.getArgs()[0]);
			}
		} finally {
			gate.close();
		}
	}

	/**
	 * The gateway: 4-digit length, then 'S', SideInfo (8) and TpName (16), then the data. The
	 * reply has the same form with 'R' and the data in upper case; an unknown TP gets an error
	 * reply 'E' with its code at offset 5.
	 */
	static void answer(Socket socket) throws IOException {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] length = new byte[4];
			in.readFully(length);
			byte[] body = new byte[Integer.parseInt(new String(length))];
			in.readFully(body);
			String header = new String(body, 0, 25);
			String data = new String(body, 25, body.length - 25);
			String reply = header.startsWith("SSIDE0001CALC") ? "R" + header.substring(1) + data.toUpperCase()
					: "E0000T404" + header.substring(9);
			OutputStream out = socket.getOutputStream();
			out.write((new java.text.DecimalFormat("0000").format(reply.length()) + reply).getBytes());
			out.flush();
		} finally {
			socket.close();
		}
	}

	static void setStatic(Class type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
