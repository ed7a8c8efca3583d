package com.symetor.wlpt;

import static org.junit.Assert.assertEquals;

import java.awt.*;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Assume;

import com.symetor.wlpt.jni.WlptComm;

/**
 * The Windows-style run (LINUX_VERSION 0) in a test JVM, and the windows it shows. Window tests
 * need an X display with a system tray: CI runs Xvfb and trayer (.ci/run); without a display
 * they are skipped.
 */
public class WindowsRun {

	public static void needDisplay() {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	/**
	 * WlptRun.layout with LINUX_VERSION 0 and this COMM_TYPE; keyStore is the client certificate of
	 * the native comm libraries, as in bin/mainstart.bat.
	 */
	public static void layout(String commType, String keyStore) throws Exception {
		WlptRun.layout();
		WlptRun.config("LINUX_VERSION", "0");
		WlptRun.config("COMM_TYPE", commType);
		System.setProperty("javax.net.ssl.keyStore", keyStore);
		System.setProperty("javax.net.ssl.keyStorePassword", "123456");
		System.setProperty("javax.net.ssl.trustStore", "../cert/trust.jks");
	}

	/** A trade sent straight through WlptComm to the bank stand-in: the reply. */
	public static String trade() throws Exception {
		byte[] req = ("https://127.0.0.1:" + WlptRun.bankPort + "/trade?txXml=" + WlptRun.tx("6W0100", "abc123", "")).getBytes("GB18030");
		return new String(WlptComm.sendRequest(req, req.length, 1), "GB18030");
	}

	/** Makes a PKCS12 key store valid for that many days; gives its expiry date. */
	public static String certificate(File pfx, String password, int days) throws Exception {
		pfx.delete();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "c", "-keyalg", "RSA",
				"-validity", "" + days, "-dname", "CN=CUST0001", "-storetype", "PKCS12", "-keystore", pfx.getPath(), "-storepass", password)
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(pfx)) {
			ks.load(in, password.toCharArray());
		}
		return new SimpleDateFormat("yyyy-MM-dd").format(((X509Certificate) ks.getCertificate("c")).getNotAfter());
	}

	/** Deletes these files or folders of the runtime layout, if there. */
	public static void delete(String... names) {
		for (String n : names)
			delete(new File(WlptRun.HOME, n));
	}

	static void delete(File f) {
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++)
			delete(in[i]);
		f.delete();
	}

	/** A file of the runtime layout: XML as UTF-8, anything else (logs) as GB18030. */
	public static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(WlptRun.HOME, name).toPath()), name.endsWith(".xml") ? "UTF-8" : "GB18030");
	}

	/** A component of that type under c (c included) that passes the test, or null. */
	public static <T> T find(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c)))
			return type.cast(c);
		for (Component k : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			T t = find(k, type, test);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Such a component in a showing window of this title (null: any title), or null. */
	public static <T> T shown(String title, Class<T> type, Predicate<T> test) {
		for (Window w : Window.getWindows()) {
			String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
			T c = w.isShowing() && (title == null || title.equals(t)) ? find(w, type, test) : null;
			if (c != null)
				return c;
		}
		return null;
	}

	/** As shown, waiting up to 60 s for it. */
	public static <T> T await(String title, Class<T> type, Predicate<T> test) throws Exception {
		for (int i = 0; i < 600; i++, Thread.sleep(100)) {
			T c = shown(title, type, test);
			if (c != null)
				return c;
		}
		throw new AssertionError("no window " + title + " with such a " + type.getSimpleName());
	}

	public static void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
	}

	/** Clicks it once its window has settled (a JOptionPane clears its value when it is shown). */
	public static void click(AbstractButton b) throws Exception {
		Thread.sleep(300);
		onEdt(b::doClick);
	}

	/** From now on answers every password prompt (a dialog with a password field) with this password. */
	public static void answerPasswords(String password) {
		Thread t = new Thread(() -> {
			while (true)
				try {
					JPasswordField f = await(null, JPasswordField.class, x -> true);
					onEdt(() -> f.setText(password));
					click(find(SwingUtilities.getWindowAncestor(f), JButton.class, b -> true));
					Thread.sleep(500);
				} catch (Throwable e) {
				}
		});
		t.setDaemon(true);
		t.start();
	}
}
