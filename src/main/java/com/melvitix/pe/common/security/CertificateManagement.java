package com.melvitix.pe.common.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

/**
 * 证书管理: 把PFX中的私钥和证书链、以及受信任的证书导入一个JKS密钥库并保存
 */
public class CertificateManagement {

	private String keyStoreFile;

	private char[] keyStorePassword;

	private char[] keyPassword;

	private KeyStore keyStore;

	private CertificateManagement() {
	}

	/**
	 * 打开密钥库文件; 文件不存在时, create为true则新建一个空库, 否则抛出FileNotFoundException
	 */
	public static CertificateManagement getInstance(String keyStoreFile, String keyStorePassword,
			String keyPassword, boolean create) throws GeneralSecurityException, IOException {
		CertificateManagement cm = new CertificateManagement();
		cm.keyStoreFile = keyStoreFile;
		cm.keyStorePassword = keyStorePassword.toCharArray();
		cm.keyPassword = keyPassword.toCharArray();
		cm.keyStore = KeyStore.getInstance("JKS");
		File file = new File(keyStoreFile);
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				cm.keyStore.load(in, cm.keyStorePassword);
			} finally {
				in.close();
			}
		} else if (create) {
			cm.keyStore.load(null, cm.keyStorePassword);
		} else {
			throw new FileNotFoundException(keyStoreFile);
		}
		return cm;
	}

	/**
	 * 把PFX(PKCS#12)中的私钥及其证书链以alias导入, 私钥用keyPassword保护
	 */
	public void importPFX(String alias, InputStream in, char[] pfxPassword) throws GeneralSecurityException,
			IOException {
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		pfx.load(in, pfxPassword);
		for (Enumeration e = pfx.aliases(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (pfx.isKeyEntry(name)) {
				Key key = pfx.getKey(name, pfxPassword);
				Certificate[] chain = pfx.getCertificateChain(name);
				keyStore.setKeyEntry(alias, key, keyPassword, chain);
				return;
			}
		}
		throw new KeyStoreException("no private key in PFX");
	}

	/**
	 * 把一个X.509证书(DER或PEM)以alias作为受信任证书导入
	 */
	public void importCertificate(String alias, InputStream in) throws GeneralSecurityException {
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		keyStore.setCertificateEntry(alias, cert);
	}

	/**
	 * 把密钥库写回文件
	 */
	public void save() throws GeneralSecurityException, IOException {
		FileOutputStream out = new FileOutputStream(keyStoreFile);
		try {
			keyStore.store(out, keyStorePassword);
		} finally {
			out.close();
		}
	}
}
