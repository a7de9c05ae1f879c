package com.melvitix.pe.common.socket;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

import com.melvitix.pe.common.util.KeyStoreManagement;

public class DefaultSSLSocketFactoryProviderTest {

	/** A client socket from the provider completes a handshake that demands its certificate. */
	@Test
	public void clientAuthenticatesWithKeyStoreKey() throws Exception {
		KeyStoreManagement ksm = new KeyStoreManagement();
		ksm.setKeyStoreFileName(new File(getClass().getResource("/security/ssl.ks").toURI()).getPath());
		ksm.setKeyStorePassword("storepass");
		ksm.setKeyPassword("keypass");

		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ksm.getKeyStore(), "keypass".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(ksm.getKeyStore());
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		final SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(23100, 1,
				InetAddress.getByName("127.0.0.1"));
		ss.setNeedClientAuth(true);
		Thread echo = new Thread() {
			public void run() {
				try {
					Socket s = ss.accept();
					s.getOutputStream().write(s.getInputStream().read() + 1);
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		echo.start();

		DefaultSSLSocketFactoryProvider provider = new DefaultSSLSocketFactoryProvider();
		provider.setKeyStoreManagement(ksm);
		SSLSocket s = (SSLSocket) provider.getSocketFactory().createSocket("127.0.0.1", 23100);
		try {
			s.getOutputStream().write(41);
			assertEquals(42, s.getInputStream().read());
			assertEquals("CN=Test Client,O=PE Test,C=CN",
					s.getSession().getLocalPrincipal().getName());
		} finally {
			s.close();
			ss.close();
		}
	}
}
