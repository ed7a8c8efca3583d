package com.symetor.wlpt.util;

import static com.symetor.wlpt.WindowsRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.symetor.wlpt.WlptRun;

/** WLPTMainDlg run as the README says (bin on PATH): it runs 启动服务.bat and shows the router's output; closing it ends the router. */
public class WLPTMainDlgTest {

	@Test(timeout = 180000)
	public void runsTheStartScriptAndShowsTheRouterOutput() throws Exception {
		needDisplay();
		WlptRun.layout();
		WlptRun.startBank();
		File bin = new File(WlptRun.HOME, "bin"), lib = new File(WlptRun.HOME, "lib");
		// the start scripts, copied by the shell: Java 17 writes file names in its default charset, here GB18030
		new ProcessBuilder("sh", "-c", "rm -f \"$1\"/*.bat; cp -p \"$0\"/*.bat \"$1\"", new File(WlptRun.ROOT, "bin").getAbsolutePath(), bin.getAbsolutePath()).start().waitFor();
		// ../lib/* of the router they start: a jar naming this test's class path
		lib.mkdirs();
		String cp = "";
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			cp += new File(e).toURI() + " ";
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp.trim());
		new JarOutputStream(new FileOutputStream(new File(lib, "wlpt.jar")), m).close();

		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
				System.getProperty("java.class.path"), Probe.class.getName());
		pb.environment().put("PATH", bin.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		File out = new File(WlptRun.HOME, "wlptmaindlg.txt");
		Process p = pb.redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		String shown = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		assertTrue(shown, shown.contains("启动外联平台成功！"));
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			try (ServerSocket s = new ServerSocket(WlptRun.listenPort)) {
				return;
			} catch (Exception e) {
			}
		fail("the router still listens after the window was closed");
	}

	@Test(timeout = 180000)
	public void showsWhatFollowsMuchStandardError() throws Exception {
		needDisplay();
		File bin = new File(WlptRun.HOME, "bin"), script = new File(WlptRun.HOME, "stderr.sh"), out = new File(WlptRun.HOME, "wlptmaindlg.txt");
		Files.write(script.toPath(), "#!/bin/sh\nyes 1 | head -c 70000 >&2\necho 启动外联平台成功！\n".getBytes("UTF-8"));
		// the start scripts, then this one as 启动服务.bat (the name in the shell, as above)
		new ProcessBuilder("sh", "-c", "rm -f \"$1\"/*.bat; cp -p \"$0\"/*.bat \"$1\"; cp \"$2\" \"$1\"/[!m]*.bat", new File(WlptRun.ROOT, "bin").getAbsolutePath(),
				bin.getAbsolutePath(), script.getAbsolutePath()).start().waitFor();
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
				System.getProperty("java.class.path"), Probe.class.getName());
		pb.environment().put("PATH", bin.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(120, TimeUnit.SECONDS))
			p.destroyForcibly();
		assertTrue(new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("1\n1\n启动外联平台成功！"));
	}

	/** WLPTMainDlg's main; prints its window's text once the router has started, then closes the window. */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			try {
				WLPTMainDlg.main(args);
				JTextArea t = await("外联平台客户端", JTextArea.class, x -> x.getText().contains("启动外联平台成功！"));
				System.out.println(t.getText());
				onEdt(() -> SwingUtilities.getWindowAncestor(t).dispose());
				onEdt(() -> {
				}); // the window-closed event has run
			} finally {
				System.exit(0);
			}
		}
	}
}
