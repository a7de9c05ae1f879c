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
 * Dialog that asks for the PIN of a card or token.
 */
public class DefaultPinGui extends JDialog implements PinGuiCallback {

	private JPanel contentPanel = null;

	private JLabel promptLabel = null;

	private JLabel pinLabel = null;

	private JPasswordField pinField = null;

	private JButton okButton = null;

	/**
	 * Set by OK or a close under this dialog's monitor; getPin waits until it is true, then
	 * clears it.
	 */
	private boolean confirmed = false;

	/**
	 * Creates a modeless dialog; getPin() then blocks until confirmed.
	 */
	public DefaultPinGui() throws HeadlessException {
		super();
		initialize();
	}

	/**
	 * Creates the dialog.
	 * @param owner java.awt.Frame
	 */
	public DefaultPinGui(Frame owner) throws HeadlessException {
		super(owner);
		initialize();
	}

	/**
	 * Creates the dialog.
	 * @param owner java.awt.Frame
	 * @param modal boolean
	 */
	public DefaultPinGui(Frame owner, boolean modal)
		throws HeadlessException {
		super(owner, modal);
		initialize();
	}

	/**
	 * Creates the dialog.
	 * @param owner java.awt.Frame
	 * @param title java.lang.String
	 */
	public DefaultPinGui(Frame owner, String title) throws HeadlessException {
		super(owner, title);
		initialize();
	}

	/**
	 * Creates the dialog.
	 * @param owner java.awt.Frame
	 * @param title java.lang.String
	 * @param modal boolean
	 */
	public DefaultPinGui(Frame owner, String title, boolean modal)
		throws HeadlessException {
		super(owner, title, modal);
		initialize();
	}

	/**
	 * Creates the dialog.
	 * @param owner java.awt.Frame
	 * @param title java.lang.String
	 * @param modal boolean
	 * @param gc java.awt.GraphicsConfiguration
	 */
	public DefaultPinGui(
		Frame owner,
		String title,
		boolean modal,
		GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		initialize();
	}

	/**
	 * Creates the dialog.
	 * @param owner java.awt.Dialog
	 */
	public DefaultPinGui(Dialog owner) throws HeadlessException {
		super(owner);
		initialize();
	}

	/**
	 * Creates the dialog.
	 * @param owner java.awt.Dialog
	 * @param modal boolean
	 */
	public DefaultPinGui(Dialog owner, boolean modal)
		throws HeadlessException {
		super(owner, modal);
		initialize();
	}

	/**
	 * Creates the dialog.
	 * @param owner java.awt.Dialog
	 * @param title java.lang.String
	 */
	public DefaultPinGui(Dialog owner, String title)
		throws HeadlessException {
		super(owner, title);
		initialize();
	}

	/**
	 * Creates the dialog.
	 * @param owner java.awt.Dialog
	 * @param title java.lang.String
	 * @param modal boolean
	 */
	public DefaultPinGui(
		Dialog owner,
		String title,
		boolean modal)
		throws HeadlessException {
		super(owner, title, modal);
		initialize();
	}

	/**
	 * Creates the dialog.
	 * @param owner java.awt.Dialog
	 * @param title java.lang.String
	 * @param modal boolean
	 * @param gc java.awt.GraphicsConfiguration
	 */
	public DefaultPinGui(
		Dialog owner,
		String title,
		boolean modal,
		GraphicsConfiguration gc)
		throws HeadlessException {
		super(owner, title, modal, gc);
		initialize();
	}

	public static void main(String[] args) {
	}
	
	
	/**
	 * Initialize
	 * 
	 */
	private void initialize() {
		this.setSize(300, 200);
		// Closing a modeless dialog from its title bar releases a waiting getPin as OK does.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				confirm();
			}
		});
		this.setContentPane(getContentPanel());
	}
	/**
	 * Lazily creates the content panel.
	 * @return javax.swing.JPanel
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			// Null layout: children are placed by setBounds, sized for the 300x200 dialog.
			contentPanel.setLayout(null);
			contentPanel.add(getPromptLabel(), null);
			contentPanel.add(getPinLabel(), null);
			contentPanel.add(getPinField(), null);
			contentPanel.add(getOkButton(), null);
		}
		return contentPanel;
	}

	/**
	 * Lazily creates the prompt label.
	 * @return javax.swing.JLabel
	 */
	private JLabel getPromptLabel() {
		if (promptLabel == null) {
			promptLabel = new JLabel();
			promptLabel.setBounds(15, 18, 211, 30);
			promptLabel.setText("请输入卡或者是Token的密码");
		}
		return promptLabel;
	}
	/**
	 * Lazily creates the PIN label.
	 * @return javax.swing.JLabel
	 */
	private JLabel getPinLabel() {
		if (pinLabel == null) {
			pinLabel = new JLabel();
			pinLabel.setBounds(15, 76, 56, 29);
			pinLabel.setText("密码");
		}
		return pinLabel;
	}
	/**
	 * Lazily creates the PIN field.
	 * @return javax.swing.JPasswordField
	 */
	private JPasswordField getPinField() {
		if (pinField == null) {
			pinField = new JPasswordField();
			pinField.setBounds(86, 74, 142, 32);
		}
		return pinField;
	}

	/**
	 * Lazily creates the confirm button.
	 * @return javax.swing.JButton
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setBounds(16, 129, 72, 26);
			okButton.setText("确认");
			okButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (isModal()) {
							// Disposing ends a modal show(); the field keeps its text, so getPin
							// can still read it afterwards.
							dispose();
						} else {
							confirm();
						}
						System.out.println("actionPerformed()");
					}
				});
		}
		return okButton;
	}

	/**
	 * Wakes a getPin waiting on a modeless dialog; notify() holds the same monitor that getPin
	 * waits on.
	 */
	private synchronized void confirm() {
		confirmed = true;
		notify();
	}

	/**
	 * Shows the dialog and returns the entered PIN.
	 * @return char[]
	 */
	public char[] getPin() {
		// show() blocks only when the dialog is modal; otherwise getPin waits below for OK or a
		// close.
		this.show();
		if (!isModal()) {
			synchronized(this) {
				try {
					// OK or closing the window notifies. An interrupt is printed and the current field
					// contents are returned.
					while (!confirmed) {
						this.wait();
					}
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				confirmed = false;
			}	
		}
		// getPassword() returns a new array, so clearing the field below leaves the returned PIN
		// intact and the next call starts empty.
		char[] pin = pinField.getPassword();
		this.setVisible(false);
		pinField.setText("");
		return pin;
	}
}
