/*
 * Builds a launch script that adds every .jar under a directory tree to CLASSPATH and then runs
 * IoCContainerStart. The constructor picks the syntax and seeds the shared buffer with the
 * JAVA_HOME and PELIB lines. generate appends one line per jar, and output appends the last entry
 * and the java command, then writes the buffer. Call generate before output, since both append to
 * the same buffer. Calling output twice repeats the trailer.
 */
package com.melvitix.pe.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 创建运行脚本
 *
 */
public class CreateScript {
	private String PELIB = "PELIB";
	private String setStr = "set";
	private String prefix = "%";
	private String suffix = "%";
	private String delimeter = ";";
	private String NEWLINE = "\r\n";
	private String os;
	private StringBuffer sb = new StringBuffer();

	public CreateScript(String os) {
		this.os = os;
		// os must be non-null. Any value other than "unix" gets Windows syntax: set, %...%, a
		// semicolon and CRLF.
		if (os.equals("unix")) {
			setStr = "export";
			prefix = "${";
			suffix = "}";
			delimeter = ":";
			NEWLINE = "\n";
			sb.append("export JAVA_HOME=/usr/java/jdk1.6.0_17\n");
			sb.append("export PELIB=./lib\n");
		} else {
			sb.append("set JAVA_HOME=C:\\Java\\jdk1.6.0_14\r\n");
			sb.append("set PELIB=./lib\r\n");
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("java com.melvitix.pe.common.util.CreateScript dos|unix path");
			return;
		}
		// args[0] is the OS, args[1] is the root directory to scan, and the optional args[2] is
		// the output file.
		CreateScript createScript = new CreateScript(args[0]);
		File file = new File(args[1]);
		createScript.generate("", file);
		if (args.length >= 3) {
			createScript.output(args[2]);
		} else {
			createScript.output(null);
		}
	}

	public void generate(String path, File file) {
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				// path is the relative directory under the scanned root. For example, a.jar in
				// subdirectory x on unix gives "export CLASSPATH=${PELIB}/x/a.jar:${CLASSPATH}".
				generate(path + "/" + files[i].getName(), files[i]);
			} else {
				if (files[i].getName().endsWith(".jar")) {
					// Each line puts its jar in front of the existing CLASSPATH, so jars found
					// later come earlier in the final classpath.
					sb.append(setStr).append(" CLASSPATH=").append(prefix).append(PELIB).append(suffix);
					sb.append(path).append("/").append(files[i].getName()).append(delimeter).append(prefix).append(
							"CLASSPATH").append(suffix);
					sb.append(NEWLINE);
				}
			}
		}
	}

	public void output(String outputFileName) throws IOException {
		sb.append(setStr).append(" CLASSPATH=").append(prefix).append(PELIB).append(suffix);
		// Adds PELIB's own directory as the last entry, so loose classes or resources there are on
		// the classpath.
		sb.append("/").append(".").append(delimeter).append(prefix).append("CLASSPATH").append(suffix);
		sb.append(NEWLINE);
		if (os.equals("unix")) {
			sb
					.append("${JAVA_HOME}/bin/java  -cp ${CLASSPATH} com.melvitix.pe.channel.stream.context.IoCContainerStart\n");
		} else {
			sb
					.append("%JAVA_HOME%/bin/java -cp %CLASSPATH% com.melvitix.pe.channel.stream.context.IoCContainerStart\n");
		}
		if (outputFileName != null) {
			FileOutputStream fout = new FileOutputStream(outputFileName);
			try {
				// Written with the platform's default charset.
				fout.write(sb.toString().getBytes());
				fout.flush();
			} finally {
				fout.close();
			}
		} else {
			// With no file name given, the script goes to stderr instead.
			System.err.println(sb.toString());
		}
	}
}
