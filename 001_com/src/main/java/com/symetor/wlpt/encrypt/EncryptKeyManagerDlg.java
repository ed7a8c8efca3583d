/*
 * Shows a fixed-size Swing dialog where an operator enters a transaction password to generate or
 * look up the client's Base64 DESede key through RequestManager.getEncryptKey, and then shows that
 * key in a text field. initDialog fills the customer and operator IDs from GlobalConfigInfo, and
 * main calls it after the dialog is shown. makeKey sends request code "0" only after a
 * confirmation prompt, and queryKey sends code "1". Both report results in message boxes and only
 * print exceptions.
 */
package com.symetor.wlpt.encrypt;

import com.symetor.wlpt.util.GlobalConfigInfo;
import com.symetor.wlpt.util.RequestManager;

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
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * 
 * Filename:    EncryptKeyManagerDlg.java 
 * Description: 外联客户端DESede算法秘钥管理界面
 *
 */
public class EncryptKeyManagerDlg extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField textCustId;
	private JTextField textOperId;
	private JPasswordField passwordField;
	private JLabel lbTips;
	private JTextField textKey;

	/**
	 * Create the dialog.
	 */
	public EncryptKeyManagerDlg() {
		setResizable(false);
		setTitle("外联客户端秘钥管理"); 
		setBounds(100, 100, 440, 274);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, every component below is placed by its absolute setBounds rectangle.
		// Resizing is therefore turned off, and moving a field means editing its coordinates.
		contentPanel.setLayout(null);
		
		JLabel lbCustIdLabel = new JLabel("客户号："); 
		lbCustIdLabel.setBounds(39, 22, 71, 15);
		contentPanel.add(lbCustIdLabel);
		
		JLabel lbOperIdLabel = new JLabel("操作员号："); 
		lbOperIdLabel.setBounds(39, 66, 71, 15);
		contentPanel.add(lbOperIdLabel);
		
		textCustId = new JTextField();
		textCustId.setBounds(120, 19, 279, 21);
		contentPanel.add(textCustId);
		textCustId.setColumns(10);
		
		textOperId = new JTextField();
		textOperId.setBounds(119, 63, 280, 21);
		contentPanel.add(textOperId);
		textOperId.setColumns(10);
		
		JLabel lbPassword = new JLabel("交易密码："); 
		lbPassword.setBounds(39, 111, 71, 15);
		contentPanel.add(lbPassword);
		
		passwordField = new JPasswordField();
		passwordField.setBounds(120, 108, 279, 21);
		contentPanel.add(passwordField);
		
		JLabel lbEncryptKey = new JLabel("秘钥："); 
		lbEncryptKey.setBounds(40, 155, 70, 15);
		contentPanel.add(lbEncryptKey);
		
		lbTips = new JLabel("");
		lbTips.setForeground(Color.RED);
		lbTips.setBounds(50, 188, 324, 15);
		contentPanel.add(lbTips);
		
		textKey = new JTextField();
		textKey.setBounds(120, 152, 279, 21);
		contentPanel.add(textKey);
		textKey.setColumns(10);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton makeKeyButton = new JButton("生成秘钥"); 
				makeKeyButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						makeKey();
					}
				});
				buttonPane.add(makeKeyButton);
				getRootPane().setDefaultButton(makeKeyButton);
			}
			
			{
				JButton queryKeyButton = new JButton("查询秘钥"); 
				queryKeyButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						queryKey();
					}
				});
				buttonPane.add(queryKeyButton);
				// This second setDefaultButton replaces the one set for the generate button, so
				// pressing Enter runs a query, not a key generation.
				getRootPane().setDefaultButton(queryKeyButton);
			}
			
			{
				JButton cancelButton = new JButton("关闭"); 
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						// Ends the whole JVM instead of disposing the dialog, so nothing else in
						// the process keeps running.
						System.exit(0);
					}
				});
				buttonPane.add(cancelButton);
			}
		}
	}
	
	/**
	 * 生成秘钥
	 */
	private void makeKey() {
		// getText on a JPasswordField returns the password as a String. A blank or all-space entry
		// stops here, before any request is sent.
		String sPassword = passwordField.getText().trim();
		if(sPassword == null || "".equals(sPassword)) {
			ShowMessage("操作员交易密码不能为空");
			return ;
		}
		
		int nChoose = JOptionPane.showConfirmDialog(null, "新生成的秘钥将替换旧秘钥（假如已生成过），请您确认是否生成秘钥？", "外联客户端秘钥管理", JOptionPane.YES_NO_OPTION);
		// A new key replaces the old one, so any answer other than Yes cancels generation,
		// including closing the confirm box.
		if(nChoose != JOptionPane.YES_OPTION) return;
		
		try {
			// A null result means no key came back. Exceptions only go to the stack trace, so the
			// user sees no message in that case.
			String sBase64Key = RequestManager.getEncryptKey("0", sPassword);
			if(sBase64Key == null) ShowMessage("生成秘钥失败");
			else {
				ShowMessage("生成秘钥成功,请您妥善保管好秘钥。");
				textKey.setText(sBase64Key);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询秘钥
	 */
	private void queryKey() {
		String sPassword = passwordField.getText().trim();
		if(sPassword == null || "".equals(sPassword)) {
			ShowMessage("操作员交易密码不能为空");
			return ;
		}
		
		try {
			// This is the same request code DESedeCoder uses to load its key, but here it carries
			// the operator's password instead of null.
			String sBase64Key = RequestManager.getEncryptKey("1", sPassword);
			if(sBase64Key == null) ShowMessage("查询秘钥失败");
			else {
				ShowMessage("查询秘钥成功,请您妥善保管好秘钥");
				textKey.setText(sBase64Key);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void ShowMessage(String sMessgae) {
		JOptionPane.showMessageDialog(null, sMessgae, "外联客户端秘钥管理", JOptionPane.INFORMATION_MESSAGE);
	}

	public void initDialog() {
		textCustId.setText(GlobalConfigInfo.getCustId());
		textOperId.setText(GlobalConfigInfo.getOperId());
	}
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			EncryptKeyManagerDlg dialog = new EncryptKeyManagerDlg();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			// Runs after setVisible, so the ID fields are filled only once the dialog is on
			// screen. makeKey and queryKey never read these fields.
			dialog.initDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
