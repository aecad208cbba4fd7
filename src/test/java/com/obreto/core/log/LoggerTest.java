/*
 * Checks Logger's two setups of log4j. One is a properties file whose #{pid} in a file name takes
 * the pid handed to the constructor. The other is addRollingFileAppender, which from a map or an
 * Ini adds one root appender per DEBUG_PATH and creates DBG/DBG_<yyyyMMdd>.txt under it.
 */
package com.obreto.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.ini4j.Ini;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static int rootAppenders() {
		return Collections.list(org.apache.log4j.Logger.getRootLogger().getAllAppenders()).size();
	}

	@Test
	public void pidInThePropertiesFileNamesTheAppendersFile() throws Exception {
		File conf = tmp.newFile("log4j.properties");
		String logFile = new File(tmp.getRoot(), "app_#{pid}.log").getPath();
		Files.write(conf.toPath(), ("log4j.rootLogger=INFO, F\n"
				+ "log4j.appender.F=org.apache.log4j.FileAppender\n"
				+ "log4j.appender.F.File=" + logFile + "\n"
				+ "log4j.appender.F.layout=org.apache.log4j.PatternLayout\n"
				+ "log4j.appender.F.layout.ConversionPattern=%m%n\n").getBytes());

		// The file is loaded with "4711" in place of #{pid}, so the FileAppender writes
		// app_4711.log and Logger.out then logs through it.
		new Logger("4711", conf.getPath());
		Logger.out.info("hello");
		File file = new File(tmp.getRoot(), "app_4711.log");
		assertEquals("hello\n", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void rollingFileAppenderIsAddedOncePerFile() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		Map<String, String> map = new HashMap<String, String>();
		map.put("DEBUG_PATH", tmp.newFolder("map").getPath());
		map.put("DEBUG_LEVEL", "DEBUG");
		// Root appenders outlive each test in the JVM, so the count starts from the number found
		// here.
		int before = rootAppenders();
		Logger.addRollingFileAppender(map);
		// Calling again with the same DEBUG_PATH adds nothing.
		Logger.addRollingFileAppender(map);
		assertEquals(before + 1, rootAppenders());
		assertTrue(new File(map.get("DEBUG_PATH"), "DBG/DBG_" + today + ".txt").isFile());

		Ini ini = new Ini();
		// A different folder, read from the DEBUG section of the Ini, gets one more appender,
		// again only once.
		ini.add("DEBUG", "DEBUG_PATH", tmp.newFolder("ini").getPath() + "/");
		Logger.addRollingFileAppender(ini);
		Logger.addRollingFileAppender(ini);
		assertEquals(before + 2, rootAppenders());
		assertTrue(new File(tmp.getRoot(), "ini/DBG/DBG_" + today + ".txt").isFile());
	}
}
