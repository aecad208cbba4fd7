/*
 * Sets LogWrite to WARN in a temporary folder and reads back its DBG_<yyyyMMdd> file, which has no
 * extension. An info line is dropped, and the warn line comes first with the level, a bracketed
 * time, the name and the text in braces. A logLine line is written too at that level.
 */
package com.obreto.core.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogWriteTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linesBelowTheLevelAreNotWritten() throws Exception {
		LogWrite log = new LogWrite("LogWriteTest");
		log.setPath(tmp.getRoot().getPath());
		log.setLogLevel("WARN");
		log.info("below the level");
		log.warn("at the level");
		log.logLine("plain line");

		File file = new File(tmp.getRoot(), "DBG_" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
		String text = new String(Files.readAllBytes(file.toPath()));
		assertFalse(text.contains("below the level"));
		assertTrue(text.matches("(?s)WARN  \\[\\d\\d/\\d\\d [\\d:]{8}\\]  LogWriteTest +\\{at the level\\}\n.*"));
		assertTrue(text.contains("] {plain line}\n"));
	}
}
