/*
 * Builds the keystore file ssl.ks in the working directory from two fixed input files, imports
 * MyCert.pfx under alias MyCert and TrustedCert.cer under alias TrustedCert, then saves the store.
 * The three command-line arguments are the keystore password, the key password and the PFX
 * password, in that order.
 */
import com.melvitix.pe.common.security.CertificateManagement;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import java.security.cert.CertificateException;

/**
 * 将MyCert.pfx和TrustedCert.cer导入名为ssl.ks的密钥库
 */
public class CSIIKeyTool
{

	public static void main(String args[]) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException
	{
		// Any argument count other than three only prints the usage text and returns, before any
		// file is opened.
		if (args.length != 3)
		{
			System.err.println("Example Corp. All right reserved 2004");
			System.err.println("示例集团，版权所有（2004）");
			System.err.println("This tool will transfer certs from MyCert.pfx and TrustedCert.cer to a KeyStore named ssl.ks");
			System.err.println("本工具用于将MyCert.pfx和TrustedCert.cer转换成名为ssl.ks的密钥库");
			System.err.println("Usage: CSIIKeyTool keystorePassword keyPassword  pfxPassword");
			return;
		}
		try
		{
			CertificateManagement cm = CertificateManagement.getInstance("ssl.ks", args[0], args[1], true);
			FileInputStream pfxIn = new FileInputStream("MyCert.pfx");
			try
			{
				cm.importPFX("MyCert", pfxIn, args[2].toCharArray());
			} finally
			{
				// Closing in finally releases the file even when the import throws; the exception
				// still reaches the outer catch, so save is skipped.
				pfxIn.close();
			}
			FileInputStream certIn = new FileInputStream("TrustedCert.cer");
			try
			{
				cm.importCertificate("TrustedCert", certIn);
			} finally
			{
				certIn.close();
			}
			// Save runs only after both imports have returned normally.
			cm.save();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
