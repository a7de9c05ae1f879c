/*
 * Prints to standard output a script that sets a library directory variable and then adds each
 * entry of the class-path directory /lib to the front of CLASSPATH. Windows batch syntax is the
 * default; a first argument of exactly "unix" switches to shell export syntax.
 */
package com.melvitix.pe.common.util;

import java.io.File;
import java.net.URLDecoder;

public class CreateScript {
	/**
	 * 生成一个批处理命令或者一个启动的shell增加classpath
	 */
	public static void main(String[] args) {
		String peLibHome = "PELIB";

		String setCmd = "set";
		String prefix = "%";
		String end = "%";
		String sep = ";";
		String lineSep = "\r\n";
		StringBuffer scriptContent = new StringBuffer();
		// No argument, or any first argument other than "unix", gives batch lines such as set
		// CLASSPATH=%PELIB%/a.jar;%CLASSPATH%.
		if (args.length < 1 || !args[0].equals("unix")) {
			scriptContent.append("set ").append(peLibHome).append("=./lib\r\n");
		} else {
			// The shell form of the same line is export CLASSPATH=${PELIB}/a.jar:${CLASSPATH}.
			setCmd = "export";
			prefix = "${";
			end = "}";
			sep = ":";
			lineSep = "\n";
			scriptContent.append("export ").append(peLibHome).append(
					"=./lib\n");
		}

        // The class is looked up once and kept in the static field, so later calls reuse it.
        Class clazz = cachedClass;
        if (clazz == null) {
        	try {
          		clazz = Class.forName("com.melvitix.pe.common.util.CreateScript");
        	} catch (ClassNotFoundException ex) {
          		throw new NoClassDefFoundError(ex.getMessage());
        	}
        	cachedClass = clazz;
        }
        
        // getResource finds the lib directory on the class path, and decode turns escapes such as
        // %20 in the URL path back into file-system characters.
        String jarHome = URLDecoder.decode(clazz.getResource("/lib").getFile());
		File jarFile = new File(jarHome);
		File[] files = jarFile.listFiles();

		// Every entry, including any subdirectory, becomes one line, in the unsorted order that
		// listFiles returns.
		for (int i = 0; i < files.length; i++) {
			scriptContent.append(setCmd).append(" CLASSPATH=").append(prefix)
					.append(peLibHome).append(end);
			scriptContent.append("/").append(files[i].getName()).append(sep)
					.append(prefix).append("CLASSPATH").append(end);
			scriptContent.append(lineSep);
		}
		System.out.println(scriptContent.toString());
	}
	
	static Class cachedClass;
}
