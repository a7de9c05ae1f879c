package com.melvitix.pe.common.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * LicenseNotifier main: no licence file ships, so it reads none (and logs that none is found).
 */
public class LicenseNotifierTest {

	@Test
	public void findsNoLicenceFile() {
		LicenseNotifier.main(new String[0]);
		assertTrue(LicenseNotifier.INSTANCE.licenses.isEmpty());
		assertNull(LicenseNotifier.INSTANCE.earlyLicense);
	}
}
