package com.melvitix.pe.common.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CreateScript dos|unix libDir out: one CLASSPATH line per jar under libDir, then the stand-alone
 * start.
 */
public class CreateScriptTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesLauncherScript() throws Exception {
		File lib = dir.newFolder("lib");
		new File(lib, "a.jar").createNewFile();
		new File(lib, "notes.txt").createNewFile();
		new File(lib, "sub").mkdir();
		new File(lib, "sub/b.jar").createNewFile();

		String unix = dir.getRoot() + "/run.sh";
		CreateScript.main(new String[] { "unix", lib.getPath(), unix });
		List lines = Arrays.asList(read(unix).split("\n"));
		assertEquals(6, lines.size());
		assertEquals("export PELIB=./lib", lines.get(1));
		assertEquals(new HashSet(Arrays.asList(new String[] { "export CLASSPATH=${PELIB}/a.jar:${CLASSPATH}",
				"export CLASSPATH=${PELIB}/sub/b.jar:${CLASSPATH}" })), new HashSet(lines.subList(2, 4)));
		assertEquals("export CLASSPATH=${PELIB}/.:${CLASSPATH}", lines.get(4));
		assertEquals("${JAVA_HOME}/bin/java  -cp ${CLASSPATH} com.melvitix.pe.channel.stream.context.IoCContainerStart",
				lines.get(5));

		String dos = dir.getRoot() + "/run.bat";
		CreateScript.main(new String[] { "dos", lib.getPath(), dos });
		String bat = read(dos);
		assertEquals(true, bat.indexOf("set CLASSPATH=%PELIB%/sub/b.jar;%CLASSPATH%\r\n") > 0);
		assertEquals(true, bat.endsWith("%JAVA_HOME%/bin/java -cp %CLASSPATH% com.melvitix.pe.channel.stream.context.IoCContainerStart\n"));
	}

	private static String read(String file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		byte[] b = new byte[(int) new File(file).length()];
		in.read(b);
		in.close();
		return new String(b);
	}
}
