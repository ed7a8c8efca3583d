/*
 * Shows an AWT applet form for client settings and fills it from the CustomerConfigXML singleton,
 * ../conf/Proxy.ini and ../conf/log4j.properties. On confirm, it checks the input and writes it
 * back to those stores and to ../conf/server.properties. init builds the form, loads the values
 * and wires an item listener that greys out the proxy and special-line fields, plus the confirm
 * action, which checks proxy and special-line input, calls initialServerProperties and then
 * rewrites Proxy.ini. initialServerProperties checks the core fields, edits the two property files
 * and sets many XML nodes, rewriting the host part of stored request URLs through getIp and
 * getOldServletUrl, before saving the XML. The contact values reach it through instance fields, so
 * the action assigns them first, and main hosts the applet in a Frame and calls init and start by
 * hand.
 */
package com.zalneno.extension.util;

import com.zalneno.tools.awt.GridBagManager;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.border.EtchedBorder;

import jet.encrypt.CAST5;

/**
 * Wraps up properties initialization
 * 
 */

public class InitialApplet extends Applet
{

    static final long serialVersionUID = 12345678L;

    // 保存操作员的姓名，电话或者Email，
    private String oper_name = "";

    /**
     * Filled, together with oper_name and eMail, from the contact fields by the confirm action
     * just before initialServerProperties runs; that method writes all three to the XML config
     * from these fields, not from parameters.
     */
    private String telephone = "";

    private String eMail = "";

    // 区分新旧接口客户的标志
    private boolean isNewCustomer = false;

    // 区分是否是国税外联
    private boolean isGswlCustomer = false;

    /**
     * Does nothing; all building happens in init, so a caller that constructs the applet directly,
     * as main does, must call init before showing it.
     */
    public InitialApplet()
    {

    }

