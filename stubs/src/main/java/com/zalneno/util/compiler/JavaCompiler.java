/* Stand-in for the message-broker host's API: only the members this project calls. */
package com.zalneno.util.compiler;

import java.io.PrintStream;

public interface JavaCompiler {
	void setEncoding(String encoding);

	void setClasspath(String classpath);

	void setOutputDir(String outputDir);

	void setMsgOutput(PrintStream out);

	void compile(String file) throws Exception;
}
