/*
 * Shows the configured users in a read-only, single-selection table of customer number, operator
 * number and stored password, which is loaded once from MutilUsersConfigXml when the dialog is
 * built. Add and modify open a modal WlptUserInfoSettingDlg and read its nResult and userInfo
 * after it closes. They then write the row, with the password passed through CAST5 encrypt, and
 * save. Delete removes the row and saves. Every save rewrites the whole configuration from the
 * table rows, so the table model is the working copy.
 */
package com.symetor.wlpt.mutilusers;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import jet.encrypt.CAST5;

public class MutilUsersConfigDlg extends JDialog {
	private final JPanel contentPanel = new JPanel();
	private JTable table;

	/**
	 * Refuses every cell edit, so rows change only through the buttons and always match what
	 * saveConfigData writes.
	 */
	class MyDefaultTableModel extends DefaultTableModel {
	    public MyDefaultTableModel(Object[][] cellData, String[] columnName) {
	        super(cellData, columnName);
	    }

	    public boolean isCellEditable(int row, int column) {
	        return false;
	    }
	}
		    
	/**
	 * Created at the end of the constructor, after loadConfigData, which never uses it; only the
	 * button handlers call encrypt.
	 */
	CAST5 cast5 = null;
	
	/**
	 * Create the dialog.
	 */
	public MutilUsersConfigDlg() {
		setTitle("外联平台客户端多用户设置");
		setBounds(100, 100, 573, 407);
		this.setLocationRelativeTo(null);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		
		table = new JTable();
		String [] strColumnNames = new String[3];
		strColumnNames[0] = "客户号";
		strColumnNames[1] = "操作员号";
		strColumnNames[2] = "密码";
		
		String [][] strData = new String[0][];
		table.setModel(new MyDefaultTableModel(strData, strColumnNames));
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		contentPanel.add(new JScrollPane(table),BorderLayout.CENTER);
		
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);

			JLabel lblNewLabel = new JLabel("提示：操作员密码已加密显示。");
			lblNewLabel.setForeground(Color.RED);
			buttonPane.add(lblNewLabel);
			{
				JButton btnAdd = new JButton("新增");
				btnAdd.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent arg0) {
						WlptUserInfoSettingDlg dialog = new WlptUserInfoSettingDlg(null);
						dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
						dialog.setModal(true);
					    dialog.setVisible(true);
					    // The dialog is modal, so setVisible blocks until it closes. nResult is 1
					    // only after a valid confirm; cancel or close leaves the table unchanged.
					    if (dialog.nResult == 1) {
					    	// Only the new password is encrypted here. Loaded rows keep their
					    	// stored text, so the password column always holds the form that gets
					    	// saved.
					    	MutilUsersConfig userInfo = dialog.userInfo;
					    	((DefaultTableModel )table.getModel()).addRow(new String[] {userInfo.getsCustId(),userInfo.getsUserId(),cast5.encrypt(userInfo.getsPassword())});
					    	saveConfigData();
					    }
					}
				});
				buttonPane.add(btnAdd);
			}
			{
				JButton btnModify = new JButton("修改");
				btnModify.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
					    int nSelected = table.getSelectedRow();
					    if (nSelected == -1) {
					    	return ;
					    }
					    // Row 0 stays fixed: selecting it shows a warning and changes nothing.
					    // With no selection (-1) the handler returns silently.
					    if (nSelected == 0) {
					    	JOptionPane.showMessageDialog(null, "第一个客户不能修改", "提示", JOptionPane.WARNING_MESSAGE);
					    	return ;
					    }
					    // The row's values, including the already encrypted password, go to the
					    // edit dialog, which pre-fills only the two ids.
					    MutilUsersConfig userInfo = new MutilUsersConfig();
					    userInfo.setsCustId((String )table.getModel().getValueAt(nSelected, 0));
					    userInfo.setsUserId((String )table.getModel().getValueAt(nSelected, 1));
					    userInfo.setsPassword((String )table.getModel().getValueAt(nSelected, 2));

					    WlptUserInfoSettingDlg dialog = new WlptUserInfoSettingDlg(userInfo);
						dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
						dialog.setModal(true);
					    dialog.setVisible(true);
					    if (dialog.nResult == 1) {
					    	userInfo = dialog.userInfo;
					    	table.getModel().setValueAt(userInfo.getsCustId(), nSelected, 0);
					    	table.getModel().setValueAt(userInfo.getsUserId(), nSelected, 1);
					    	// The newly typed password is encrypted before it replaces the stored
					    	// one.
					    	table.getModel().setValueAt(cast5.encrypt(userInfo.getsPassword()), nSelected, 2);
					    	saveConfigData();
					    }
					    
					}
				});
				buttonPane.add(btnModify);
			}
			{
				JButton btnDelete = new JButton("删除");
				btnDelete.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
					    int nSelected = table.getSelectedRow();
					    if (nSelected == -1) {
					    	return ;
					    }
					    if (nSelected == 0) {
					    	JOptionPane.showMessageDialog(null, "第一个客户不能删除", "提示", JOptionPane.WARNING_MESSAGE);
					    	return ;
					    }
					    ((DefaultTableModel )table.getModel()).removeRow(nSelected);
					    saveConfigData();
					}
				});
				buttonPane.add(btnDelete);
				// Delete is the default button, so pressing Enter with a row selected removes that
				// row and saves at once.
				getRootPane().setDefaultButton(btnDelete);
			}
			{
				JButton btnExit = new JButton("关闭");
				btnExit.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Ends the whole JVM, not just this dialog.
						System.exit(0);
					}
				});
				btnExit.setActionCommand("Cancel");
				buttonPane.add(btnExit);
			}
		}
		
		loadConfigData();
		cast5 = new CAST5();
	}
	
	/**
	 * Appends one row per stored user in file order, with the password text unchanged. It runs
	 * once on the still-empty model; a second call would append duplicate rows.
	 */
	public void loadConfigData() {
		MutilUsersConfig[] usersConfig  = com.symetor.wlpt.mutilusers.MutilUsersConfigXml.getInstance().getMutilUsersconfig();
		// no users configured yet
		if (usersConfig == null) {
			return;
		}
		for (int i = 0 ; i < usersConfig.length ;i++) {
			((DefaultTableModel )table.getModel()).addRow(new String[] {usersConfig[i].getsCustId(),usersConfig[i].getsUserId(),usersConfig[i].getsPassword()});
		}
	}
	
	/**
	 * Builds one entry per row in row order and replaces the file's whole user list; for example,
	 * three rows give three USER elements, and an empty table gives an empty array.
	 */
	public void saveConfigData() {
		int nRow = table.getModel().getRowCount();
		MutilUsersConfig[] usersConfig  = new MutilUsersConfig[nRow];
	
		for (int i = 0 ; i < nRow ;i++) {
			usersConfig[i] = new MutilUsersConfig();
			usersConfig[i].setsCustId((String )table.getModel().getValueAt(i, 0));
			usersConfig[i].setsUserId((String )table.getModel().getValueAt(i, 1));
			usersConfig[i].setsPassword((String )table.getModel().getValueAt(i, 2));
		}
		
		com.symetor.wlpt.mutilusers.MutilUsersConfigXml.getInstance().saveMutilUsersconfig(usersConfig);
	}
	
	public static void main(String[] args) {
		try {
			MutilUsersConfigDlg dialog = new MutilUsersConfigDlg();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