    /**
     * Builds the whole form in one pass: it creates the controls, lays them out, fills them from
     * the XML config and the two ../conf files, then attaches listeners. The controls are locals
     * captured by the anonymous listeners, so any new input must be both laid out here and read
     * inside the confirm action, which is the only place their values are collected for saving.
     */
    @Override
    public void init()
    {

        // The same singleton instance is later updated by initialServerProperties, which reads
        // TRADE_ROAD from it again instead of reusing sTradeRoad.
        CustomerConfigXML ccx = CustomerConfigXML.getInstance();
        // Upper-cased so the B2C label choice and the B2B-only tax row below match whatever case
        // is stored; initialServerProperties compares the raw text, so only an exact B2B or B2C
        // takes its branch there.
        String sTradeRoad = ccx.getCustomerNodeText("TRADE_ROAD").toUpperCase();

        // Relative path, resolved against the working directory like every ../conf path in this
        // class, so the tool has to be started from a directory whose parent holds conf.
        System.setProperty("log4j.configuration", "../conf/log4j.properties");
        // Given 36 columns, as is the proxy IP field below; the other text fields use the default
        // constructor.
        TextField routerTF = new TextField("", 36);
        TextField operTF = new TextField();
        // Masked field, filled below with the decrypted stored password and read back with getText
        // in the confirm action.
        JPasswordField passwordTF = new JPasswordField();
        TextField portTF = new TextField();

        // 代理的设置
        TextField IPAddr = new TextField("", 36);
        TextField ProxyPort = new TextField();
        TextField Username = new TextField();
        JPasswordField PWD = new JPasswordField();
        JCheckBox bNeedProxy = new JCheckBox();
        JCheckBox bNeedEncryptLog = new JCheckBox();// 日志加密
        // 日志大小和日志个数
        TextField LogSize = new TextField();
        TextField LogNumber = new TextField();

        // One panel holds every label and input; it goes in the centre of the applet's
        // BorderLayout, with the buttons below it.
        JPanel jpanel = new JPanel();

        jpanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

        GridBagManager gridbagmanager = new GridBagManager(jpanel);

        // Passed as the last argument of every addAt call and post-incremented on each row's final
        // call, so rows are numbered 0, 1, 2 and so on in the order written. The other number is 0
        // for labels, 1 for controls and 2 for the star marker on required rows.
        int nLineNum = 0;
        String sNotEmptyTips = " *";
        String sCustLabelName = "客户号:";
        // For the B2C trade road only the label text changes; the field still loads from CUST_ID.
        if ("B2C".equals(sTradeRoad)) {
            sCustLabelName = "商户号:";
        }
        gridbagmanager.addAt(jpanel, new JLabel(sCustLabelName), 0, nLineNum);
        gridbagmanager.addAt(jpanel, routerTF, 1, nLineNum);
        gridbagmanager.addAt(jpanel, new JLabel(sNotEmptyTips), 2, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("操作员号:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, operTF, 1, nLineNum);
        gridbagmanager.addAt(jpanel, new JLabel(sNotEmptyTips), 2, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("交易密码:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, passwordTF, 1, nLineNum);
        gridbagmanager.addAt(jpanel, new JLabel(sNotEmptyTips), 2, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("监听端口:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, portTF, 1, nLineNum);
        gridbagmanager.addAt(jpanel, new JLabel(sNotEmptyTips), 2, nLineNum++);
        // Rows from here on carry no star marker. Log, proxy, special-line, contact and
        // customer-type inputs are not checked for emptiness, except the proxy and special-line
        // fields when their boxes are ticked.
        gridbagmanager.addAt(jpanel, new JLabel("日志加密:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, bNeedEncryptLog, 1, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("日志大小:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, LogSize, 1, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("日志个数:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, LogNumber, 1, nLineNum++);

        gridbagmanager.addAt(jpanel, new JLabel("使用代理:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, bNeedProxy, 1, nLineNum++);

        // Proxy address, port, user and password rows. Their values come from Proxy.ini rather
        // than the XML config, and saving writes them back there.
        gridbagmanager.addAt(jpanel, new JLabel("IP地址:"), 0, nLineNum);
        IPAddr.setBackground(Color.lightGray);
        gridbagmanager.addAt(jpanel, IPAddr, 1, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("端口号:"), 0, nLineNum);
        ProxyPort.setBackground(Color.lightGray);
        gridbagmanager.addAt(jpanel, ProxyPort, 1, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("用户名:"), 0, nLineNum);
        Username.setBackground(Color.lightGray);
        gridbagmanager.addAt(jpanel, Username, 1, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("密码:"), 0, nLineNum);
        PWD.setBackground(Color.lightGray);
        gridbagmanager.addAt(jpanel, PWD, 1, nLineNum++);
        // 专线设置
        JCheckBox bNeedSpe = new JCheckBox();

        // Special-line address and port start grey and are enabled from SPECIAL_LINE further down.
        // The confirm action rejects an address containing a slash, because the value is spliced
        // into request URLs as host:port.
        TextField SpeIP = new TextField();
        TextField SpePort = new TextField();
        gridbagmanager.addAt(jpanel, new JLabel("使用专线:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, bNeedSpe, 1, nLineNum++);

        gridbagmanager.addAt(jpanel, new JLabel("IP地址:"), 0, nLineNum);
        SpeIP.setBackground(Color.lightGray);
        gridbagmanager.addAt(jpanel, SpeIP, 1, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("端口号:"), 0, nLineNum);
        SpePort.setBackground(Color.lightGray);
        gridbagmanager.addAt(jpanel, SpePort, 1, nLineNum++);

        // 联系人信息
        TextField name = new TextField();
        TextField tel = new TextField();
        TextField mail = new TextField();
        // Contact rows; on confirm their text is copied into oper_name, telephone and eMail, and
        // saved to the XML from those fields.
        gridbagmanager.addAt(jpanel, new JLabel("联系人姓名:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, name, 1, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("联系电话:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, tel, 1, nLineNum++);
        gridbagmanager.addAt(jpanel, new JLabel("电子邮箱:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, mail, 1, nLineNum++);

        // 记录到底是新接口还是旧接口客户
        JCheckBox isNewCust = new JCheckBox();

        // Ticked at load only when IS_NEW_CUST is TRUE. Its state is passed to
        // initialServerProperties, which stores it only for the B2B or B2C trade roads.
        gridbagmanager.addAt(jpanel, new JLabel("新一代客户:"), 0, nLineNum);
        gridbagmanager.addAt(jpanel, isNewCust, 1, nLineNum++);

        // 国税外联客户
        JCheckBox chkBoxGSCustomer = new JCheckBox();
        // The checkbox exists for every trade road so the confirm action can always read it, but
        // it is shown, and can be ticked, only for B2B. For other roads it stays unticked, and
        // saving writes GS_VERSION FALSE and MESSAGE_TYPE 0.
        if ("B2B".equals(sTradeRoad)) {
            gridbagmanager.addAt(jpanel, new JLabel("国税外联:"), 0, nLineNum);
            gridbagmanager.addAt(jpanel, chkBoxGSCustomer, 1, nLineNum++);

            // The box is pre-ticked when GS_VERSION is TRUE in any case, and isGswlCustomer
            // records the same for this instance.
            String isGsCustomer = ccx.getCustomerNodeText("GS_VERSION").toUpperCase();
            if ("TRUE".equals(isGsCustomer)) {
                // 默认为国税外联客户
                chkBoxGSCustomer.setSelected(true);
                isGswlCustomer = true;
            }
        }

        gridbagmanager.addAt(jpanel, new JLabel("提示："), 0, nLineNum);
        // This red label is also the status line: every message from the confirm action and from
        // initialServerProperties, including the final success or failure text, replaces this
        // hint.
        JLabel jlabel = new JLabel("带星号为必输项，完成后点确定按钮保存。");
        jlabel.setForeground(Color.red);
        gridbagmanager.addAt(jpanel, jlabel, 1, nLineNum++);

        // The applet gets a BorderLayout so the grid panel fills the centre and the button row
        // sits at the bottom.
        setLayout(new BorderLayout());
        add("Center", jpanel);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        JButton createButton = new JButton("确定");
        // 显示已有的配置信息对于一些信息

        routerTF.setText(ccx.getCustomerNodeText("CUST_ID"));
        operTF.setText(ccx.getCustomerNodeText("OPER_ID"));
        name.setText(ccx.getCustomerNodeText("OPER_NAME"));
        tel.setText(ccx.getCustomerNodeText("TEL"));
        mail.setText(ccx.getCustomerNodeText("MAIL"));
        // The stored password is kept encrypted. It is decrypted with CAST5 only when non-empty,
        // so an unset password leaves the field blank; initialServerProperties encrypts it again
        // before storing.
        String sPassword = ccx.getCustomerNodeText("PASSWORD");

        if (sPassword != null && !"".equals(sPassword))
        {
            CAST5 cast5 = new CAST5();
            passwordTF.setText(cast5.decrypt(ccx.getCustomerNodeText("PASSWORD")));
        }
        // Saving writes the entered port both into server.properties as listen.port and into the
        // XML through an indexed NODE_NAMES entry.
        portTF.setText(ccx.getCustomerNodeText("PORT"));

        // 尝试从文件读取代理相关信息，若失败则显示默认值
        Properties pro = new Properties();
        // Stays empty when Proxy.ini is missing or unreadable, which leaves the proxy box unticked
        // and its fields disabled.
        String sUse = "";
        try
        {
            File fileini = new File("../conf/Proxy.ini");
            if (fileini.exists())
            {
                FileInputStream fis = new FileInputStream(fileini);
                // The confirm action writes Proxy.ini with [UseProxy] and [Proxy] header lines.
                // Properties.load reads those as keys with empty values, so only the key=value
                // lines matter and the section names are never checked.
                pro.load(fis);
                fis.close();
                IPAddr.setText(pro.getProperty("IP"));
                ProxyPort.setText(pro.getProperty("Port"));
                Username.setText(pro.getProperty("User"));
                PWD.setText(pro.getProperty("Password"));
                // If the file has no Use key, getProperty returns null and toUpperCase throws. The
                // catch below prints the stack trace, the four fields already set keep their
                // values, and the box stays unticked.
                sUse = pro.getProperty("Use").toUpperCase();
            }

        }
        catch (Exception e1)
        {

            e1.printStackTrace();
        }

        if ("TRUE".equals(sUse))
        {
            bNeedProxy.setSelected(true);
        }
        // The proxy fields follow the box's loaded state here, but their colour is not touched, so
        // at load they stay grey even when enabled.
        boolean enabled = bNeedProxy.isSelected();

        IPAddr.setEnabled(enabled);
        ProxyPort.setEnabled(enabled);
        Username.setEnabled(enabled);
        PWD.setEnabled(enabled);

        // 日志
        Properties proLog4j = new Properties();
        try
        {
            // Only the A2 appender's size and backup count are shown; saving writes the entered
            // values to both A2 and A3. A missing file leaves both fields empty.
            File log4jInit = new File("../conf/log4j.properties");
            if (log4jInit.exists())
            {
                FileInputStream fis = new FileInputStream(log4jInit);
                proLog4j.load(fis);
                fis.close();
                LogSize.setText(proLog4j.getProperty("log4j.appender.A2.MaxFileSize"));
                LogNumber.setText(proLog4j.getProperty("log4j.appender.A2.MaxBackupIndex"));
            }
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        // 专线和代理复选框的事件监听器
        ItemListener itemListener = new ItemListener()
        {
            // One listener serves both checkboxes and tells them apart by the event's item, so
            // each box only toggles its own group of fields. On each change it enables or disables
            // the group and switches its background between white and light grey.
            public void itemStateChanged(ItemEvent e)
            {
                Object item = e.getItem();
                if (item.equals(bNeedSpe))
                {
                    boolean isEnabled = bNeedSpe.isSelected();
                    SpeIP.setEnabled(isEnabled);
                    SpePort.setEnabled(isEnabled);
                    Color color = Color.lightGray;
                    if (isEnabled)
                    {
                        color = Color.white;
                    }
                    SpeIP.setBackground(color);
                    SpePort.setBackground(color);
                }

                if (item.equals(bNeedProxy))
                {
                    boolean enabled = bNeedProxy.isSelected();
                    IPAddr.setEnabled(enabled);
                    ProxyPort.setEnabled(enabled);
                    Username.setEnabled(enabled);
                    PWD.setEnabled(enabled);

                    Color color = Color.lightGray;
                    if (enabled)
                    {
                        color = Color.white;
                    }
                    IPAddr.setBackground(color);
                    ProxyPort.setBackground(color);
                    Username.setBackground(color);
                    PWD.setBackground(color);
                }

            }
        };

        // Registered after the proxy box may already have been ticked from Proxy.ini, but before
        // the special-line box is ticked from the XML. So during init only the special-line box
        // fires this listener, and only its fields turn white at load.
        bNeedProxy.addItemListener(itemListener);
        bNeedSpe.addItemListener(itemListener);

        SpeIP.setText(ccx.getCustomerNodeText("SPECIAL_IP"));
        SpePort.setText(ccx.getCustomerNodeText("SPECIAL_PORT"));
        String speUse = "";
        // Only TRUE, in any case, ticks the box. The enabled state is then applied explicitly
        // below, which also covers the unticked case, where no item event fires.
        speUse = ccx.getCustomerNodeText("SPECIAL_LINE").toUpperCase();
        if ("TRUE".equals(speUse))
        {
            // 当speUse为TRUE时，选了专线的复选框
            bNeedSpe.setSelected(true);
        }
        boolean speEnabled = bNeedSpe.isSelected();
        SpeIP.setEnabled(speEnabled);
        SpePort.setEnabled(speEnabled);

        // Sets both the field and the box, but the save reads only the box.
        String isNewCustStr = ccx.getCustomerNodeText("IS_NEW_CUST").toUpperCase();
        if ("TRUE".equals(isNewCustStr))
        {
            isNewCustomer = true;
            isNewCust.setSelected(true);
        }

        // 日志加密
        String isEncryptLog = ccx.getCustomerNodeText("ENCRYPT_LOG");
        // Only the exact string 1 ticks the box, matching the 1 or 0 that initialServerProperties
        // writes.
        if ("1".equals(isEncryptLog))
        {
            bNeedEncryptLog.setSelected(true);
        }

        // 确定按钮的事件监听器
        createButton.addActionListener(new ActionListener()
        {
            // Checks the proxy and special-line inputs first and stops at the first problem,
            // showing it in the status label. Once they pass, it copies the contact text into
            // fields and leaves the rest of the checking and saving to initialServerProperties. It
            // then rewrites Proxy.ini whether or not that method accepted the input, because the
            // method reports only through the label.
            public void actionPerformed(ActionEvent actionevent)
            {

                // Proxy input is checked only when the box is ticked; with the box unticked, even
                // invalid text in those fields is saved to Proxy.ini unchecked.
                if (bNeedProxy.isSelected())
                {// 若需要使用代理
                    if (IPAddr.getText().trim().length() == 0)
                    {
                        jlabel.setText("代理IP地址输入错误，请输入IP地址！");
                        return;
                    }
                    if (ProxyPort.getText().trim().length() == 0)
                    {
                        jlabel.setText("代理端口输入错误，请输入端口！");
                        return;
                    }
                    try
                    {
                        // Only checks that the trimmed port parses as an int, so values such as -1
                        // or 70000 pass.
                        Integer.parseInt(ProxyPort.getText().trim());
                    }
                    catch (Exception e)
                    {
                        jlabel.setText("代理端口输入错误，请输入整数！");
                        return;
                    }

                }
                if (bNeedSpe.isSelected())
                {// 若需要使用专线
                    // The address must be non-empty and contain no slash, because it is later
                    // joined to the port as host:port and swapped into the host part of stored
                    // URLs.
                    if (SpeIP.getText().trim().length() == 0
                            || SpeIP.getText().trim().indexOf("/") != -1
                            || SpeIP.getText().trim().indexOf("//") != -1)
                    {
                        jlabel.setText("专线IP地址输入错误，请输入IP地址！");
                        return;
                    }
                    if (SpePort.getText().trim().length() == 0)
                    {
                        jlabel.setText("专线端口输入错误，请输入端口！");
                        return;
                    }
                    try
                    {
                        // As with the proxy port, only int parsing is checked here, with no range.
                        Integer.parseInt(SpePort.getText().trim());
                    }
                    catch (Exception e)
                    {
                        jlabel.setText("专线端口输入错误，请输入整数！");
                        return;
                    }
                }
                // 把联系人姓名、电话、email保存起来
                oper_name = name.getText();
                // The contact values are copied before the call below, because
                // initialServerProperties reads oper_name, telephone and eMail from these fields
                // rather than taking them as parameters.
                telephone = tel.getText();
                eMail = mail.getText();

                // 将配置信息写入server.properties文件
                // jlabel显示操作提示
                initialServerProperties(jlabel, routerTF.getText(), operTF.getText(),
                        passwordTF.getText(), portTF.getText(), LogSize.getText(),
                        LogNumber.getText(), bNeedSpe.isSelected(), SpeIP.getText(),
                        SpePort.getText(), isNewCust.isSelected(), bNeedEncryptLog.isSelected(),
                        chkBoxGSCustomer.isSelected());

                // The file content is built from scratch: Use is TRUE or FALSE, and IP, Port, User
                // and Password are trimmed. Fields of an unticked proxy are still saved, so their
                // text returns, disabled, at the next load.
                StringBuffer sb = new StringBuffer();
                sb.append("[UseProxy]\n").append("Use=").append(
                        String.valueOf(bNeedProxy.isSelected()).toUpperCase()).append(
                        "\n[Proxy]\n").append("IP=").append(IPAddr.getText().trim()).append("\n")
                        .append("Port=").append(ProxyPort.getText().trim()).append("\n").append(
                                "User=").append(Username.getText().trim()).append("\n").append(
                                "Password=").append(PWD.getText().trim());

                // Deleted and recreated, so sb replaces the whole file. A write failure after the
                // delete leaves no Proxy.ini, which init then treats as no proxy configured.
                File file = new File("../conf/Proxy.ini");
                if (file.exists())
                {
                    file.delete();
                }
                try
                {
                    file.createNewFile();
                    BufferedWriter br = new BufferedWriter(new FileWriter(file));
                    br.write(sb.toString());
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        });
        buttonPanel.add(createButton);
        buttonPanel.add(new JSeparator());
        // 关闭按钮的事件监听器
        JButton cancelButton = new JButton("关闭");
        // Exits the JVM; the WL window listener does the same for the frame's close box when run
        // through main.
        cancelButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent actionevent)
            {
                System.exit(0);
            }
        });
        buttonPanel.add(cancelButton);
        add("South", buttonPanel);
        // Requests 480 by 500 for the applet; when run through main, the frame is sized
        // separately.
        resize(480, 500);
    }

    /**
     * Checks the core settings in a fixed order, and only if all pass does it write
     * server.properties, the log4j file and the XML config, then save the XML. The checks are
     * nested ifs whose else branches report the first failure in the label: customer number 1 to
     * 23 chars, operator 1 to 26, password 1 to 32 letters or digits, port 4 to 5 digits and then
     * 1025 to 65535. An exception stops further writes, but earlier ones stay done.
     */
    public void initialServerProperties(JLabel jlabel, String router, String operId,
            String password, String port, String log4jSize, String log4jNumber, boolean speWay,
            String speIPAd, String spePorts, boolean isNewCustomer, boolean isEncryptLog,
            boolean isGsCustomer)
    {
        // 把输入的信息保存到server.properties中
        Pattern p = null;
        Matcher m = null;
        try
        {
            if ((router != null) && (router.length() <= 23) && (router.length() >= 1))
            {
                if ((operId != null) && (operId.length() >= 1) && (operId.length() <= 26))
                {
                    if ((password != null) && (password.length() >= 1) && (password.length() <= 32))
                    {
                        // matches() requires the whole password to be letters or digits. For
                        // example, ab12 passes, while ab-12 shows the letters-and-digits message.
                        p = Pattern.compile("[a-zA-Z0-9]{1,32}$");
                        m = p.matcher(password);
                        boolean b = m.matches();
                        if (!b)
                        {
                            jlabel.setText("密码只能是字母、数字组成！");
                            return;
                        }
                        if ((port != null) && (port.length() >= 4) && (port.length() <= 5))
                        {
                            // The leading [1-9] rules out a zero first digit, so this accepts 1000
                            // to 99999, and the range check below narrows it. For example, 1024
                            // passes here but fails there, and 70000 also fails there.
                            p = Pattern.compile("^[1-9][0-9]{3,4}$");
                            m = p.matcher(port);
                            b = m.matches();
                            if (!b)
                            {
                                jlabel.setText("端口号只能是4-5位数字！");
                                return;
                            }
                            // Both checks parse the same string, which the regex has already
                            // limited to digits, so parseLong cannot fail here.
                            if (Long.parseLong(port) >= 1025 && Long.parseLong(port) <= 65535)
                            {
                                // The whole file is read into memory first, so it can be edited as
                                // one string and then written back over the same path.
                                BufferedReader in = new BufferedReader(new FileReader(
                                        "../conf/server.properties"));
                                String s = new String();
                                StringBuffer confStr = new StringBuffer();
                                String rounterName = "wlpt_customer";
                                boolean bNotFound = true;
                                while ((s = in.readLine()) != null)
                                {
                                    // Only the first line containing routername= that is longer
                                    // than 11 characters counts, and substring(11) drops exactly
                                    // the 11 characters of routername=, so the key has to start
                                    // the line: routername=abc gives abc. With no such line,
                                    // wlpt_customer is the name replaced.
                                    if (bNotFound && (s.indexOf("routername=") > -1) && (s.length() > 11))
                                    {
                                        rounterName = s.substring(11);
                                        bNotFound = false;
                                    }
                                    confStr.append(s + "\n");
                                }
                                in.close();
                                String confContent = confStr.toString();
                                // Replaces every occurrence of the old router name anywhere in the
                                // file, not just on its own line, with the new customer number,
                                // whose # characters become _. The old name is used as a regex, so
                                // a . in it matches any character.
                                confContent = confContent
                                        .replaceAll(rounterName, router.replaceAll("#", "_"));
                                // Rewrites each listen.port= followed by 4 or 5 digits to the new
                                // port; port lines with other digit counts are left alone.
                                confContent = confContent.replaceAll("listen.port=[0-9]{4,5}",
                                        "listen.port=" + port);
                                // Writes the edited text back line by line, so every line ends
                                // with the line separator that println uses.
                                OutputStream out = new FileOutputStream(new File(
                                        "../conf/server.properties"));
                                PrintWriter printwriter = new PrintWriter(out, true);
                                BufferedReader confReader = new BufferedReader(new StringReader(
                                        confContent));
                                String sLine = "";
                                while ((sLine = confReader.readLine()) != null)
                                {
                                    printwriter.println(sLine);
                                }
                                printwriter.close();
                                out.close();

                                String sLog4jFilePath = "../conf/log4j.properties";
                                Properties log4jPro = new Properties();
                                // A separate try, so a missing or unreadable log4j file only
                                // prints a stack trace and the XML update below still runs. store
                                // rewrites the file in Properties format under an empty comment
                                // header, so any comments the file had are gone.
                                try
                                {
                                    log4jPro.load(new FileInputStream(new File(sLog4jFilePath)));
                                    log4jPro.setProperty("log4j.appender.A2.MaxFileSize", log4jSize);
                                    log4jPro.setProperty("log4j.appender.A2.MaxBackupIndex",
                                            log4jNumber);

                                    // A3 receives the same size and count as A2, although init
                                    // shows only A2's values.
                                    log4jPro.setProperty("log4j.appender.A3.MaxFileSize", log4jSize);
                                    log4jPro.setProperty("log4j.appender.A3.MaxBackupIndex",
                                            log4jNumber);

                                    log4jPro.store(new FileOutputStream(new File(sLog4jFilePath)),
                                            "");
                                }
                                catch (Exception e1)
                                {
                                    e1.printStackTrace();
                                }

                                // Nodes are changed in the in-memory XML held by the singleton and
                                // reach disk only through outElementToFile at the end. The first
                                // ones are addressed by index into CustomerConfigXML.NODE_NAMES,
                                // so their meaning depends on that array's order.
                                CustomerConfigXML ccx = CustomerConfigXML.getInstance();
                                ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[0], router);
                                ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[1], operId);

                                CAST5 cast5 = new CAST5();

                                // The password is stored encrypted, the counterpart of the decrypt
                                // in init; the parameter is overwritten, so from here on it holds
                                // the encrypted text.
                                password = cast5.encrypt(password);
                                ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[2], password);
                                ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[10], port);
                                // Two indexed nodes are reset on every save, one to an empty
                                // string and one to 0.
                                ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[4], "");
                                ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[5], "0");
                                // 保存联系人姓名、电话和邮箱
                                ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[31],
                                        oper_name);
                                ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[32],
                                        telephone);
                                ccx.setCustomerNodeText(CustomerConfigXML.NODE_NAMES[33], eMail);
                                // 若是B2B线路客户，保存专线选项
                                if ("B2B".equals(ccx.getCustomerNodeText("TRADE_ROAD")))
                                {
                                    // 保存专线选项,如果使用专线，保存专线IP地址和端口号
                                    ccx.setCustomerNodeText("SPECIAL_LINE", String.valueOf(speWay)
                                            .toUpperCase());

                                    // For B2B, OLD_DOMAINS and NEW_DOMAINS hold the host parts
                                    // used when the special line is switched off. EBS, WEB, UPLOAD
                                    // and the two BIG URLs go back to OLD_DOMAINS, and the P1 and
                                    // NEC URLs go back to NEW_DOMAINS.
                                    String oldDomains = ccx.getCustomerNodeText("OLD_DOMAINS");
                                    String newDomains = ccx.getCustomerNodeText("NEW_DOMAINS");

                                    String EBS_URL = ccx.getCustomerNodeText("EBS_URL");
                                    // web请求的URL
                                    String WEB_URL = ccx.getCustomerNodeText("WEB_URL");
                                    // upload请求的URL
                                    String UPLOAD_URL = ccx.getCustomerNodeText("UPLOAD_URL");
                                    String BIG_DOWNLOAD_URL = ccx
                                            .getCustomerNodeText("BIG_DOWNLOAD_URL");
                                    String BIG_UPLOAD_URL = ccx
                                            .getCustomerNodeText("BIG_UPLOAD_URL");
                                    String P1_EBS_URL = ccx.getCustomerNodeText("P1_EBS_URL");
                                    // web请求的URL
                                    String P1_WEB_URL = ccx.getCustomerNodeText("P1_WEB_URL");
                                    // upload请求的URL
                                    String P1_UPLOAD_URL = ccx.getCustomerNodeText("P1_UPLOAD_URL");
                                    String P1_BIG_DOWNLOAD_URL = ccx
                                            .getCustomerNodeText("P1_BIG_DOWNLOAD_URL");
                                    String P1_BIG_UPLOAD_URL = ccx
                                            .getCustomerNodeText("P1_BIG_UPLOAD_URL");
                                    String P1_BIG_DOWNLOAD_SIZE_URL = ccx
                                            .getCustomerNodeText("P1_BIG_DOWNLOAD_FILE_SIZE_URL");
                                    String P1_DOWNLOAD_URL = ccx
                                            .getCustomerNodeText("P1_DOWNLOAD_URL");
                                    String NEC_EBS_URL = ccx.getCustomerNodeText("NEC_EBS_URL");
                                    // web请求的URL
                                    String NEC_WEB_URL = ccx.getCustomerNodeText("NEC_WEB_URL");
                                    // upload请求的URL
                                    String NEC_UPLOAD_URL = ccx.getCustomerNodeText("NEC_UPLOAD_URL");
                                    String NEC_BIG_DOWNLOAD_URL = ccx
                                            .getCustomerNodeText("NEC_BIG_DOWNLOAD_URL");
                                    String NEC_BIG_UPLOAD_URL = ccx
                                            .getCustomerNodeText("NEC_BIG_UPLOAD_URL");
                                    String NEC_BIG_DOWNLOAD_SIZE_URL = ccx
                                            .getCustomerNodeText("NEC_BIG_DOWNLOAD_FILE_SIZE_URL");
                                    String NEC_DOWNLOAD_URL = ccx
                                            .getCustomerNodeText("NEC_DOWNLOAD_URL");
                                    // 如果勾选使用专线，需要改变request_url
                                    if ("TRUE".equals(String.valueOf(speWay).toUpperCase())) // 使用专线
                                    {
                                        // 将请求URL中的地址替换为专线IP和端口，并保存专线IP和端口
                                        String newRequstIp = speIPAd.trim() + ":"
                                                + spePorts.trim();
                                        ccx.setCustomerNodeText("EBS_URL", EBS_URL.replaceAll(
                                                getIp(EBS_URL), newRequstIp));
                                        ccx.setCustomerNodeText("WEB_URL", WEB_URL.replaceAll(
                                                getIp(WEB_URL), newRequstIp));
                                        ccx.setCustomerNodeText("UPLOAD_URL", UPLOAD_URL
                                                .replaceAll(getIp(UPLOAD_URL), newRequstIp));
                                        ccx.setCustomerNodeText("BIG_DOWNLOAD_URL",
                                                BIG_DOWNLOAD_URL.replaceAll(
                                                        getIp(BIG_DOWNLOAD_URL), newRequstIp));
                                        ccx.setCustomerNodeText("BIG_UPLOAD_URL", BIG_UPLOAD_URL
                                                .replaceAll(getIp(BIG_UPLOAD_URL), newRequstIp));
                                        // The P1 and NEC URLs first pass through getOldServletUrl,
                                        // which removes a trailing underscore plus two characters,
                                        // before their host is swapped. The two DOWNLOAD_URL
                                        // values skip that step.
                                        P1_EBS_URL = getOldServletUrl(P1_EBS_URL);
                                        P1_WEB_URL = getOldServletUrl(P1_WEB_URL);
                                        P1_UPLOAD_URL = getOldServletUrl(P1_UPLOAD_URL);
                                        P1_BIG_DOWNLOAD_URL = getOldServletUrl(P1_BIG_DOWNLOAD_URL);
                                        P1_BIG_UPLOAD_URL = getOldServletUrl(P1_BIG_UPLOAD_URL);
                                        P1_BIG_DOWNLOAD_SIZE_URL = getOldServletUrl(P1_BIG_DOWNLOAD_SIZE_URL);
                                        ccx.setCustomerNodeText("P1_EBS_URL", P1_EBS_URL
                                                .replaceAll(getIp(P1_EBS_URL), newRequstIp));
                                        ccx.setCustomerNodeText("P1_WEB_URL", P1_WEB_URL
                                                .replaceAll(getIp(P1_WEB_URL), newRequstIp));
                                        ccx.setCustomerNodeText("P1_UPLOAD_URL", P1_UPLOAD_URL
                                                .replaceAll(getIp(P1_UPLOAD_URL), newRequstIp));
                                        ccx.setCustomerNodeText("P1_BIG_DOWNLOAD_URL",
                                                P1_BIG_DOWNLOAD_URL.replaceAll(
                                                        getIp(P1_BIG_DOWNLOAD_URL), newRequstIp));
                                        ccx.setCustomerNodeText("P1_BIG_UPLOAD_URL",
                                                P1_BIG_UPLOAD_URL.replaceAll(
                                                        getIp(P1_BIG_UPLOAD_URL), newRequstIp));
                                        ccx.setCustomerNodeText(
                                                "P1_BIG_DOWNLOAD_FILE_SIZE_URL",
                                                P1_BIG_DOWNLOAD_SIZE_URL.replaceAll(
                                                        getIp(P1_BIG_DOWNLOAD_SIZE_URL), newRequstIp));
                                        ccx.setCustomerNodeText("P1_DOWNLOAD_URL", P1_DOWNLOAD_URL
                                                .replaceAll(getIp(P1_DOWNLOAD_URL), newRequstIp));
                                        NEC_EBS_URL = getOldServletUrl(NEC_EBS_URL);
                                        NEC_WEB_URL = getOldServletUrl(NEC_WEB_URL);
                                        NEC_UPLOAD_URL = getOldServletUrl(NEC_UPLOAD_URL);
                                        NEC_BIG_DOWNLOAD_URL = getOldServletUrl(NEC_BIG_DOWNLOAD_URL);
                                        NEC_BIG_UPLOAD_URL = getOldServletUrl(NEC_BIG_UPLOAD_URL);
                                        NEC_BIG_DOWNLOAD_SIZE_URL = getOldServletUrl(NEC_BIG_DOWNLOAD_SIZE_URL);
                                        ccx.setCustomerNodeText("NEC_EBS_URL", NEC_EBS_URL
                                                .replaceAll(getIp(NEC_EBS_URL), newRequstIp));
                                        ccx.setCustomerNodeText("NEC_WEB_URL", NEC_WEB_URL
                                                .replaceAll(getIp(NEC_WEB_URL), newRequstIp));
                                        ccx.setCustomerNodeText("NEC_UPLOAD_URL", NEC_UPLOAD_URL
                                                .replaceAll(getIp(NEC_UPLOAD_URL), newRequstIp));
                                        ccx.setCustomerNodeText("NEC_BIG_DOWNLOAD_URL",
                                                NEC_BIG_DOWNLOAD_URL.replaceAll(
                                                        getIp(NEC_BIG_DOWNLOAD_URL), newRequstIp));
                                        ccx.setCustomerNodeText("NEC_BIG_UPLOAD_URL",
                                                NEC_BIG_UPLOAD_URL.replaceAll(
                                                        getIp(NEC_BIG_UPLOAD_URL), newRequstIp));
                                        ccx.setCustomerNodeText(
                                                "NEC_BIG_DOWNLOAD_FILE_SIZE_URL",
                                                NEC_BIG_DOWNLOAD_SIZE_URL.replaceAll(
                                                        getIp(NEC_BIG_DOWNLOAD_SIZE_URL), newRequstIp));
                                        ccx.setCustomerNodeText("NEC_DOWNLOAD_URL", NEC_DOWNLOAD_URL
                                                .replaceAll(getIp(NEC_DOWNLOAD_URL), newRequstIp));

                                        // 专线的处理
                                        ccx.setCustomerNodeText("SPECIAL_IP", speIPAd.trim());
                                        ccx.setCustomerNodeText("SPECIAL_PORT", spePorts.trim());
                                    }
                                    else{
                                        // 获取当前专线端口,请求url
                                        String newRequstIp = ccx.getCustomerNodeText("SPECIAL_IP") + ":" + ccx.getCustomerNodeText("SPECIAL_PORT");
                                        // 取消专线选项，将配置文件中的URL换回原来的URL保存,并且置空专线选项
                                        if(!":".equals(newRequstIp))
                                        {
                                            // Reached only when a special IP or port was stored:
                                            // with both empty the joined string is just :, and the
                                            // URLs are left as they are. Otherwise each URL's
                                            // current host part is replaced by the stored domain
                                            // string, without the getOldServletUrl step used when
                                            // switching on.
                                            ccx.setCustomerNodeText("EBS_URL", EBS_URL.replaceAll(
                                                    getIp(EBS_URL), oldDomains));
                                            ccx.setCustomerNodeText("WEB_URL", WEB_URL.replaceAll(
                                                    getIp(WEB_URL), oldDomains));
                                            ccx.setCustomerNodeText("UPLOAD_URL",
                                                    UPLOAD_URL.replaceAll(getIp(UPLOAD_URL),
                                                            oldDomains));
                                            ccx.setCustomerNodeText("BIG_DOWNLOAD_URL",
                                                    BIG_DOWNLOAD_URL.replaceAll(
                                                            getIp(BIG_DOWNLOAD_URL), oldDomains));
                                            ccx.setCustomerNodeText("BIG_UPLOAD_URL",
                                                    BIG_UPLOAD_URL.replaceAll(
                                                            getIp(BIG_UPLOAD_URL), oldDomains));
                                            ccx.setCustomerNodeText("P1_EBS_URL", P1_EBS_URL
                                                    .replaceAll(getIp(P1_EBS_URL), newDomains));
                                            ccx.setCustomerNodeText("P1_WEB_URL", P1_WEB_URL
                                                    .replaceAll(getIp(P1_WEB_URL), newDomains));
                                            ccx.setCustomerNodeText("P1_UPLOAD_URL", P1_UPLOAD_URL
                                                    .replaceAll(getIp(P1_UPLOAD_URL), newDomains));
                                            ccx.setCustomerNodeText("P1_BIG_DOWNLOAD_URL",
                                                    P1_BIG_DOWNLOAD_URL.replaceAll(
                                                            getIp(P1_BIG_DOWNLOAD_URL), newDomains));
                                            ccx.setCustomerNodeText("P1_BIG_UPLOAD_URL",
                                                    P1_BIG_UPLOAD_URL.replaceAll(
                                                            getIp(P1_BIG_UPLOAD_URL), newDomains));
                                            ccx.setCustomerNodeText(
                                                    "P1_BIG_DOWNLOAD_FILE_SIZE_URL",
                                                    P1_BIG_DOWNLOAD_SIZE_URL.replaceAll(
                                                            getIp(P1_BIG_DOWNLOAD_SIZE_URL),
                                                            newDomains));
                                            ccx.setCustomerNodeText("P1_DOWNLOAD_URL",
                                                    P1_DOWNLOAD_URL.replaceAll(
                                                            getIp(P1_DOWNLOAD_URL), newDomains));
                                            ccx.setCustomerNodeText("NEC_EBS_URL", NEC_EBS_URL
                                                    .replaceAll(getIp(NEC_EBS_URL), newDomains));
                                            ccx.setCustomerNodeText("NEC_WEB_URL", NEC_WEB_URL
                                                    .replaceAll(getIp(NEC_WEB_URL), newDomains));
                                            ccx.setCustomerNodeText("NEC_UPLOAD_URL",
                                                    NEC_UPLOAD_URL.replaceAll(
                                                            getIp(NEC_UPLOAD_URL), newDomains));
                                            ccx.setCustomerNodeText("NEC_BIG_DOWNLOAD_URL",
                                                    NEC_BIG_DOWNLOAD_URL.replaceAll(
                                                            getIp(NEC_BIG_DOWNLOAD_URL), newDomains));
                                            ccx.setCustomerNodeText("NEC_BIG_UPLOAD_URL",
                                                    NEC_BIG_UPLOAD_URL.replaceAll(
                                                            getIp(NEC_BIG_UPLOAD_URL), newDomains));
                                            ccx.setCustomerNodeText("NEC_BIG_DOWNLOAD_FILE_SIZE_URL",
                                                    NEC_BIG_DOWNLOAD_SIZE_URL.replaceAll(
                                                            getIp(NEC_BIG_DOWNLOAD_SIZE_URL), newDomains));
                                            ccx.setCustomerNodeText("NEC_DOWNLOAD_URL",
                                                    NEC_DOWNLOAD_URL.replaceAll(
                                                            getIp(NEC_DOWNLOAD_URL), newDomains));
                                        }
                                        // Cleared whenever the box is off, so a later save with
                                        // the box still off finds only : and skips the URL
                                        // restore.
                                        ccx.setCustomerNodeText("SPECIAL_IP", "");
                                        ccx.setCustomerNodeText("SPECIAL_PORT", "");
                                    }
                                    // Uses the isNewCustomer parameter, which shadows the field of
                                    // the same name. Outside the B2B and B2C roads the flag is not
                                    // saved.
                                    ccx.setCustomerNodeText("IS_NEW_CUST", String.valueOf(
                                            isNewCustomer).toUpperCase());
                                }
                                // 若是B2C线路客户，保存专线选项
                                if ("B2C".equals(ccx.getCustomerNodeText("TRADE_ROAD")))
                                {
                                    // 保存专线选项,如果使用专线，保存专线IP地址和端口号
                                    ccx.setCustomerNodeText("SPECIAL_LINE", String.valueOf(speWay)
                                            .toUpperCase());
                                    // The B2C path uses its own domain nodes when switching off.
                                    // EBS and BIG_DOWNLOAD return to OLD_B2C_DOMAINS, the NEW_B2C
                                    // URLs and B2C_FIRST_URL_LIST return to NEW_B2C_DOMAINS, and
                                    // P1_WEB_URL and NEC_WEB_URL return to the shared NEW_DOMAINS.
                                    String old_b2c_domains = ccx.getCustomerNodeText("OLD_B2C_DOMAINS");
                                    String new_b2c_domains = ccx.getCustomerNodeText("NEW_B2C_DOMAINS");

                                    String EBS_URL = ccx.getCustomerNodeText("EBS_URL");
                                    String NEW_B2C_URL = ccx.getCustomerNodeText("NEW_B2C_URL");
                                    String BIG_DOWNLOAD_URL = ccx
                                            .getCustomerNodeText("BIG_DOWNLOAD_URL");
                                    String NEW_B2C_BIG_DOWNLOAD_URL = ccx
                                            .getCustomerNodeText("NEW_B2C_BIG_DOWNLOAD_URL");
                                    String NEW_B2C_BIG_UPLOAD_URL = ccx
                                            .getCustomerNodeText("NEW_B2C_BIG_UPLOAD_URL");
                                    String P1_WEB_URL = ccx.getCustomerNodeText("P1_WEB_URL");
                                    String NEC_WEB_URL = ccx.getCustomerNodeText("NEC_WEB_URL");
                                    String b2cFirstUrlList = ccx.getCustomerNodeText("B2C_FIRST_URL_LIST");
                                    String newDomains = ccx.getCustomerNodeText("NEW_DOMAINS");
                                    // 如果勾选使用专线，需要改变request_url
                                    if ("TRUE".equals(String.valueOf(speWay).toUpperCase())) // 使用专线
                                    {
                                        // 将请求URL中的地址替换为专线IP和端口，并保存专线IP和端口
                                        String newRequstIp = speIPAd.trim() + ":"
                                                + spePorts.trim();
                                        // Same host swap as the B2B path, but over fewer nodes and
                                        // without getOldServletUrl. B2C_FIRST_URL_LIST is parsed
                                        // as one URL, so the host of its first entry is found, and
                                        // replaceAll then replaces that host text wherever it
                                        // occurs in the list.
                                        ccx.setCustomerNodeText("EBS_URL", EBS_URL.replaceAll(
                                                getIp(EBS_URL), newRequstIp));
                                        ccx.setCustomerNodeText("BIG_DOWNLOAD_URL",
                                                BIG_DOWNLOAD_URL.replaceAll(
                                                        getIp(BIG_DOWNLOAD_URL), newRequstIp));
                                        ccx.setCustomerNodeText("NEW_B2C_URL", NEW_B2C_URL
                                                .replaceAll(getIp(NEW_B2C_URL), newRequstIp));
                                        ccx.setCustomerNodeText("NEW_B2C_BIG_DOWNLOAD_URL",
                                                NEW_B2C_BIG_DOWNLOAD_URL.replaceAll(
                                                        getIp(NEW_B2C_BIG_DOWNLOAD_URL), newRequstIp));
                                        ccx.setCustomerNodeText("NEW_B2C_BIG_UPLOAD_URL",
                                                NEW_B2C_BIG_UPLOAD_URL.replaceAll(
                                                        getIp(NEW_B2C_BIG_UPLOAD_URL), newRequstIp));

                                        ccx.setCustomerNodeText("SPECIAL_IP", speIPAd.trim());
                                        ccx.setCustomerNodeText("SPECIAL_PORT", spePorts.trim());
                                        ccx.setCustomerNodeText("P1_WEB_URL", P1_WEB_URL
                                                .replaceAll(getIp(P1_WEB_URL), newRequstIp));
                                        ccx.setCustomerNodeText("NEC_WEB_URL", NEC_WEB_URL
                                                .replaceAll(getIp(NEC_WEB_URL), newRequstIp));
                                        // 外联对外服务提供列表
                                        ccx.setCustomerNodeText("B2C_FIRST_URL_LIST", b2cFirstUrlList
                                                .replaceAll(getIp(b2cFirstUrlList), newRequstIp));
                                    }
                                    else{
                                        // 取消专线选项，将配置文件中的URL换回原来的URL保存
                                        ccx.setCustomerNodeText("EBS_URL", EBS_URL.replaceAll(
                                                getIp(EBS_URL), old_b2c_domains));
                                        // Unlike the B2B path, there is no check for a stored
                                        // special IP here, so this restore runs on every save with
                                        // the box off, replacing each URL's current host even when
                                        // it already holds the domain.
                                        ccx.setCustomerNodeText("BIG_DOWNLOAD_URL",
                                                BIG_DOWNLOAD_URL.replaceAll(
                                                        getIp(BIG_DOWNLOAD_URL), old_b2c_domains));
                                        ccx.setCustomerNodeText("NEW_B2C_URL", NEW_B2C_URL
                                                .replaceAll(getIp(NEW_B2C_URL), new_b2c_domains));
                                        ccx.setCustomerNodeText("NEW_B2C_BIG_DOWNLOAD_URL",
                                                NEW_B2C_BIG_DOWNLOAD_URL.replaceAll(
                                                        getIp(NEW_B2C_BIG_DOWNLOAD_URL), new_b2c_domains));
                                        ccx.setCustomerNodeText("NEW_B2C_BIG_UPLOAD_URL",
                                                NEW_B2C_BIG_UPLOAD_URL.replaceAll(
                                                        getIp(NEW_B2C_BIG_UPLOAD_URL), new_b2c_domains));
                                        // 还原专线选项
                                        ccx.setCustomerNodeText("SPECIAL_IP", "");
                                        ccx.setCustomerNodeText("SPECIAL_PORT", "");
                                        ccx.setCustomerNodeText("P1_WEB_URL", P1_WEB_URL
                                                .replaceAll(getIp(P1_WEB_URL), newDomains));
                                        ccx.setCustomerNodeText("NEC_WEB_URL", NEC_WEB_URL
                                                .replaceAll(getIp(NEC_WEB_URL), newDomains));
                                        // 外联对外服务提供列表
                                        ccx.setCustomerNodeText("B2C_FIRST_URL_LIST", b2cFirstUrlList
                                                .replaceAll(getIp(b2cFirstUrlList), new_b2c_domains));
                                    }
                                    ccx.setCustomerNodeText("IS_NEW_CUST", String.valueOf(
                                            isNewCustomer).toUpperCase());
                                }

                                // 日志加密
                                if (isEncryptLog)
                                {
                                    // Stored as 1 or 0, and init ticks the box only for an exact
                                    // 1.
                                    ccx.setCustomerNodeText("ENCRYPT_LOG", "1");
                                }
                                else
                                {
                                    ccx.setCustomerNodeText("ENCRYPT_LOG", "0");
                                }

                                // 国税版本
                                if (isGsCustomer)
                                {
                                    // GS_VERSION and MESSAGE_TYPE always move together: TRUE with
                                    // 1, or FALSE with 0.
                                    ccx.setCustomerNodeText("GS_VERSION", "TRUE");
                                    ccx.setCustomerNodeText("MESSAGE_TYPE", "1");
                                }
                                else{
                                    ccx.setCustomerNodeText("GS_VERSION", "FALSE");
                                    ccx.setCustomerNodeText("MESSAGE_TYPE", "0");
                                }

                                // 把内存中的内容传进文件
                                ccx.outElementToFile(ccx.getRootElement(), "    ", "utf-8");

                                // Shown only after every write above has finished without an
                                // exception.
                                jlabel.setText("设置成功，请关闭后启动外联平台服务！");
                            }
                            else{
                                // The else branches run from the innermost check outward, so each
                                // message pairs with the if whose block closes just above it.
                                jlabel.setText("端口号只能是1025至65535的值！");
                            }
                        }
                        else{
                            jlabel.setText("端口号号错误，请输入4-5位数字端口号！");
                        }
                    }
                    else{
                        jlabel.setText("密码号错误，请输入1-32位的密码！");
                    }
                }
                else{
                    jlabel.setText("操作员号错误，请输入1至26位操作员号！");
                }
            }
            else{
                jlabel.setText("客户号输入错误，请输入1至23位客户号！");
            }
        }
        catch (Exception e)
        {
            // Any exception in the block above lands here, including one from getIp on a stored
            // URL with no slash after its host. Earlier writes, such as server.properties, are not
            // undone.
            jlabel.setText("设置失败，请重新设置或联系管理员！");
            e.printStackTrace();
        }
    }

    /**
     * Removes a trailing three-character suffix that starts with an underscore: when the last _
     * sits exactly three characters from the end, everything from it on is cut. Example: abc_v2
     * has length 6 and its last _ at 3, equal to 6 - 3, so abc is returned; ab_cde comes back
     * unchanged, and null comes back as null.
     */
    public String getOldServletUrl(String sNewServletUrl)
    {
        if (sNewServletUrl != null && sNewServletUrl.lastIndexOf("_") == sNewServletUrl.length() - 3)
        {
            return sNewServletUrl.substring(0, sNewServletUrl.lastIndexOf("_"));
        }
        return sNewServletUrl;
    }

    public String getIp(String requestUrl)// 取请求内容IP地址和端口号
    {
        return requestUrl.substring(requestUrl.indexOf("//") + 2, requestUrl.indexOf("/",
                requestUrl.indexOf("//") + 2));
    }

    /**
     * Window listener for the standalone frame; closing the frame exits the JVM, the same as the
     * close button in the form.
     */
    static class WL extends WindowAdapter
    {
        @Override
        public void windowClosing(WindowEvent e)
        {
            System.exit(0);
        }
    }

    /**
     * Runs the applet outside a browser: it adds the applet to a non-resizable 500 by 630 frame,
     * then calls init and start by hand, the lifecycle steps an applet host would perform.
     */
    public static void main(String[] args)
    {
        InitialApplet ia = new InitialApplet();
        Frame aFrame = new Frame("外联客户端设置");
        aFrame.addWindowListener(new WL());

        aFrame.add(ia, BorderLayout.CENTER);
        aFrame.setLocation(400, 200);
        aFrame.setSize(500, 630);
        aFrame.setResizable(false);
        // Called before setVisible so the form is fully built and filled when the frame first
        // appears.
        ia.init();
        ia.start();
        aFrame.setVisible(true);
    }
}
