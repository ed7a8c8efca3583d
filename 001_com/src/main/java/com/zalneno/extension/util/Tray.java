/*
 * Puts a system-tray icon with a popup menu in front of the client service and turns each menu
 * choice into an action: stopping or starting the service, toggling detailed logging, showing the
 * version, sending feedback, listing saved notices, or exiting. actionPerformed dispatches on the
 * clicked item's current label, and the start/stop and log items rewrite their own labels, so the
 * label carries the state. Feedback posts a filled-in message through the shared HTTPS bridge and
 * reports the outcome in a small dialog. Notices arrive through the static showTips, which uses a
 * shared id list to keep one window per notice. The constructor also starts a background thread
 * that checks certificate expiry once a day.
 */
package com.zalneno.extension.util;

import com.symetor.wlpt.jni.WlptComm;
import com.symetor.wlpt.util.RequestManager;
import com.zalneno.adapter.httpsadapter.HttpsAdapter;
import com.zalneno.adapter.httpsadapter.MultiThreadHttpsAdapter;
import com.zalneno.adapter.httpsadapter.WebBrowserHttpsAdapter;
import com.zalneno.extension.httpsadapter.AbstractBridge;
import com.zalneno.extension.httpsadapter.HttpsAdapterSwiftlet;
import com.zalneno.extension.socketadapter.ReportTimer;
import com.zalneno.extension.socketadapter.SocketAdapterBridge;
import com.zalneno.router.swiftlets.SwiftletManagerImpl;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 外联平台托盘图标类
 */
public class Tray implements ActionListener, ItemListener {
	/**
	 * Fetched when the object is built; on platforms without tray support SystemTray.getSystemTray
	 * throws UnsupportedOperationException, so construction fails there.
	 */
	SystemTray tray = SystemTray.getSystemTray();

	/**
	 * The single tray icon, also used by CheckReboot to show balloon messages.
	 */
	TrayIcon ti;
	JFrame frame;
	/**
	 * Version window, built on first use and re-shown afterwards instead of rebuilt.
	 */
	JFrame frameVer;
	
	/**
	 * Template with x placeholders; feedback fills a parsed copy element by element, while the
	 * text it sends is produced by replacing the same placeholders in a literal copy of this
	 * string.
	 */
	public static String REQUEST_XML = "<MSG><CUST_ID>x</CUST_ID><OPER_ID>x</OPER_ID>" +
		"<FEEDBACK_TIME>x</FEEDBACK_TIME><SUGGESTION>x</SUGGESTION></MSG>";

	private static Log trace = LogFactory.getLog("trace");
	
	/**
	 * 已弹出且尚未关闭的通知id，避免重复弹出
	 */
	private static List alreadyTips = new ArrayList();

