/*
 * Reads license descriptions from classpath resources when the single shared instance is built,
 * and logs each one with a warning if it is not yet valid, already expired or close to its end
 * date. Each resource is parsed in a fixed line order: subject, specification, customer, validity
 * range, systems, IPs, modules and signature. While loading, one license is tracked as the one
 * with the earliest end date. notifyLicense later rechecks only that license, and a call counter
 * decides how often it is checked and warned about.
 */
package com.melvitix.pe.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LicenseNotifier {
	private static Log log = LogFactory.getLog(LicenseNotifier.class);
	private static final int MILLIS_PER_DAY = 24*60*60*1000;

	/**
	 * Built eagerly, so every license file is read and checked when the class initializes.
	 */
	public static LicenseNotifier INSTANCE = new LicenseNotifier();

	/**
	 * One parsed license; every field is a raw text line except the two validity dates.
	 */
	class License {
		String subject;
		String specification;
		String customer;
		String systems;
		java.util.Date startTime;
		java.util.Date endTime;
		String ips;
		String modules;
		String signature;

		String banner = "\nPowerEngine V6.0 Copyright 2004-2009 Example Software Corp. \nAll rights reserved. EXAMPLE PROPRIETARY/CONFIDENTIAL. Use is subject to \nlicense terms.\n";

		String text;

		boolean signed;

		/**
		 * The text is built on the first call and cached, so field changes after that do not show;
		 * the signature is masked unless signed is set.
		 */
		public String toString() {
			if (text == null) {
				text = "\n########################################################################";
				text += banner;
				text += "\n";
				text += "        Subject: " + subject + "\n";
				text += "  Specification: " + specification + "\n";
				text += "       Customer: " + customer + "\n";
				text += "        Systems: " + systems + "\n";
				text += "     Start Time: " + startTime + "\n";
				text += "       End Time: " + endTime + "\n";
				text += "            IPs: " + ips + "\n";
				text += "        Modules: " + modules + "\n";
				text += "      Signature: " + (signed ? signature : "......")
						+ "\n";
			}
			return text;
		}

	}

	/**
	 * Resource names are resolved through the class loader; a missing one is logged and skipped.
	 */
	String[] licFiles = { "core.lic", "transformer.lic" };

	List licenses = new ArrayList();

	/**
	 * Null until a license loads; notifyLicense passes it straight to the checks.
	 */
	License earliestLicense;

	private int checkInterval = 5;

	private int warnInterval = 100;
	private int warnDays = 10;

	private int notifyCount = 0;

	private LicenseNotifier() {
		load();
	}

	/**
	 * An IOException is wrapped in an unchecked Error, so the parsing code needs no try block; end
	 * of stream returns null.
	 */
	private String readLine(BufferedReader reader) {
		try {
			return reader.readLine();
		} catch (IOException e) {
			Error ex = new IllegalAccessError();
			ex.initCause(e);
			throw ex;
		}
	}

	synchronized void load() {

		for (int i = 0; i < licFiles.length; i++) {
			InputStream is = LicenseNotifier.class.getClassLoader()
					.getResourceAsStream(licFiles[i]);
			if (is == null) {
				log.error("No lic file found: " + licFiles[i],
						new IllegalAccessError("no license " + licFiles[i]));
				continue;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));

			License lic = new License();
			lic.subject = readLine(reader);
			lic.specification = readLine(reader);
			lic.customer = readLine(reader);
			String sstime = readLine(reader);

			// validity line: "start:end" with an optional start, or just "end"
			int k = -1;
			// A line like "yyyy-mm-dd:yyyy-mm-dd" sets both dates, ":yyyy-mm-dd" leaves the start
			// null, and a bare "yyyy-mm-dd" sets only the end; valueOf throws
			// IllegalArgumentException on any other format.
			if ((k = sstime.indexOf(':')) != -1) {
				String s1 = sstime.substring(0, k).trim();
				String s2 = sstime.substring(k + 1).trim();
				if (s1.length() > 0) {
					lic.startTime = java.sql.Date.valueOf(s1);
				}
				lic.endTime = java.sql.Date.valueOf(s2);
			} else {
				lic.endTime = java.sql.Date.valueOf(sstime.trim());
			}

			lic.systems = readLine(reader);
			lic.ips = readLine(reader);
			lic.modules = readLine(reader);
			lic.signature = readLine(reader);
			licenses.add(lic);
			// A held license with no end date is replaced by the next one, while a candidate with
			// no end date never replaces a dated one.
			if (earliestLicense == null || earliestLicense.endTime == null) {
				earliestLicense = lic;
			} else if (lic.endTime != null
					&& lic.endTime.before(earliestLicense.endTime)) {
				earliestLicense = lic;
			}
			log.info(lic);
			// Expiry warnings are only given for licenses that are currently in effect.
			if (!isInvalid(lic)) {
				warnIfExpiring(lic, warnDays);
			}

		}
	}

	private boolean isInvalid(License lic) {
		long now = System.currentTimeMillis();
		if (lic.startTime != null && lic.startTime.getTime() > now) {
			log.error("###### license '" + lic.subject
					+ "' is too early to be effective: " + lic.startTime);
			return true;
		}
		if (lic.endTime != null && lic.endTime.getTime() < now) {
			log.error("###### license '" + lic.subject + "' is expired: "
					+ lic.endTime);
			return true;
		}
		return false;
	}

	private void warnIfExpiring(License lic, int days) {
		long now = System.currentTimeMillis();
		if (lic.endTime == null) {
			return;
		}

		long left = lic.endTime.getTime() - now;
		// This rounds up partial days: 1.5 days left gives 1 + 1 = 2, and exactly 3 days gives 3.
		int leftDays = (int)( left / MILLIS_PER_DAY +  (left % MILLIS_PER_DAY == 0? 0: 1));
		if (leftDays <= days) {
			log.warn("###### license '" + lic.subject + "' will expire in "
					+ leftDays + " days.");
		}
	}

	public void notifyLicense() {
		if (notifyCount == 0) {
			return;
		}

		boolean expired = false;
		// With checkInterval 5 the validity check runs on counts 5, 10, 15 and so on; the expiry
		// warning runs on multiples of 100 unless that check found the license invalid.
		if (notifyCount % checkInterval == 0) {
			expired = isInvalid(earliestLicense);
		}

		if (!expired && notifyCount % warnInterval == 0) {
			warnIfExpiring(earliestLicense, warnDays);
		}

		// Only the increment is synchronized; the counter reads above are not.
		synchronized (this) {
			notifyCount++;
		}
	}

	public static void main(String[] args) {
		INSTANCE.notifyLicense();
	}
}
