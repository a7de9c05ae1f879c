package com.melvitix.pe.common.util;

import com.melvitix.pe.core.PeRuntimeException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 密钥库管理: 按文件名、类型和口令读入密钥库
 */
public class KeyStoreManagement {

	private String keyStoreFileName;

	private String keyStoreType = "JKS";

	private String keyStorePassword;

	private String keyPassword;

	private KeyStore keyStore;

	/**
	 * 取密钥库, 第一次调用时从文件读入
	 */
	public synchronized KeyStore getKeyStore() {
		if (keyStore == null) {
			try {
				KeyStore ks = KeyStore.getInstance(keyStoreType);
				InputStream in = new FileInputStream(keyStoreFileName);
				try {
					ks.load(in, keyStorePassword.toCharArray());
				} finally {
					in.close();
				}
				keyStore = ks;
			} catch (Exception e) {
				throw new PeRuntimeException("pe.security.load_keystore_failed", e);
			}
		}
		return keyStore;
	}

	/**
	 * 列出密钥库中的条目, 每行为[别名, 类型, 证书数, 证书DN, 发行者DN]; reload为true时先重新读入密钥库文件
	 */
	public synchronized Vector getKeyStoreInfo(boolean reload) {
		if (reload) {
			keyStore = null;
		}
		KeyStore ks = getKeyStore();
		Vector rows = new Vector();
		try {
			for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				Certificate[] chain = ks.getCertificateChain(alias);
				if (chain == null && ks.getCertificate(alias) != null) {
					chain = new Certificate[] { ks.getCertificate(alias) };
				}
				Vector row = new Vector();
				row.add(alias);
				if (ks.isKeyEntry(alias)) {
					row.add(chain == null ? "SecretKeyEntry" : "PrivateKeyEntry");
				} else {
					row.add("trustedCertEntry");
				}
				row.add(new Integer(chain == null ? 0 : chain.length));
				if (chain != null && chain[0] instanceof X509Certificate) {
					X509Certificate cert = (X509Certificate) chain[0];
					row.add(cert.getSubjectX500Principal().getName());
					row.add(cert.getIssuerX500Principal().getName());
				} else {
					row.add("");
					row.add("");
				}
				rows.add(row);
			}
		} catch (Exception e) {
			throw new PeRuntimeException("pe.security.load_keystore_failed", e);
		}
		return rows;
	}

	/**
	 * 私钥口令, 未设置时与密钥库口令相同
	 */
	public String getKeyPassword() {
		return keyPassword == null ? keyStorePassword : keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public void setKeyStoreFileName(String keyStoreFileName) {
		this.keyStoreFileName = keyStoreFileName;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}
}
