package com.melvitix.pe.common.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * 默认的密码输入窗口
 *
 */
public class DefaultPinGui extends JDialog implements PinGuiCallback {

	private JPanel jContentPane = null;

	private JLabel jLabel = null;

	private JLabel jLabel1 = null;

	private JPasswordField jPasswordField = null;

	private JButton jButton = null;

	/**
	 * Set by the button or a close under this dialog's monitor; getPin waits until it is true, then
	 * clears it.
	 */
	private boolean confirmed = false;

	public DefaultPinGui() throws HeadlessException {
		super();
		initialize();
	}

	public DefaultPinGui(Frame owner) throws HeadlessException {
		super(owner);
		initialize();
	}

	public DefaultPinGui(Frame owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		initialize();
	}

	public DefaultPinGui(Frame owner, String title) throws HeadlessException {
		super(owner, title);
		initialize();
	}

	public DefaultPinGui(Frame owner, String title, boolean modal)
			throws HeadlessException {
		super(owner, title, modal);
		initialize();
	}

	public DefaultPinGui(Frame owner, String title, boolean modal,
			GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		initialize();
	}

	public DefaultPinGui(Dialog owner) throws HeadlessException {
		super(owner);
		initialize();
	}

	public DefaultPinGui(Dialog owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		initialize();
	}

	public DefaultPinGui(Dialog owner, String title) throws HeadlessException {
		super(owner, title);
		initialize();
	}

	public DefaultPinGui(Dialog owner, String title, boolean modal)
			throws HeadlessException {
		super(owner, title, modal);
		initialize();
	}

	public DefaultPinGui(Dialog owner, String title, boolean modal,
			GraphicsConfiguration gc) throws HeadlessException {
		super(owner, title, modal, gc);
		initialize();
	}

	public static void main(String[] args) {
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(300, 200);
		// Closing a modeless dialog from its title bar releases a waiting getPin as the button does.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				confirm();
			}
		});
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			// Null layout: every child below sets its own bounds.
			jContentPane.setLayout(null);
			jContentPane.add(getJLabel(), null);
			jContentPane.add(getJLabel1(), null);
			jContentPane.add(getJPasswordField(), null);
			jContentPane.add(getJButton(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabel() {
		if (jLabel == null) {
			jLabel = new JLabel();
			jLabel.setBounds(15, 18, 211, 30);
			jLabel.setText("请输入卡或者是Token的密码");
		}
		return jLabel;
	}

	/**
	 * This method initializes jLabel1
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabel1() {
		if (jLabel1 == null) {
			jLabel1 = new JLabel();
			jLabel1.setBounds(15, 76, 56, 29);
			jLabel1.setText("密码");
		}
		return jLabel1;
	}

	/**
	 * This method initializes jPasswordField
	 * 
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getJPasswordField() {
		if (jPasswordField == null) {
			jPasswordField = new JPasswordField();
			jPasswordField.setBounds(86, 74, 142, 32);
		}
		return jPasswordField;
	}

	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setBounds(16, 129, 72, 26);
			jButton.setText("确认");
			jButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// dispose ends the modal show() in getPin. A modeless dialog stays up and
					// only wakes the waiter; getPin hides it.
					if (isModal())
						dispose();
					else
						confirm();
					System.out.println("actionPerformed()");
				}
			});
		}
		return jButton;
	}

	/**
	 * Wakes a getPin waiting on a modeless dialog.
	 */
	private synchronized void confirm() {
		confirmed = true;
		notify();
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.common.util.PinGuiCallback#getPin()
	 */
	public char[] getPin() {
		// Modal dialogs block here until the button disposes them. Modeless ones return at once,
		// so they wait below.
		show();
		if (!isModal()) {
			synchronized (this) {
				try {
					while (!confirmed)
						wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				confirmed = false;
			}
		}
		// Read after the dialog closes; a blank field gives a zero-length array.
		char[] password = jPasswordField.getPassword();
		setVisible(false);
		// Cleared so the next getPin starts empty. The array already returned is not affected.
		jPasswordField.setText("");
		return password;
	}

}
