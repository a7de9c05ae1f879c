/*
 * Shows a key store's entries in a table and returns the alias of the row the user picks.
 * getCertAlias stores the key store, fills the table through loadCerts and shows the dialog; for a
 * modeless dialog it then waits on the dialog's own monitor. The OK and Cancel listeners set or
 * leave the shared certAlias field, dispose the dialog and notify that monitor. Every constructor
 * ends in initialize, which builds the panel, scroll pane, table and buttons through lazy getters,
 * so each getter returns one shared instance.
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
 * 选择使用的证书。
 */
public class ChooseCert extends JDialog
{

	private JPanel contentPanel = null;

	private JScrollPane certScrollPane = null;

	private JTable certTable = null;

    /**
     * Set at the start of each getCertAlias call and read by loadCerts, so loadCerts must run
     * after it is assigned.
     */
    private KeyStoreManagement keyStore;

    private JButton okButton = null;

    private JButton cancelButton = null;
    
    /**
     * Result shared between getCertAlias and the OK listener; it stays null when Cancel closes the
     * dialog.
     */
    private String certAlias;

    
    /**
     * This dialog is modeless, so getCertAlias blocks its caller on wait() until OK (with a row
     * selected) or Cancel calls notify(), as for any modeless dialog. A modal dialog relies on
     * show() blocking.
     */
    public ChooseCert()
        throws HeadlessException {
        super();
        initialize();
    }

    public ChooseCert(Frame owner)
        throws HeadlessException {
        super(owner);
        initialize();
    }

    public ChooseCert(Frame owner, boolean modal)
        throws HeadlessException {
        super(owner, modal);
        initialize();
    }

    public ChooseCert(Frame owner, String title)
        throws HeadlessException {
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

    public ChooseCert(Dialog owner)
        throws HeadlessException {
        super(owner);
        initialize();
    }

    public ChooseCert(Dialog owner, boolean modal)
        throws HeadlessException {
        super(owner, modal);
        initialize();
    }

    public ChooseCert(Dialog owner, String title)
        throws HeadlessException {
        super(owner, title);
        initialize();
    }

    public ChooseCert(Dialog owner, String title, boolean modal)
        throws HeadlessException {
        super(owner, title, modal);
        initialize();
    }

    public ChooseCert(Dialog owner, String title, boolean modal,
                               GraphicsConfiguration gc)
        throws HeadlessException {
        super(owner, title, modal, gc);
        initialize();
    }

    /**
     * 测试方法
     * @param args String[]
     */
    public static void main(String[] args) {
        // The no-argument constructor makes a modeless dialog, so the getCertAlias call below
        // blocks this thread on wait() until OK or Cancel is pressed.
        ChooseCert deployJar = new ChooseCert();
        
        KeyStoreManagement ksm = new KeyStoreManagement();
        ksm.setKeyStorePassword("KEYSTORE_PASSWORD");
        ksm.setKeyStoreType("JKS");
        ksm.setKeyStoreFileName("c:/keystore/temp/sslclient3.ks");
        
        System.err.println(deployJar.getCertAlias(ksm));
        
    }
    
    /**
     * 初始化
     */
    private void initialize() {
        // This fixed size fits the absolute bounds set in the getters: the scroll pane is 292 by
        // 121 at the top, and the buttons sit below it at about y 135.
        this.setSize(300, 200);
        this.setContentPane(getContentPanel());
        // Closing from the title bar does nothing, so a caller waiting in getCertAlias is released
        // only by OK or Cancel.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }

    private JPanel getContentPanel() {
        if (contentPanel == null) {
            contentPanel = new JPanel();
            // With no layout manager, each child is placed only by the setBounds call in its own
            // getter.
            contentPanel.setLayout(null);
            contentPanel.add(getCertScrollPane(), null);
            contentPanel.add(getOkButton(), null);
            contentPanel.add(getCancelButton(), null);
        }
        return contentPanel;
    }

    private JTable getCertTable() {
		if (certTable == null) {
			certTable = new JTable();
		}
		return certTable;
	}
    /**
     * Lazily creates the scroll pane that holds the certificate table.
     * @return javax.swing.JScrollPane
     */
    private JScrollPane getCertScrollPane() {
        if (certScrollPane == null) {
            certScrollPane = new JScrollPane();
            certScrollPane.setViewportView(getCertTable());
            certScrollPane.setBounds(0, 0, 292, 121);
        }
        return certScrollPane;
    }
    
    /**
     * 装载证书信息
     */
    private void loadCerts() {
        // The cast holds because the no-argument JTable constructor installs a DefaultTableModel.
        DefaultTableModel certModel = (DefaultTableModel)getCertTable().getModel();
        Vector vector = new Vector();
        vector.add("代号");
        vector.add("类型");
        vector.add("证书数");
        vector.add("证书DN");
        vector.add("发行者DN");
        // setDataVector replaces all rows and columns on each call. OK reads column 0 of the
        // selected row as the alias, so each row from getKeyStoreInfo must carry the alias first.
        certModel.setDataVector(keyStore.getKeyStoreInfo(true), vector);
    }
    
    /**
     * Choose certificate.
     * @param ksm
     * @return the selected alias, or null if none was chosen
     */
    public String getCertAlias(KeyStoreManagement ksm) {
        this.keyStore = ksm;
        // Cleared first so that a call ending in Cancel returns null rather than the alias from an
        // earlier OK.
        certAlias = null;
        loadCerts();
        // For a modal dialog show() blocks until OK or Cancel disposes it; for a modeless one it
        // returns at once and the wait below takes over.
        this.show();
        if (!isModal()) {
            synchronized(this) {
                try {
                    this.wait();
                }
                catch (InterruptedException e) {
                    // On interrupt the trace is printed and the method returns whatever certAlias
                    // holds at that moment, possibly null.
                    e.printStackTrace();
                }
            }    
        }
        // OK and Cancel have already disposed the dialog; this only hides it.
        this.setVisible(false);
        
        return certAlias;
    }
    
    
    /**
     * This method initializes okButton	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getOkButton() {
        if (okButton == null) {
            okButton = new JButton();
            okButton.setBounds(20, 135, 66, 24);
            okButton.setText("确认");
            okButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        System.out.println("actionPerformed()");
                        int selectedRow = getCertTable().getSelectedRow();
                        // getSelectedRow gives -1 when nothing is selected; OK then leaves the
                        // dialog open and does not notify, so a waiting caller keeps waiting.
                        if (selectedRow != -1) {
                            // Selecting the second row (index 1), for example, returns that row's
                            // first cell as the alias.
                            certAlias = (String)getCertTable().getModel().getValueAt(selectedRow, 0);
                            dispose();
                            if (!isModal()) {
                                // notify must hold the same monitor that getCertAlias waits on,
                                // which is the dialog instance and not the anonymous listener.
                                synchronized(ChooseCert.this) {
                                    ChooseCert.this.notify();
                                }
                            }
                        }
                    }
                });
        }
        return okButton;
    }
    
    
    /**
     * This method initializes cancelButton 
     *  
     * @return javax.swing.JButton  
     */
    private JButton getCancelButton() {
        if (cancelButton == null) {
            cancelButton = new JButton();
            cancelButton.setBounds(161, 134, 76, 27);
            cancelButton.setText("取消");
            cancelButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        System.out.println("actionPerformed()");
                        dispose();
                        // release a caller blocked in getCertAlias
                        if (!isModal()) {
                            synchronized(ChooseCert.this) {
                                ChooseCert.this.notify();
                            }
                        }
                    }
                });
        }
        return cancelButton;
    }
}
