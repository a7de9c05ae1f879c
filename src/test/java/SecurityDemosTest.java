import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import com.melvitix.pe.security.EnDecrypt;
import com.melvitix.pe.security.EnDecryptFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The demos run on the sample certificates, signatures, keys and PIN envelopes they carry. */
public class SecurityDemosTest {

	private PrintStream oldOut, oldErr;

	private ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

	@Before
	public void capture() {
		oldOut = System.out;
		oldErr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void restore() {
		System.setOut(oldOut);
		System.setErr(oldErr);
	}

	private static List lines(ByteArrayOutputStream b) {
		return Arrays.asList(b.toString().split("\\r?\\n"));
	}

	@Test
	public void certPinVerifierChecksSignatureAndDecodesPinEnvelope() throws Exception {
		CertPinVerifier.verifyCertAndDecodePin(new String[0]);
		List e = lines(err);
		assertEquals("pass", e.get(0));
		assertTrue(e.contains("result:88888888"));
	}

	@Test
	public void certSignatureVerifierChecksGbkMessageSignature() throws Exception {
		CertSignatureVerifier.verifyCertSignature(new String[0]);
		assertTrue(lines(err).contains("pass"));
	}

	@Test
	public void rsaPinDecoderDecodesPinBlock() throws Exception {
		RsaPinDecoder.decodePin(new String[0]);
		assertTrue(lines(err).contains("result:ebank"));
	}

	/** Mode and IV may be null (CBC/PKCS5Padding): deCrypt gives back what enCrypt got. */
	@Test
	public void enDecryptFactoryRoundTripsWithDefaultModeAndNoIv() throws Exception {
		EnDecryptFactory.registerSecretKey(102, "DES", "12345678".getBytes());
		EnDecrypt enDecrypt = EnDecryptFactory.getInstance();
		byte[] secret = enDecrypt.enCrypt("DES", "Hello world!!!12".getBytes(), 102, null, null);
		assertEquals("Hello world!!!12", new String(enDecrypt.deCrypt("DES", secret, 102, null, null)));
	}

	/** Without test.jks (its key is nobody's) the demo ends after the DES/3DES and shadow parts. */
	@Test
	public void enDecryptDemoRoundTripsDesAndChecksShadowPassword() throws Exception {
		EnDecryptDemo.runDemo(new String[0]);
		assertEquals(Arrays.asList("Triple DES result: Hello world!!!12", "Triple DES result: Hello world!!!12",
				"Triple DES result: Hello world!!!", "DES result: Hello world!!!12", "DES result: Hello world!!!"),
				lines(out));
		assertEquals(Arrays.asList("match result:false", "match result:true"), lines(err));
	}
}
