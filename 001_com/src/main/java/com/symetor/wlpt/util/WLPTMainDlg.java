/*
 * A Swing dialog starts a batch file as a child process and streams its combined standard output
 * and error into a text area. main builds and shows the dialog, then calls runBat, which starts
 * the process and passes it to getInput to be read on a separate thread. The process handle is
 * kept in a field so the window-closed listener can destroy it when the dialog is disposed.
 */
package com.symetor.wlpt.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class WLPTMainDlg extends JDialog {

	private final JPanel contentPanel = new JPanel();

	private JTextArea textWlpt = null;
	/**
	 * Stays null until runBat starts the process successfully.
	 */
	private Process	  processWlpt = null;

	public static void main(String[] args) {
		try {
			WLPTMainDlg dialog = new WLPTMainDlg();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);

			dialog.runBat();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public WLPTMainDlg() {
		// windowClosed fires on dispose; with DISPOSE_ON_CLOSE set in main, closing the window
		// ends the child process.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent arg0) {
				// the process is missing when starting the batch file failed
				if (processWlpt != null) {
					processWlpt.destroy();
				}
			}
		});
		setTitle("外联平台客户端");

		setBounds(100, 100, 690, 662);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout, textWlpt's setBounds alone fixes its position and size.
		contentPanel.setLayout(null);

		textWlpt = new JTextArea();
		textWlpt.setBounds(10, 10, 654, 571);
		contentPanel.add(textWlpt);
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// OK becomes the default button, so Enter triggers it.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}

	public void runBat() {
		try {
			// The batch file is resolved against the working directory. Merging stderr into stdout
			// lets a single reader drain both streams.
			processWlpt = new ProcessBuilder("启动服务.bat").redirectErrorStream(true).start();
			getInput(processWlpt);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void getInput(final Process process) {
		// Reading on a new thread keeps runBat from blocking; the loop stops when read returns -1
		// at end of stream.
		new Thread(new Runnable() {
			public void run() {
				InputStream is = process.getInputStream();
				byte[] b = new byte[1024];
				int leng = -1;
				try {
					while ((leng = is.read(b)) != -1) {
						// Each chunk of up to 1024 bytes is decoded with the platform default
						// charset.
						String sLine = new String(b, 0, leng);
						textWlpt.append(sLine);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
