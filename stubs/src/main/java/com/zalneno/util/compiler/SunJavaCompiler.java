/* Stand-in for the message-broker host's API: compiles with the JDK's javax.tools compiler. */
package com.zalneno.util.compiler;

import java.io.PrintStream;

import javax.tools.ToolProvider;

public class SunJavaCompiler implements JavaCompiler {
	private String encoding, classpath, outputDir;
	private PrintStream out = System.out;

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}

	public void setOutputDir(String outputDir) {
		this.outputDir = outputDir;
	}

	public void setMsgOutput(PrintStream out) {
		this.out = out;
	}

	/** Throws when the file does not compile; the compiler's messages go to the message output. */
	public void compile(String file) throws Exception {
		javax.tools.JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac == null)
			throw new IllegalStateException("no Java compiler in this runtime");
		int rc = javac.run(null, out, out, "-encoding", encoding, "-classpath", classpath, "-d", outputDir, file);
		if (rc != 0)
			throw new Exception("compile " + file + " failed: " + rc);
	}
}
