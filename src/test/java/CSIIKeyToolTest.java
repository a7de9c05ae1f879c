import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSIIKeyToolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		out.close();
	}

	/** The tool works on fixed file names in the working folder, so it runs as its own process there. */
	@Test
	public void importsPfxAndTrustedCertIntoSslKs() throws Exception {
		File dir = tmp.getRoot();
		copy(getClass().getResourceAsStream("/security/MyCert.pfx"), new FileOutputStream(new File(dir, "MyCert.pfx")));
		copy(getClass().getResourceAsStream("/security/TrustedCert.cer"), new FileOutputStream(new File(dir, "TrustedCert.cer")));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "CSIIKeyTool", "storepass", "keypass", "pfxpass")
				.directory(dir).redirectErrorStream(true).start();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		copy(p.getInputStream(), log);
		assertEquals(log.toString(), 0, p.waitFor());

		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream(new File(dir, "ssl.ks")), "storepass".toCharArray());
		assertNotNull(ks.getKey("MyCert", "keypass".toCharArray()));
		assertEquals(2, ks.getCertificateChain("MyCert").length);
		Certificate trusted = CertificateFactory.getInstance("X.509").generateCertificate(
				getClass().getResourceAsStream("/security/TrustedCert.cer"));
		assertTrue(ks.isCertificateEntry("TrustedCert"));
		assertEquals(trusted, ks.getCertificate("TrustedCert"));
	}

	@Test
	public void wrongArgumentCountPrintsUsage() throws Exception {
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			CSIIKeyTool.main(new String[] { "storepass", "keypass" });
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString().contains("Usage: CSIIKeyTool keystorePassword keyPassword  pfxPassword"));
	}
}
