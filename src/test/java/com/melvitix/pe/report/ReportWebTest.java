package com.melvitix.pe.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.melvitix.pe.channel.http.WebApplicationTest;
import com.melvitix.pe.report.impl.AdvancedReportCreatorImpl;
import com.melvitix.pe.report.impl.ReportCreatorImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.FileCopyUtils;

/**
 * The report transactions of config/report/report.xml in the web application (WebApplicationTest's
 * embedded Jetty with the real web.xml on 127.0.0.1), downloaded by a logged-in customer as DownloadTag asks
 * (_Download=type), each output opened and read; the mailed one from GreenMail on 127.0.0.1:25.
 */
public class ReportWebTest {

	private static final String[] TYPES = { "pdf", "xls", "xlsx", "rtf", "docx", "pptx", "xml", "txt", "csv", "html" };

	private static WebApplicationTest.Client browser = new WebApplicationTest.Client();

	@BeforeClass
	public static void start() throws Exception {
		WebApplicationTest.start();
		assertTrue(get("login.do?UserId=alice&password=alice123").contains("Welcome"));
	}

	@AfterClass
	public static void stop() throws Exception {
		WebApplicationTest.stop();
	}

	private static String get(String path) throws Exception {
		return browser.get(path);
	}

	/** The text of a report as a reader of its format sees it. */
	private static String read(String type, byte[] data) throws Exception {
		if (type.equals("pdf"))
			return new PdfTextExtractor(new PdfReader(data)).getTextFromPage(1);
		if (type.equals("xls")) {
			HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(data)).getSheetAt(0);
			StringBuilder text = new StringBuilder();
			for (int r = 0; r <= sheet.getLastRowNum(); r++)
				if (sheet.getRow(r) != null)
					for (int c = 0; c < sheet.getRow(r).getLastCellNum(); c++)
						text.append(sheet.getRow(r).getCell(c)).append(' ');
			return text.toString();
		}
		if (type.endsWith("x")) {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				for (int n; (n = zip.read(buffer)) > 0;)
					xml.write(buffer, 0, n);
			return xml.toString("UTF-8");
		}
		return new String(data, "UTF-8");
	}

	private static void everyFormat(String trs) throws Exception {
		for (String type : TYPES) {
			get(trs + ".do?_Download=" + type);
			assertTrue(type + ": " + browser.disposition, browser.disposition.startsWith("attachment; filename=" + trs + "_")
					&& browser.disposition.endsWith("." + type));
			String text = read(type, browser.body);
			assertTrue(type + ": " + text, text.contains("6001") && text.contains("Alice current")
					&& text.contains("Alice savings"));
		}
	}

	@Test
	public void everyFormatThroughAdvancedReportCreator() throws Exception {
		everyFormat("accountReport");
	}

	@Test
	public void everyFormatThroughReportCreatorImpl() throws Exception {
		everyFormat("accountReportOld");
	}

	@Test
	public void pdfToolbarHiddenAndPrintingForbidden() throws Exception {
		for (String trs : new String[] { "accountReport", "accountReportOld" }) {
			get(trs + ".do?_Download=pdf");
			PdfReader pdf = new PdfReader(browser.body);
			assertFalse(pdf.isEncrypted());
			assertNull(((PdfDictionary) PdfReader.getPdfObject(pdf.getCatalog().get(PdfName.VIEWERPREFERENCES))).get(PdfName.HIDETOOLBAR));
			get(trs + ".do?_Download=pdf&_HidePdfToolBar=true&_ForbidPdfPrint=true");
			pdf = new PdfReader(browser.body);
			assertEquals(trs, "true", ((PdfDictionary) PdfReader.getPdfObject(pdf.getCatalog().get(PdfName.VIEWERPREFERENCES)))
					.get(PdfName.HIDETOOLBAR).toString());
			assertTrue(pdf.isEncrypted());
			assertEquals("no print permission", 0, pdf.getPermissions() & 4);
		}
	}

	@Test
	public void multiReportsGiveOneDocumentOfAllTemplates() throws Exception {
		for (String trs : new String[] { "accountReport", "accountReportOld" }) {
			get(trs + ".do?_Download=pdf&_MultiReports=true");
			assertEquals(trs, 2, new PdfReader(browser.body).getNumberOfPages());
		}
	}

	@Test
	public void rowsFromMainListAndFromOgnlExpression() throws Exception {
		String csv = get("accountReportMain.do?_Download=csv");
		assertEquals("6001,Alice current,\"1,000.00\"\n6002,Alice savings,50.00\n", csv);
		// ognl:List.{? #this.BALANCE > 100}
		assertEquals("6001,Alice current,\"1,000.00\"\n", get("accountReportOgnl.do?_Download=csv"));
	}

	@Test
	public void rawExporterLeavesTheViewToTheTransaction() throws Exception {
		String csv = get("accountReportRaw.do?_Download=csv");
		assertTrue(browser.contentType, browser.contentType.startsWith("application/x-download"));
		assertTrue(browser.disposition.endsWith(".csv") && csv.contains("Alice savings"));
	}

	@Test
	public void fileExporterWritesInsideItsFolderOnlyAndMultiExporterAlsoDownloads() throws Exception {
		File folder = new File(System.getProperty("java.io.tmpdir"), "pe-reports");
		String name = "i12-" + System.nanoTime();
		String csv = get("accountReportSend.do?_Download=csv&outreportname=" + name);
		assertTrue(csv.contains("Alice savings") && browser.disposition.contains(name));
		File[] files = folder.listFiles();
		File written = null;
		for (File f : files)
			if (f.getName().startsWith(name) && f.getName().endsWith(".csv"))
				written = f;
		assertEquals(csv, new String(java.nio.file.Files.readAllBytes(written.toPath()), "UTF-8"));
		written.delete();
		// a name that leads out of the folder is refused; the download still comes
		csv = get("accountReportSend.do?_Download=csv&outreportname=../" + name);
		assertTrue(csv.contains("Alice savings"));
		for (File f : folder.getParentFile().listFiles())
			assertFalse(f.getName(), f.getName().startsWith(name));
	}

	@Test
	public void emailExporterMailsTheReportThroughEmailSender() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			get("accountReportMail.do?_Download=csv&EmailTo=alice@127.0.0.1&EmailFrom=pe@127.0.0.1&EmailSubject=Accounts&EmailText=attached");
			assertTrue(smtp.waitForIncomingEmail(5000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("alice@127.0.0.1", mail.getAllRecipients()[0].toString());
			assertEquals("Accounts", mail.getSubject());
			BodyPart attachment = ((Multipart) mail.getContent()).getBodyPart(1);
			assertTrue(attachment.getFileName(), attachment.getFileName().matches("accountReportMail_\\d{14}\\.csv"));
			// a text part travels with CRLF line ends
			assertEquals(get("accountReport.do?_Download=csv"),
					new String(FileCopyUtils.copyToByteArray(attachment.getInputStream()), "UTF-8").replace("\r\n", "\n"));
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void withoutDownloadThePageAndBadNamesOrTypesTheCreatorsErrors() throws Exception {
		assertTrue(get("accountReport.do").contains("<td>Alice savings</td>"));
		// AdvancedReportCreatorImpl shows the page for a type it does not know, ReportCreatorImpl refuses it
		assertTrue(get("accountReport.do?_Download=doc").contains("<td>Alice savings</td>"));
		assertTrue(get("accountReportOld.do?_Download=doc").contains("Report type doc is not supported."));
		AdvancedReportCreatorImpl advanced = (AdvancedReportCreatorImpl) WebApplicationTest.mainContext().getBean("reportCreator");
		ReportCreatorImpl impl = (ReportCreatorImpl) WebApplicationTest.mainContext().getBean("reportCreatorImpl");
		advanced.setReportTemplate("noSuchReport");
		impl.setReportTemplate("noSuchReport");
		try {
			assertTrue(get("accountReport.do?_Download=pdf").contains("The report of accountReport could not be made"));
			assertTrue(get("accountReportOld.do?_Download=pdf").contains("The report of accountReportOld could not be made"));
		} finally {
			advanced.setReportTemplate("accountList");
			impl.setReportTemplate("accountList");
		}
	}
}