	/**
	 * The look and feel is set first so every window opened later uses it; the menu labels created
	 * here must match the strings tested in actionPerformed, since dispatch is by label.
	 */
	public Tray() {

		try {
			UIManager
					.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The Java version: "1.6" gives 6, "17" gives 17; on 5 or later, popups are not shifted to
		// fit the screen.
		if (Integer.parseInt(System.getProperty("java.specification.version").replaceFirst("^1\\.", ""))
				>= 5)
			System.setProperty("javax.swing.adjustPopupLocationToFit", "false");

		PopupMenu menu = new PopupMenu();

		MenuItem menuItem = new MenuItem("停止服务");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu.addSeparator();

		menuItem = new MenuItem("启用详细日志");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu.addSeparator();
		menuItem = new MenuItem("客户端版本");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu.addSeparator();
		menuItem = new MenuItem("问题反馈");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		menu.addSeparator();
		menuItem = new MenuItem("通知查看");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		menu.addSeparator();
		menuItem = new MenuItem("退出");
		menuItem.addActionListener(this);
		menu.add(menuItem);
		
		// Resolved relative to Tray's package on the classpath.
		Image image = Toolkit.getDefaultToolkit().getImage(
		Tray.class.getResource("images/duke.gif"));

		ti = new TrayIcon(
				image,
				"示例银行－外联平台客户端服务器",
				menu);

		// Scales the image to whatever icon size the platform tray uses.
		ti.setImageAutoSize(true);

		try {
			// If adding fails the error is only printed; the icon is still stored in ti, so later
			// displayMessage calls go to an icon that is not in the tray.
			tray.add(ti);
		} catch (AWTException e) {
			e.printStackTrace();
		}
		this.setTi(ti);

		// 检查数字证书有效期
		new CheckCADate().start();
	}

	/**
	 * Returns the text after the last dot, e.g. javax.swing.JMenuItem gives JMenuItem; a name with
	 * no dot gives lastIndexOf -1 and so the whole name.
	 */
	protected String getClassName(Object o) {
		String classString = o.getClass().getName();
		int dotIndex = classString.lastIndexOf(".");
		return classString.substring(dotIndex + 1);
	}

	public void actionPerformed(ActionEvent e) {

		// Events come from the AWT MenuItems built in the constructor, so the cast holds for them.
		MenuItem source = (MenuItem) (e.getSource());

		// The same MenuItem alternates between two branches because the start/stop and
		// detailed-log items swap labels. Any label not matched below, including 退出, exits the
		// JVM.
		String s = source.getLabel();
		if (s.equalsIgnoreCase("启动服务")) {
			// START_LOG is read after initSwiftlets; the label flips back to stop only when it
			// equals the success text, but the balloon shows whichever message was set.
			SwiftletManagerImpl.getInstance().initSwiftlets();
			// 启动成功时才切换菜单状态
			if ("启动服务器成功！".equals(WebBrowserHttpsAdapter.START_LOG)) {
				SocketAdapterBridge.WILL_SHUT_DOWN = false;
				source.setLabel("停止服务");
			}
			ti.displayMessage("外联平台客户端服务器", WebBrowserHttpsAdapter.START_LOG,
					TrayIcon.MessageType.INFO);

		} else if (s.equalsIgnoreCase("停止服务")) {
			SwiftletManagerImpl.getInstance().shutdown();
			// Static flag shared with SocketAdapterBridge; it is cleared again only by a
			// successful start.
			SocketAdapterBridge.WILL_SHUT_DOWN = true;
			source.setLabel("启动服务");

		} else if (s.equalsIgnoreCase("启用详细日志")) {
			// Only flips the static flag read by SocketAdapterBridge; nothing in this branch is
			// persisted.
			SocketAdapterBridge.WILL_SHOW_DETAIL = true;
			source.setLabel("关闭详细日志");

		} else if (s.equalsIgnoreCase("关闭详细日志")) {
			SocketAdapterBridge.WILL_SHOW_DETAIL = false;
			source.setLabel("启用详细日志");

		} else if (s.equalsIgnoreCase("重新启动")) {
			// Relative path, resolved against the working directory. needreboot=true is written
			// back before exiting; Properties.store rewrites the file without its former comments
			// or key order, and a read or write failure is swallowed while the process still
			// exits.
			String sConfFilePath = "../conf/server.properties";
			Properties pro = new Properties();
			try {
				pro.load(new FileInputStream(new File(sConfFilePath)));
				pro.setProperty("needreboot", "true");
				pro.store(new FileOutputStream(new File(sConfFilePath)), "");
			} catch (Exception e1) {
			}
			System.exit(0);

		} else if (s.equalsIgnoreCase("客户端版本")) {
			// showVersion stores the window in frameVer itself; later clicks only make it visible
			// again, which also works after its OK button disposed it.
			if (frameVer == null) {
				frameVer = showVersion();
			} else {
				frameVer.setVisible(true);
			}
		} else if (s.equalsIgnoreCase("问题反馈")) {
			feedback();
		}else if (s.equalsIgnoreCase("通知查看")) {
			showMsg();
		}else
			// 退出
			System.exit(0);
	}

	public void itemStateChanged(ItemEvent e) {

		// Prints a description of the item's new state to standard output; the cast fails for any
		// source that is not a JMenuItem.
		JMenuItem source = (JMenuItem) (e.getSource());
		String s = "Item event detected."
				+ "\n" + "    Event source: " + source.getText()
				+ " (an instance of " + getClassName(source) + ")" + "\n"
				+ "    New state: "
				+ ((e.getStateChange() == ItemEvent.SELECTED) ? "selected"
						: "unselected");
		System.out.println(s);
	}

	public static void main(String[] args) {
		Tray swing = new Tray();
		// Standalone launch; the balloon confirms the icon was created.
		swing.ti.displayMessage("success", "ok", TrayIcon.MessageType.INFO);

	}

	/**
	 * @return Returns the ti.
	 */
	public TrayIcon getTi() {
		return ti;
	}

	/**
	 * @param ti
	 *            The trayIcon to set.
	 */
	public void setTi(TrayIcon ti) {
		this.ti = ti;
	}

	/**
	 * 输入问题反馈信息
	 */
	public void feedback() {
		// 声明个Frame
		final JFrame frame = new JFrame("问题反馈");
		// 初始化各个参数
		frame.getContentPane().setLayout(new BorderLayout());
		// 设定面板 topPanel，主要添加文本内容
		JPanel topPanel = new JPanel();
		topPanel.setBorder(BorderFactory.createEtchedBorder());
		topPanel.setLayout(new BorderLayout());
		JLabel jlabel = new JLabel("外联问题反馈（字数不得多于300个）");
		final JTextArea suggestionArea = new JTextArea("");
		suggestionArea.setLineWrap(true);
		JScrollPane scroll = new JScrollPane(suggestionArea);
		topPanel.add(jlabel, BorderLayout.NORTH);
		topPanel.add(scroll, BorderLayout.CENTER);

		// 设定面板 buttonPanel，添加一个用来接收问题反馈和提供退出按钮
		JPanel buttonPanel = new JPanel();
		final JButton okButton = new JButton("确  定");
		final JButton cancelButton = new JButton("取  消");

		// One listener serves both buttons and tells them apart by event source. On OK, empty or
		// blank text shows a warning and leaves this window open; otherwise a message is posted
		// and the window closes, unless an exception occurs, in which case it is logged and the
		// window stays.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == cancelButton) {
					frame.dispose();
				} else if (e.getSource() == okButton) {
					if (suggestionArea.getText() == null
							|| "".equalsIgnoreCase(suggestionArea.getText().trim())) {
						showFrame("您的问题反馈信息为空！");
						return;
					} else {
						CustomerConfigXML ccx = CustomerConfigXML.getInstance();
						// Target URL comes from customer config node 11; nodes 0 and 1 supply the
						// customer and operator ids used below.
						String WEB_URL = ccx
								.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[11]);
						HttpsAdapter adapter = null;
						// The shared bridge may be null; then only an error is logged and the
						// window still closes.
						AbstractBridge bridge = HttpsAdapterSwiftlet.bridge;
						try {
							if (bridge != null) {
								adapter = bridge.getHttpsAdapter();

								Reader r = null;
								r = new StringReader(REQUEST_XML);
								XMLBuilder xml = null;
								xml = new XMLBuilder(r);
								if (r != null) {
									r.close();
									r = null;
								}
								// Fills the parsed copy's elements; the outgoing string below is
								// built separately from the literal template.
								xml.setElementValue(xml.getRootElement(),
										"CUST_ID",
										ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0]));
								xml.setElementValue(xml.getRootElement(),
										"OPER_ID",
										ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[1]));

								SimpleDateFormat df = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								String curr_time = df.format(new Date());
								xml.setElementValue(xml.getRootElement(),
										"FEEDBACK_TIME", curr_time);

								xml.setElementValue(xml.getRootElement(),
										"SUGGESTION", suggestionArea.getText());
								String msg = "<MSG><CUST_ID>x</CUST_ID><OPER_ID>x</OPER_ID><FEEDBACK_TIME>x</FEEDBACK_TIME><SUGGESTION>x</SUGGESTION></MSG>";

								// Each replaceFirst swaps the first tag-plus-x marker for the tag
								// plus its value, keeping the tag so only the x changes; e.g.
								// customer id C01 turns <CUST_ID>x</CUST_ID> into
								// <CUST_ID>C01</CUST_ID>.
								msg = msg
										.replaceFirst("<CUST_ID>x",
												new StringBuilder("<CUST_ID>").append(
														ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[0])) .toString());
								msg = msg
										.replaceFirst("<OPER_ID>x",
												new StringBuilder( "<OPER_ID>")
														.append(ccx.getCustomerNodeText(CustomerConfigXML.NODE_NAMES[1])).toString());
								msg = msg.replaceFirst(
										"<FEEDBACK_TIME>x",
										new StringBuilder("<FEEDBACK_TIME>")
												.append(curr_time).toString());
								// 用户输入中的 $ 和 \ 不能被当作替换语法，& < > 按XML转义
								msg = msg.replaceFirst("<SUGGESTION>x",
										Matcher.quoteReplacement(new StringBuilder("<SUGGESTION>").append(RequestManager.escapeXmlText(suggestionArea.getText())).toString()));

