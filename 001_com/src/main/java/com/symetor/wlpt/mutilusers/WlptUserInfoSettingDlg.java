/*
 * Collects one user's customer number, operator number and password in a form and returns them
 * through two public fields. After the dialog closes, the caller reads nResult and userInfo. The
 * confirm button sets nResult to 1 only when all three trimmed fields are non-empty, and fills
 * userInfo with a new object holding those values. Passing an existing config switches the confirm
 * label and pre-fills the two ids.
 */
package com.symetor.wlpt.mutilusers;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class WlptUserInfoSettingDlg extends JDialog {
	private final JPanel contentPanel = new JPanel();
	private JTextField textCustId;
	private JTextField textUserId;
	private JPasswordField passUserPassword;

	/**
	 * Stays 0 on cancel or window close.
	 */
	public int nResult = 0;
	/**
	 * Holds the passed config, or null for a new user. A confirm replaces it with a new object, so
	 * the caller's object is never changed.
	 */
	public MutilUsersConfig userInfo = null;

	/**
	 * Create the dialog.
	 */
	public WlptUserInfoSettingDlg(MutilUsersConfig config) {
		if (config != null)
		{
			userInfo = config;
		}
		setTitle("新增外联平台客户端客户信息");
		setBounds(100, 100, 372, 214);
		this.setLocationRelativeTo(null);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, each component sits at the absolute bounds set below.
		contentPanel.setLayout(null);

		JLabel labelCustId = new JLabel("客户号");
		labelCustId.setBounds(53, 27, 54, 15);
		contentPanel.add(labelCustId);

		textCustId = new JTextField();
		textCustId.setBounds(123, 24, 198, 21);
		contentPanel.add(textCustId);
		textCustId.setColumns(10);

		JLabel lblOperNo = new JLabel("操作员号");
		lblOperNo.setBounds(53, 65, 54, 15);
		contentPanel.add(lblOperNo);

		textUserId = new JTextField();
		textUserId.setBounds(123, 62, 198, 21);
		contentPanel.add(textUserId);
		textUserId.setColumns(10);

		JLabel lblOperPwd = new JLabel("操作员密码");
		lblOperPwd.setBounds(53, 102, 67, 15);
		contentPanel.add(lblOperPwd);

		JSeparator separator = new JSeparator();
		separator.setBounds(10, 145, 1, 2);
		contentPanel.add(separator);

		passUserPassword = new JPasswordField();
		passUserPassword.setBounds(123, 99, 198, 21);
		contentPanel.add(passUserPassword);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = null;
				if (config != null) {
					okButton = new JButton("修改");
				} else {
					okButton = new JButton("新增");
				}
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Checks run in field order and stop at the first empty field after
						// trimming; for example, an id of only spaces is rejected and the dialog
						// stays open.
						if ("".equals(textCustId.getText().trim())) {
							JOptionPane.showMessageDialog(null, "客户号不能为空", "提示", JOptionPane.ERROR_MESSAGE);
							return;
						}
						if ("".equals(textUserId.getText().trim())) {
							JOptionPane.showMessageDialog(null, "操作员号不能为空", "提示", JOptionPane.ERROR_MESSAGE);
							return;
						}
						if ("".equals(passUserPassword.getText().trim())) {
							JOptionPane.showMessageDialog(null, "操作员密码", "提示", JOptionPane.ERROR_MESSAGE);
							return;
						}
						// Reached only when all three checks pass.
						nResult = 1;
						userInfo = new MutilUsersConfig();
						userInfo.setsCustId(textCustId.getText().trim());
						userInfo.setsUserId(textUserId.getText().trim());
						userInfo.setsPassword(passUserPassword.getText().trim());
						dispose();
					}
				});
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton btnCancel = new JButton("取消");
				btnCancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Closes without touching nResult or userInfo.
						dispose();
					}
				});
				buttonPane.add(btnCancel);
			}
		}
		// Only the ids are filled, so the password must be typed again on every edit, because an
		// empty password fails validation.
		if (config != null)
		{
			textCustId.setText(userInfo.getsCustId());
			textUserId.setText(userInfo.getsUserId());
		}
	}
}
