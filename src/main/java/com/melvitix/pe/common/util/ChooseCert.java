/*
 * A Swing dialog that lists a key store's entries in a table and returns the alias the user picks.
 * getCertAlias fills the table from KeyStoreManagement.getKeyStoreInfo(true), shows the dialog,
 * and returns column 0 of the selected row when the confirm button is pressed, or null on cancel.
 * A modal dialog blocks inside show() until a button disposes it. For a modeless dialog, the
 * caller waits on the dialog's monitor until a button handler calls notify. Components are built
 * lazily by their getters, starting from initialize.
 */
package com.melvitix.pe.common.util;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * 证书和密钥选择
 *
 */
public class ChooseCert extends JDialog {

	/**
	 * Created on first use by the matching getter; none are replaced afterwards.
	 */
	private JPanel jContentPane = null;

	private JScrollPane jScrollPane = null;

	private JTable jTable = null;

	/**
	 * Each constructor hands its arguments to JDialog and then builds the same components through
	 * initialize.
	 */
	public ChooseCert() throws HeadlessException {
		super();
		initialize();
	}

	public ChooseCert(Frame owner) throws HeadlessException {
		super(owner);
		initialize();
	}

	public ChooseCert(Frame owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		initialize();
	}

	public ChooseCert(Frame owner, String title) throws HeadlessException {
		super(owner, title);
		initialize();
	}

	public ChooseCert(Frame owner, String title, boolean modal)
			throws HeadlessException {
		super(owner, title, modal);
		initialize();
	}

	public ChooseCert(Frame owner, String title, boolean modal,
			GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
		initialize();
	}

	public ChooseCert(Dialog owner) throws HeadlessException {
		super(owner);
		initialize();
	}

	public ChooseCert(Dialog owner, boolean modal) throws HeadlessException {
		super(owner, modal);
		initialize();
	}

	public ChooseCert(Dialog owner, String title) throws HeadlessException {
		super(owner, title);
		initialize();
	}

	public ChooseCert(Dialog owner, String title, boolean modal)
			throws HeadlessException {
		super(owner, title, modal);
		initialize();
	}

	public ChooseCert(Dialog owner, String title, boolean modal,
			GraphicsConfiguration gc) throws HeadlessException {
		super(owner, title, modal, gc);
		initialize();
	}

	/**
	 * Demo that opens a key store and prints the chosen alias to stderr. The no-argument
	 * constructor gives a modeless dialog, so this run takes the wait path in getCertAlias.
	 */
	public static void main(String[] args) {
		ChooseCert cert = new ChooseCert();
		KeyStoreManagement cm = new KeyStoreManagement();
		cm.setKeyStorePassword("123456");
		cm.setKeyStoreType("JKS");
		cm.setKeyStoreFileName("c:/keystore/temp/sslclient3.ks");
		System.err.println(cert.getCertAlias(cm));
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		// 300x200 fits the absolute bounds of the children: the table area is 292x121, and the
		// buttons sit at y 134 to 135.
		this.setSize(300, 200);
		this.setContentPane(getJContentPane());
		// The title bar's close does nothing, so a caller blocked in getCertAlias is released only
		// by the two buttons.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			// With a null layout, each child shows only because its getter calls setBounds.
			jContentPane.setLayout(null);
			jContentPane.add(getJScrollPane(), null);
			jContentPane.add(getJButton(), null);
			jContentPane.add(getJButton1(), null);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jTable
	 * 
	 * @return javax.swing.JTable
	 */
	private JTable getJTable() {
		if (jTable == null) {
			jTable = new JTable();
		}
		return jTable;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getJTable());
			jScrollPane.setBounds(0, 0, 292, 121);
		}
		return jScrollPane;
	}

	/**
	 * Set by getCertAlias before updateList reads it; updateList needs it to be non-null.
	 */
	private KeyStoreManagement cm;

	private void updateList() {
		// The cast holds because new JTable() creates a DefaultTableModel.
		DefaultTableModel dataModel = (DefaultTableModel) getJTable().getModel();
		Vector columeNames = new Vector();
		columeNames.add("代号");
		columeNames.add("类型");
		columeNames.add("证书数");
		columeNames.add("证书DN");
		columeNames.add("发行者DN");
		// Replaces every row and the five headers. The confirm button reads column 0 of the chosen
		// row as a String, so each row must carry the alias first.
		dataModel.setDataVector(cm.getKeyStoreInfo(true), columeNames);
	}

	private JButton jButton = null;

	private JButton jButton1 = null;

	/**
	 * Stays null unless confirm is pressed while a row is selected.
	 */
	private String selectedAlias;

	public String getCertAlias(KeyStoreManagement cm) {
		this.cm = cm;
		// Cleared so a cancel after an earlier confirmed call returns null, not the old alias.
		selectedAlias = null;
		updateList();
		// A modeless dialog, such as the ownerless one of the no-argument constructor, returns from
		// show() at once, and the caller then waits for a button's notify.
		this.show();
		if (!isModal()) {
			synchronized (this) {
				try {
					wait();
				} catch (InterruptedException e) {
					// On interrupt, the method goes on to hide the dialog and return whatever
					// selectedAlias holds at that moment.
					e.printStackTrace();
				}
			}
		}
		this.setVisible(false);
		return selectedAlias;
	}

	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setBounds(20, 135, 66, 24);
			jButton.setText("确认");
			jButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println("actionPerformed()");
					int row = getJTable().getSelectedRow();
					// With no row selected, getSelectedRow gives -1 and the click is ignored. The
					// dialog stays open and a waiting caller keeps waiting.
					if (row != -1) {
						selectedAlias = (String) getJTable().getModel().getValueAt(
								row, 0);
						// dispose ends a modal show(). A modeless caller is instead woken by the
						// notify below.
						dispose();
						if (!isModal()) {
							// notify must run while holding the same monitor that getCertAlias
							// waits on, or it throws IllegalMonitorStateException.
							synchronized (ChooseCert.this) {
								ChooseCert.this.notify();
							}
						}
					}
				}
			});
		}
		return jButton;
	}

	/**
	 * This method initializes jButton1
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButton1() {
		if (jButton1 == null) {
			jButton1 = new JButton();
			jButton1.setBounds(161, 134, 76, 27);
			jButton1.setText("取消");
			jButton1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.out.println("actionPerformed()");
					// selectedAlias is left at the null set in getCertAlias, so cancel returns
					// null.
					dispose();
					// release a caller blocked in getCertAlias
					if (!isModal()) {
						synchronized (ChooseCert.this) {
							ChooseCert.this.notify();
						}
					}
				}
			});
		}
		return jButton1;
	}

}
