package com.melvitix.pe.ibs.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvitix.pe.channel.http.WebApplicationTest;
import com.melvitix.pe.core.TokenHolder;
import com.melvitix.pe.ibs.security.image.SecurityImageGenerator;
import com.melvitix.pe.ibs.security.image.SecurityImageGeneratorX;
import com.melvitix.pe.ibs.security.utils.ChineseMoneyUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transfer confirmed by a security image, through the web application (src/main/webapp with
 * its web.xml and security-image.xml) in WebApplicationTest's embedded Jetty on 127.0.0.1.
 */
public class SecurityImageTest {

	private static final String INVALID = "The confirmation code is wrong";

	@BeforeClass
	public static void start() throws Exception {
		WebApplicationTest.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApplicationTest.stop();
	}

	/** A browser that also reads the image and the security holder of its session. */
	static class Browser extends WebApplicationTest.Client {
		/** Fetches the image and returns the code the server keeps for it. */
		String image(String path, String type) throws Exception {
			get(path);
			assertTrue(contentType, contentType.startsWith(type));
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
			assertEquals(450, image.getWidth());
			return (String) holder().getToken("Security_Token");
		}

		TokenHolder holder() {
			SessionHandler sessions = WebApplicationTest.webapp.getSessionHandler();
			return (TokenHolder) sessions.getSession(sessions.getSessionIdManager().getId(cookie.substring(cookie.indexOf('=') + 1)))
					.getAttribute(SecurityConstants.SECURITY_INFO_SESSION_KEY);
		}
	}

	@Test
	public void commandRecordsTransferAndNoRuleCheckAcceptsOnlyItsCodeInTime() throws Exception {
		Browser alice = new Browser();
		alice.post("login.do", "UserId=alice&password=alice123");
		String confirm = "fromAcno=6001&toAcno=6003&toName=Bob&amount=12.5";
		String transfer = "fromAcno=6001&toAcno=6003&amount=12.5&PicSecurityToken=";
		// no image was asked for, so there is no code the transfer could be confirmed with
		assertTrue(alice.post("imageTransfer.do", transfer + "000000").contains(INVALID));
		String page = alice.post("transferConfirm.do", confirm);
		assertTrue(page, page.contains("<img src=\"SecurityImage.do\""));
		Map info = (Map) alice.holder().getTrsKeyInfo("Security_Token");
		assertEquals("6003", info.get("PayeeAcNo"));
		assertEquals("imageTransfer", info.get("TrsName"));
		// the code: 6 of the digits of the payee account, padded to 9 digits
		String code = alice.image("SecurityImage.do", "image/jpeg");
		assertTrue(code, code.matches("[0-9]{6}"));

		String wrong = code.equals("000000") ? "111111" : "000000";
		assertTrue(alice.post("imageTransfer.do", transfer + wrong).contains(INVALID));
		// a wrong code spends the image; the next image has a new code for the same transfer
		code = alice.image("SecurityImage.do", "image/jpeg");
		assertTrue(alice.post("imageTransfer.do", transfer.replace("6003", "6002") + code).contains(INVALID));

		alice.post("transferConfirm.do", confirm);
		code = alice.image("SecurityImage.do", "image/jpeg");
		((Map) alice.holder().getTrsKeyInfo("Security_Token")).put("TrsTime", System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
		assertTrue(alice.post("imageTransfer.do", transfer + code).contains(INVALID));

		alice.post("transferConfirm.do", confirm);
		code = alice.image("SecurityImage.do", "image/jpeg");
		page = alice.post("imageTransfer.do", transfer + code);
		assertTrue(page, page.contains("<td>6001</td><td>Alice current</td><td>987.50</td>"));
	}

	@Test
	public void tagRecordsTransferAndRuleCheckAcceptsOnlyItsCode() throws Exception {
		Browser bob = new Browser();
		bob.post("login.do", "UserId=bob&password=bob123");
		// no image was asked for, so there is no code the transfer could be confirmed with
		assertTrue(bob.post("ruleTransfer.do", "fromAcno=6003&toAcno=6002&amount=20&PicSecurityToken=000000").contains(INVALID));
		String page = bob.post("transferConfirmTag.do", "fromAcno=6003&toAcno=6002&toName=Alice&amount=20");
		assertTrue(page, page.contains("<img src=\"SecurityImage.do\""));
		assertEquals("ruleTransfer", ((Map) bob.holder().getTrsKeyInfo("Security_Token")).get("TrsName"));
		String transfer = "fromAcno=6003&toAcno=6002&amount=20&PicSecurityToken=";
		String code = bob.image("SecurityImagePng.do", "image/png");
		// the rule Common.PicSecurityToken.ruleTransfer switches the check on
		assertTrue(bob.post("ruleTransfer.do", transfer + (code.equals("000000") ? "111111" : "000000")).contains(INVALID));
		code = bob.image("SecurityImageGif.do", "image/gif");
		page = bob.post("ruleTransfer.do", transfer + code);
		assertTrue(page, page.contains("<td>6003</td><td>Bob current</td><td>480.00</td>"));
	}

	@Test
	public void imageAmountInWordsEndsWholeTenThousandsWithYuan() {
		// the amount as the image writes it, normalized to two decimals
		assertEquals("壹拾万圆整", ChineseMoneyUtils.toChineseAmount("100000.00"));
	}

	@Test(timeout = 120000)
	public void mainsWriteTheirSampleImages() throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "security-image-main");
		File images = new File(dir, "d:/tmp");
		images.mkdirs();
		for (Class main : new Class[] { SecurityImageGeneratorX.class, SecurityImageGenerator.class }) {
			new File(images, "p19.jpg").delete();
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			ProcessBuilder pb = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp",
					System.getProperty("java.class.path"), main.getName());
			pb.directory(dir).redirectErrorStream(true);
			Process process = pb.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = process.getInputStream().read(buffer)) > 0;)
				out.write(buffer, 0, n);
			assertEquals(out.toString(), 0, process.waitFor());
			// "d:/tmp/p<i>.jpg", relative to the working folder here; the bytes are PNG
			BufferedImage image = ImageIO.read(new File(images, "p19.jpg"));
			assertEquals(450, image.getWidth());
		}
	}
}
