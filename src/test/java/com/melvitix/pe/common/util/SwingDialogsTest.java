package com.melvitix.pe.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Drives the two dialogs as a user would; needs a display (the build runs under Xvfb). */
public class SwingDialogsTest {

	private static Component find(Container c, Class type, String text) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			Component x = children[i];
			if (type.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText()))) {
				return x;
			}
			if (x instanceof Container) {
				Component found = find((Container) x, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Runs call in a thread and returns once that thread waits on the dialog for its button. */
	private static Thread waitingCaller(Object dialog, Runnable call) throws InterruptedException {
		String lock = dialog.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(dialog));
		Thread t = new Thread(call);
		t.start();
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(t.getId());
		while (info != null && !lock.equals(info.getLockName())) {
			t.join(10);
			info = ManagementFactory.getThreadMXBean().getThreadInfo(t.getId());
		}
		return t;
	}

	@Test(timeout = 30000)
	public void chooseCertListsEntriesAndReturnsChosenAlias() throws Exception {
		chooseMycert(new ChooseCert());
	}

	@Test(timeout = 30000)
	public void chooseCertWithAnOwnerWaitsForTheChoice() throws Exception {
		chooseMycert(new ChooseCert(new Frame()));
	}

	private void chooseMycert(final ChooseCert dialog) throws Exception {
		final KeyStoreManagement ksm = new KeyStoreManagement();
		ksm.setKeyStoreFileName(new File(getClass().getResource("/security/ssl.ks").toURI()).getPath());
		ksm.setKeyStorePassword("storepass");
		final String[] chosen = new String[1];
		Thread caller = waitingCaller(dialog, new Runnable() {
			public void run() {
				chosen[0] = dialog.getCertAlias(ksm);
			}
		});
		final JTable table = (JTable) find(dialog.getContentPane(), JTable.class, null);
		final String[] row = new String[5];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int r = 0; r < table.getRowCount(); r++) {
					if ("mycert".equals(table.getValueAt(r, 0))) {
						for (int c = 0; c < 5; c++) {
							row[c] = String.valueOf(table.getValueAt(r, c));
						}
						table.setRowSelectionInterval(r, r);
					}
				}
				((JButton) find(dialog.getContentPane(), JButton.class, "\u786e\u8ba4")).doClick();
			}
		});
		caller.join();
		assertEquals(2, table.getRowCount());
		assertEquals("mycert|PrivateKeyEntry|2|CN=Test Client,O=PE Test,C=CN|CN=Test CA,O=PE Test,C=CN",
				row[0] + "|" + row[1] + "|" + row[2] + "|" + row[3] + "|" + row[4]);
		assertEquals("mycert", chosen[0]);
		dialog.dispose();
	}

	@Test(timeout = 30000)
	public void pinGuiReturnsTypedPin() throws Exception {
		typePin(new DefaultPinGui());
	}

	@Test(timeout = 30000)
	public void pinGuiWithAnOwnerWaitsForTheButton() throws Exception {
		typePin(new DefaultPinGui(new Frame()));
	}

	private void typePin(final DefaultPinGui dialog) throws Exception {
		final char[][] pin = new char[1][];
		Thread caller = waitingCaller(dialog, new Runnable() {
			public void run() {
				pin[0] = dialog.getPin();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JPasswordField) find(dialog.getContentPane(), JPasswordField.class, null)).setText("1234");
				((JButton) find(dialog.getContentPane(), JButton.class, "\u786e\u8ba4")).doClick();
			}
		});
		caller.join();
		assertEquals("1234", new String(pin[0]));
		dialog.dispose();
	}

	@Test(timeout = 30000)
	public void pinGuiClosedFromItsTitleBarReleasesTheCaller() throws Exception {
		final DefaultPinGui dialog = new DefaultPinGui();
		Thread caller = waitingCaller(dialog, new Runnable() {
			public void run() {
				dialog.getPin();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		});
		caller.join(5000);
		assertFalse(caller.isAlive());
		dialog.dispose();
	}

	@Test(timeout = 30000)
	public void pinGuiKeepsAnOkPressedBeforeTheCallerWaits() throws Exception {
		final DefaultPinGui dialog = new DefaultPinGui();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JPasswordField) find(dialog.getContentPane(), JPasswordField.class, null)).setText("5678");
				((JButton) find(dialog.getContentPane(), JButton.class, "\u786e\u8ba4")).doClick();
			}
		});
		assertEquals("5678", new String(dialog.getPin()));
		dialog.dispose();
	}
}
