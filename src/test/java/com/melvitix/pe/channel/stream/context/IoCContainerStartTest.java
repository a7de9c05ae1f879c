package com.melvitix.pe.channel.stream.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.pe.common.socket.ServerSocketBean;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.tcp.TcpTransport;
import com.melvitix.pe.transform.stream.field.StringTransformer;
import com.melvitix.pe.util.config.xml.XmlElementFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The stand-alone start: config/pe-configs.xml resolved for a mode given as argument (a '$' entry
 * naming another file, Modules, CommonConfig), every server started, a request answered.
 */
public class IoCContainerStartTest {

	/**
	 * The start in a JVM of its own (its servers use the ports of the other stream tests). The
	 * TCP servers' accept loop waits on the licence switch ServerSocketBean.m and the message
	 * transformers lie behind the licence checks of XmlElementFactory and StringTransformer: the
	 * run begins behind them by setting their static state from test code only.
	 */
	public static class LicensedStart {
		public static void main(String[] args) throws Exception {
			ServerSocketBean.m = true;
			XmlElementFactory.loadResult = true;
			StreamChannelTest.setStatic(StringTransformer.class, "licenseChecked", Boolean.TRUE);
			StreamChannelTest.setStatic(StringTransformer.class, "licenseValid", Boolean.TRUE);
			IoCContainerStart.main(args);
		}
	}

	@Test(timeout = 120000)
	public void startsTheModeGivenAsArgument() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				LicensedStart.class.getName(), "cluster");
		pb.redirectErrorStream(true);
		Process process = pb.start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String locations = null;
			String line;
			while ((line = out.readLine()) != null && !line.endsWith(" IoC Container started.")) {
				if (line.startsWith("Current contextConfigLocation is: ")) locations = line.substring(34);
			}
			assertTrue(line, line != null && line.endsWith(" IoC Container started."));
			// CommonConfig, the modules in reverse order, then the entry of config/stream/cluster-configs.xml
			assertEquals("config/core/core.xml, config/core/transactions.xml, config/stream/stream.xml, "
					+ "config/transform/transform.xml, config/transform/transformx.xml, "
					+ "config/stream/tcp-servers.xml, config/stream/cluster.xml", locations);

			TcpTransport t = StreamChannelTest.tcpTransport(25001);
			String reply = new String((byte[]) t.submit("000018calc            03bob000012000030+".getBytes()));
			assertTrue(reply, reply.endsWith("bob: 12 + 30 = 42"));
		} finally {
			process.destroy();
			process.waitFor();
		}
	}

	@Test
	public void missingConfigFileFails() throws Exception {
		final String config = "<properties><CurrentMode>m</CurrentMode><m>$config/no-such-configs.xml</m></properties>";
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new ClassLoader(old) {
			public InputStream getResourceAsStream(String name) {
				return "config/pe-configs.xml".equals(name) ? new ByteArrayInputStream(config.getBytes()) : super.getResourceAsStream(name);
			}
		});
		try {
			IoCContainerStart.main(new String[0]);
			fail();
		} catch (PeRuntimeException e) {
			assertEquals("pe.cannot_load_peconfig", e.getMessageKey());
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
	}
}