								// Sent as a form-style body with a msg= prefix, encoded as gb2312
								// below.
								String reqMessage = new StringBuilder("msg=")
										.append(msg).toString();
								trace.info(new StringBuilder( "reqMessage:").append(reqMessage).toString());

								trace.info(new StringBuilder("发送到监控中心的问题反馈报文： ")
												.append(reqMessage).toString());
								String result = new String(adapter.process(
										WEB_URL, reqMessage.getBytes("gb2312"),
										1));
								trace.info(new StringBuilder(
										"监控中心返回的报文：").append(result).toString());
								// Success is judged only by whether the reply contains the word
								// success anywhere.
								if (result.indexOf("success") > -1) {
									//向用户反馈问题是否成功
									showFrame("您的问题已经成功反馈！");
								} else {
									//向用户反馈问题是否成功
									showFrame("您的问题尚未反馈成功，请稍候再试！");
								}
							} else {
								trace.error("feedback():bridge is null!");
							}
							frame.dispose();
						} catch (Exception ex) {
							trace.error("catch error in feedback():", ex);
						}
					}
				}
			}
		};
		okButton.addActionListener(al);
		cancelButton.addActionListener(al);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		frame.getContentPane().add(topPanel, BorderLayout.CENTER);
		frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		frame.setBounds(200, 200, 400, 300);
		frame.setLocationRelativeTo(null);
		// The close operation is set after showing; it still takes effect because it is consulted
		// only when the user closes the window.
		frame.setVisible(true);
		// 关闭窗口时释放
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	
	/**
	 * 将表格的文本区域多行自动显示
	 *
	 */
	class TableCellTextAreaRenderer extends JTextArea 
	implements TableCellRenderer {
		/**
		 * Word wrapping is on so the preferred height grows with the number of wrapped lines.
		 */
		public TableCellTextAreaRenderer() {
		    setLineWrap(true);
		    setWrapStyleWord(true);
		}
		public Component getTableCellRendererComponent(JTable table,
		        Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Each render measures every column of this row: the text area is sized to the cell's
			// width with an effectively unlimited height, so getPreferredSize returns the height
			// of the wrapped text. The row takes the tallest, e.g. cells needing 16, 48 and 32
			// pixels give a row of 48.
			int maxPreferredHeight = 0;
		    for (int i = 0; i < table.getColumnCount(); i++) {
		        setText("" + table.getValueAt(row, i));
		        setSize(table.getCellRect(row, i, false).width,Short.MAX_VALUE);
		        maxPreferredHeight = 
		            Math.max(maxPreferredHeight, getPreferredSize().height);
		    }        

		    // Row height is set only when it changes, since setRowHeight triggers a new layout and
		    // repaint, which renders the row again.
		    if (table.getRowHeight(row) != maxPreferredHeight) {        
		        table.setRowHeight(row, maxPreferredHeight);
		    }
		    // The measuring loop left another cell's text in place, so this cell's value is set
		    // last; null shows as empty.
		    setText(value == null ? "" : value.toString());
		    return this;
		}
	}
	
	/**通知后的查看
	 */
	public void showMsg() {
		//声明一个Frame
		JFrame f = new JFrame();
		//初始化各个参数
		final Object[] head = { "通知接收时间",
				"通知发布时间", "通知等级", "通知标题", "通知内容" };
		
		// Stays null if reading or building the rows throws; the method then returns without a
		// window.
		JTable table = null;
		try {
			XMLBuilder builder = new XMLBuilder();
			// Relative path from the working directory; each element is a map of one notice's
			// fields.
			List tipList = builder.xmlFileToList("../tip/tip.xml");
			if (tipList.size() <= 0) {
				showFrame("暂无通知可查看！");
				return;
			}
			String[][] tips = null;
			// Sorted with Compare before the rows are built, so table order follows that
			// comparator.
			Collections.sort(tipList, new Compare());
			tips = new String[tipList.size()][];

			for (int i = 0; i < tipList.size(); i++) {
				Map map = (HashMap) tipList.get(i);
				// MSG_LEVEL 1 is shown as high, 2 as medium and any other value as low; a missing
				// field throws NullPointerException, caught below.
				String level = map.get("MSG_LEVEL").toString();
				if ("1".equals(level)) {
					level = "高";
				} else if ("2".equals(level)) {
					level = "中";
				} else {
					level = "低";
				}
				tips[i] = new String[] { map.get("REV_TIME").toString(),
						map.get("MSG_TIME").toString(),
						level,
						map.get("SUBJECT").toString(),
						map.get("DETAIL").toString()
						};
			}
			// 创建一个含数据模型的表格
			table = new JTable(tips, head) {

				// Makes every cell read-only.
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (table == null) {
			return;
		}

		// 设置表格可视区域大小
		table.setPreferredScrollableViewportSize(new Dimension(900, 600));
		//将表格的文本区域多行自动显示
        table.setDefaultRenderer(Object.class, 
                new TableCellTextAreaRenderer()
                );
		

		// 加入面板到容器中
		JScrollPane scrollPane = new JScrollPane(table);
		f.getContentPane().add(scrollPane, BorderLayout.CENTER);
		// Each call builds a new window, so repeated clicks open separate copies.
		f.setTitle("历史通知");
		f.pack(); // JFrame类中的方法
		f.show();
		// 关闭窗口时释放
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	/** 显示客户端版本信息 */
	public JFrame showVersion(){
		// Assigns the field as well as returning it; actionPerformed stores the result there too.
		frameVer = new JFrame("外联平台客户端版本");
		// 位置
		frameVer.setLocation(300, 250);
		frameVer.setSize(360, 230);
		// 是否可调整大小
		frameVer.setResizable(false);
		Font font = new Font("宋体", 14, 14);
		// Text comes from the static clientVer string.
		final JLabel info = new JLabel(WebBrowserHttpsAdapter.clientVer, JLabel.CENTER);
		info.setFont(font);
		info.setLocation(0, 10);

		// 设定面板 buttonPanel，添加一个退出按钮
		final JButton ok = new JButton("确  定");

		ActionListener al = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// OK disposes; a later menu click re-shows the same frame through frameVer.
				if (e.getSource() == ok) {
					frameVer.dispose();
				}
			}
		};
		ok.addActionListener(al);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(ok);
		
		frameVer.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		frameVer.getContentPane().add(info);

		frameVer.setVisible(true);
		frameVer.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		return frameVer;
	}
	
	/** 提示用户的东西 */
	private void showFrame(String tip) {
		// 声明个Frame
		final JFrame f = new JFrame("提示：");
		// 位置
		f.setLocation(300, 250);
		// Each call opens an independent fixed-size message window; callers carry on without
		// waiting for it to close.
		f.setSize(360, 230);
		// 是否可调整大小
		f.setResizable(false);
		Font font = new Font("宋体", 14, 14);
		final JLabel info = new JLabel(tip, JLabel.CENTER);
		info.setFont(font);
		info.setLocation(0, 10);

		// 设定面板 buttonPanel，添加一个退出按钮
		final JButton ok = new JButton("确  定");

		ActionListener al = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (e.getSource() == ok) {
					f.dispose();
				}
			}
		};
		ok.addActionListener(al);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(ok);
		f.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		f.getContentPane().add(info);

		f.setVisible(true);
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	
	/**
	 * 弹出通知
	 * @param listTips 通知列表
	 */
	public static void showTips(List listTips){
		// Each entry is a map with MSG_ID, SUBJECT, MSG_LEVEL and DETAIL; ids already in
		// alreadyTips are skipped, so a notice delivered again while its window is open gets no
		// second window.
		for(int i = 0 ;i < listTips.size();i++){
			Map mapTip = (HashMap)listTips.get(i);
			
			final String tipId = mapTip.get("MSG_ID").toString();
			
			if(alreadyTips.contains(tipId)){
				//已经显示过的就不显示了
				continue;
			}
			
			//声明个Frame
			final JFrame frame = new JFrame("示例银行外联平台用户通知");
			frame.getContentPane().setLayout(new BorderLayout());
			//设定面板 topPanel，主要添加文本内容
			JPanel topPanel = new JPanel();
			topPanel.setBorder(BorderFactory.createEtchedBorder());
			topPanel.setLayout(new BorderLayout());
			final JLabel jlabel = new JLabel("主题："+mapTip.get("SUBJECT").toString());
			String level = mapTip.get("MSG_LEVEL").toString();
			// The raw level is kept for the button logic, because level is overwritten with its
			// display text.
			final String tip_level = level;
			if ("1".equals(level)) {
				level = "高";
			} else if ("2".equals(level)) {
				level = "中";
			} else {
				level = "低";
			}
			
			JTextArea detailArea = new JTextArea("通知等级："+ level +"\r\n"+"详细内容："+mapTip.get("DETAIL").toString());
			detailArea.setWrapStyleWord(true);
			detailArea.setEditable(false);
			JScrollPane scroll = new JScrollPane(detailArea);
			topPanel.add(scroll, BorderLayout.CENTER);
			topPanel.add(jlabel, BorderLayout.NORTH);

			
			//设定面板 buttonPanel，添加确定按钮，一级通知另加不再提示按钮
			JPanel buttonPanel = new JPanel();
			final JButton okButton = new JButton("确  定");
			// The second button is created for every notice but added and wired only for level 1,
			// where it reads 不再提示; for other levels its label is empty and it is never shown.
			String str = "";
			if(tip_level.equals("1")){
				str = "不再提示";
			}
			final JButton cancelButton = new JButton(str);  
			ActionListener al = new ActionListener()
			{
			    public void actionPerformed(ActionEvent e)
			    {
			    	// Disposing and removing the id happen before the level check. For level 1 the
			    	// id is appended to the comma-separated ReportTimer.notips, e.g. empty becomes
			    	// 17 and 17 becomes 17,23, then saved in config node 34 and written as UTF-8;
			    	// a failed write is only logged, so the in-memory list still holds the id.
			    	if(e.getSource() == cancelButton){
			    		frame.dispose();
			    		if(alreadyTips.contains(tipId)){
			    			alreadyTips.remove(tipId);
			    		}
			    		if(!tip_level.equals("1")){
			    			return;
			    		}
			    		if(ReportTimer.notips.equals("")){
			    			ReportTimer.notips = tipId;
			    		}else{
			    			String notips = ReportTimer.notips;
			    			ReportTimer.notips = notips + "," + tipId;
			    		}
			    		
			    		//修改配置文件并且重新写入文件中
			    		CustomerConfigXML ccx = CustomerConfigXML
						.getInstance();
				        //保存不再提示的通知列表
			    		ccx.setCustomerNodeText(
								CustomerConfigXML.NODE_NAMES[34], ReportTimer.notips);
						try {
							ccx.outElementToFile(ccx.getRootElement(),
									"    ", "utf-8");
						} catch (Exception ee) {
							trace.error("catch exception when choose never show tip:", ee);
						}
					
			    	}else if(e.getSource() == okButton){
			    		frame.dispose();
			    		if(alreadyTips.contains(tipId)){
			    			alreadyTips.remove(tipId);
			    		}
			    	}
			    }
			};
			okButton.addActionListener(al);
			buttonPanel.add(okButton);
			if(tip_level.equals("1")){
				cancelButton.addActionListener(al);
				buttonPanel.add(cancelButton);
			}
			frame.getContentPane().add(topPanel, BorderLayout.CENTER);
			frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			frame.setBounds(200, 200, 350, 200);
			//对话框居中显示
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			// 关闭窗口时释放
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			
			// The id is recorded only after the window is shown; closing with the title-bar button
			// disposes without removing it, so that notice is not shown again until the process
			// restarts.
			alreadyTips.add(tipId);
			
		}
		
	}

	/**
	 * 重启提示线程
	 */
	class CheckReboot extends Thread {

		/**
		 * Kept so later reminders re-show the same hidden window instead of creating new ones.
		 */
		private JFrame jframe = null;

		public void run() {
			// Defaults apply when the file or key is missing: 1000000 transactions and a 20000 ms
			// interval. Values are trimmed; a non-numeric value throws and ends this thread.
			int iTotalCount = Integer.parseInt(getConfigValue(
					"rebootTotalTrans", "1000000").trim());
			long longCheckIntervel = Long.parseLong(getConfigValue(
					"checkIntervel", "20000").trim());

			// 总交易量小于配置值时，休眠一段时间再判断
			while (MultiThreadHttpsAdapter.iCount < iTotalCount) {
				try {
					Thread.sleep(longCheckIntervel);
				} catch (InterruptedException e1) {
				}
			}
			// 总交易量达到配置值后，定期弹出重启提示
			while (MultiThreadHttpsAdapter.iCount >= iTotalCount) {
				if (jframe != null) {
					jframe.setVisible(true);
				} else {
					jframe = showRebootTip();
				}

				try {
					Thread.sleep(longCheckIntervel);
				} catch (InterruptedException e1) {
				}
			}
		}

		/**
		 * 获取配置参数
		 * 
		 * @param skey 配置参数字段
		 * @param defaultValue 配置参数默认值
		 */
		public String getConfigValue(String skey, String defaultValue) {
			// Re-reads the file on every call; an unreadable file yields the default for that key.
			Properties pro = new Properties();
			try {
				pro.load(new FileInputStream("../conf/server.properties"));
			} catch (Exception e) {
				e.printStackTrace();
				return defaultValue;
			}

			return pro.getProperty(skey) == null ? defaultValue : pro.getProperty(skey);
		}

		/**
		 * 提示界面
		 * 
		 * 返回提示框句柄
		 */
		public JFrame showRebootTip() {
			// 创建提示窗口
			final JFrame frame = new JFrame("外联重启提示");
			frame.getContentPane().setLayout(new BorderLayout());
			// 关闭时隐藏
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			JPanel topPanel = new JPanel();
			topPanel.setBorder(BorderFactory.createEtchedBorder());
			topPanel.setLayout(new BorderLayout());
			JLabel jlabel = new JLabel("提示: ");
			JLabel jlabel1 = new JLabel("  外联平台总交易量过大，为了保障系统稳定运行，请关闭后重新启动。");
			topPanel.add(jlabel, BorderLayout.NORTH);
			topPanel.add(jlabel1, BorderLayout.CENTER);

			JPanel buttonPanel = new JPanel();
			final JButton okButton = new JButton("确  定");
			ActionListener al = new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					// 隐藏窗口并弹出托盘气泡提示信息
					frame.setVisible(false);
					// Uses the outer instance's tray icon for the balloon.
					ti.displayMessage("提示",
							"外联平台总交易量过大，为了保障系统稳定运行，请关闭后重新启动。",
							TrayIcon.MessageType.INFO);
				}
			};
			okButton.addActionListener(al);
			buttonPanel.add(okButton);

			frame.getContentPane().add(topPanel, BorderLayout.CENTER);
			frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			frame.setBounds(200, 200, 350, 200);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);

			return frame;
		}
	}

	class CheckCADate extends Thread {
		/**
		 * Set by the first reminder and reused for later ones; it stays non-null even after the
		 * window is disposed.
		 */
		public JFrame jframe = null;
		/**
		 * Cleared by the second button; once false the loop keeps sleeping but shows nothing more.
		 */
		public boolean showTip = true;

		/**
		 * 检查数字证书的有效期，在过期日前90天内提示
		 */

		public void run() {
			// The native call supplies the expiry date as text; an empty result prints one message
			// and the thread ends.
			String strExpDate = new String(WlptComm.getInvalidDate());
			if (strExpDate == null || strExpDate.trim().length() == 0) {
				System.out.println("外联系统获取证书有效期失败...");
			} else {
				Date date = new Date();
				// Characters 0-3, 5-6 and 8-9 are read as year, month and day, so yyyy-MM-dd text
				// works whatever the separators are. The current Date is edited in place, keeping
				// today's time of day; Date months are zero-based and years count from 1900.
				date.setYear(Integer.parseInt(strExpDate.substring(0, 4)) - 1900);
				date.setMonth(Integer.parseInt(strExpDate.substring(5, 7)) - 1);
				date.setDate(Integer.parseInt(strExpDate.substring(8, 10)));
				// Whole days until expiry, truncated toward zero: 45.7 days gives 45, and a date
				// already past gives zero or less, which also triggers the tip. The count is
				// computed once, before the loop, so each daily check reuses it.
				long ltemp = date.getTime() - (new Date()).getTime();
				long lExpDays = ltemp / 1000 / 3600 / 24;

				// 每24小时判断一次 - 86400000毫秒
				long lsleeptime = 60000 * 60 * 24;
				while (true) {
					if (lExpDays < 90 && showTip) {
						if (jframe == null) {
							jframe = showCheckACTip(strExpDate + "");
						} else {
							jframe.setVisible(true);
						}
					}

					// 休眠一段时间，再判断
					try {
						Thread.currentThread(); 
						Thread.sleep(lsleeptime);
					} catch (InterruptedException e1) {
					}
				}
			}
		}

		/**
		 * 提示界面
		 * 
		 * 返回提示框句柄
		 */
		public JFrame showCheckACTip(String strExpDays) {
			// 创建提示窗口
			final JFrame frame = new JFrame("示例银行外联平台-及时更新证书提示");
			// 获取内容面板
			frame.getContentPane().setLayout(new BorderLayout());
			// 关闭时隐藏
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			JPanel topPanel = new JPanel();
			topPanel.setBorder(BorderFactory.createEtchedBorder());
			topPanel.setLayout(new BorderLayout());
			JLabel jlabel = new JLabel("提示: ");
			JLabel jlabel1 = new JLabel("证书将于【" + strExpDays
					+ "】过期，请联系客户经理更换证书");
			topPanel.add(jlabel, BorderLayout.NORTH);
			topPanel.add(jlabel1, BorderLayout.CENTER);

			// 输出信息面板----------------------------------------
			JPanel buttonPanel = new JPanel();

			final JButton okButton = new JButton("确  定");
			final JButton cancelButton = new JButton("本次使用暂不提醒");
			ActionListener al = new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					// OK only hides, so the next daily pass re-shows the window; the other button
					// disposes it and stops further reminders for this process.
					if (e.getSource() == okButton) {
						frame.setVisible(false);
					} else {
						frame.dispose();
						showTip = false;
					}
				}
			};
			okButton.addActionListener(al);
			cancelButton.addActionListener(al);
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);

			// 添加面板
			frame.getContentPane().add(topPanel, BorderLayout.CENTER);

			// 显示界面
			frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			frame.setBounds(200, 200, 500, 200);
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			frame.setResizable(false);
			return frame;
		}
	}
}
