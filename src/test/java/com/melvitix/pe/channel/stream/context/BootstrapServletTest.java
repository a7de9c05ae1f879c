package com.melvitix.pe.channel.stream.context;

import static org.junit.Assert.assertEquals;

import com.melvitix.pe.common.socket.ServerSocketBean;
import com.melvitix.pe.transform.stream.field.StringTransformer;
import com.melvitix.pe.util.config.xml.XmlElementFactory;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * BootstrapServlet builds the stream context inside a web application (as web.xml wires it): its
 * servers answer over TCP while the servlet itself rejects every HTTP request.
 */
public class BootstrapServletTest {

	@Test
	public void servletRunsTheStreamContext() throws Exception {
		// TcpServer's accept loop waits on the licence switch ServerSocketBean.m and the message
		// transformers lie behind the licence checks of XmlElementFactory and StringTransformer:
		// the test begins behind them by setting their static state from test code only.
		ServerSocketBean.m = true;
		XmlElementFactory.loadResult = true;
		StreamChannelTest.setStatic(StringTransformer.class, "licenseChecked", Boolean.TRUE);
		StreamChannelTest.setStatic(StringTransformer.class, "licenseValid", Boolean.TRUE);

		// Jetty's own logging (the program's slf4j 1.5 lacks what Jetty's slf4j binding calls)
		System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
		Server server = new Server(new InetSocketAddress("127.0.0.1", 25040));
		ServletContextHandler web = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(new BootstrapServlet());
		// the engine, which the web application's root context hands on, comes along here
		holder.setInitParameter("contextConfigLocation", "classpath:config/core/core.xml classpath:config/core/transactions.xml "
				+ "classpath:config/transform/transform.xml classpath:config/stream/stream-web.xml");
		holder.setInitOrder(1);
		web.addServlet(holder, "/bootstrap");
		server.setHandler(web);
		server.start();
		try {
			String reply = new String((byte[]) StreamChannelTest.tcpTransport(25101).submit(
					"000018calc            03bob000012000030+".getBytes()));
			assertEquals("000032calc            0          42017bob: 12 + 30 = 42", reply);
			// the servlet only hosts the context: an HTTP request is refused
			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:25040/bootstrap").openConnection();
			assertEquals(500, http.getResponseCode());
		} finally {
			// destroy closes the stream context and its servers
			server.stop();
		}
	}
}
