/*
 * Writes today's yyyyMMdd.log and its .idx index into a temporary folder. It then checks that
 * LogSearch, given that folder, follows a key's index record to its log line and picks one ';'
 * field of it. It also checks that an unknown key, or a record older than one minute, gives an
 * empty string.
 */
package com.obreto.core.log;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogSearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String KEY = "15093012001A2B3C4D5E";
	private static final String OLD_KEY = "15090000001A2B3C4D5E";

	/** An index record: [HH:mm:ss], the 20-character key, a blank and the log line's byte offset. */
	private static String record(long agoMillis, String key, long offset) {
		// The time is now minus agoMillis, so a record can land inside or outside the window. The
		// line is 10 bracketed characters, then the 20-character key, a blank and a 10-digit
		// offset.
		String time = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() - agoMillis));
		return String.format("[%s]%s %010d", time, key, offset);
	}

	@Test
	public void findsTheKeysLineWithinTheWindowAndOneFieldOfIt() throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String path = tmp.getRoot().getPath();

		FileWriter log = new FileWriter();
		log.open(path + File.separator + today + ".log");
		// oldOffset is where the first line starts and offset is where the second starts; the old
		// key points at the first line but is five minutes old.
		long oldOffset = log.getPostion();
		// writeLine returns the byte position after its line: where the next one starts
		long offset = log.writeLine("[09:00:00]이전 거래;LINE");
		log.writeLine("[09:00:01]한글 가맹점;0000;승인");
		log.writeLine("[09:00:02]NEXT;LINE");
		log.close();

		FileWriter idx = new FileWriter();
		idx.open(path + File.separator + today + ".idx");
		idx.writeLine(record(5 * 60000, OLD_KEY, oldOffset));
		idx.writeLine(record(2000, KEY, offset));
		idx.close();

		LogSearch search = new LogSearch();
		search.setPath(path);
		assertEquals("한글 가맹점;0000;승인", search.search(KEY));
		assertEquals("0000", search.search(KEY, 1));
		assertEquals("", search.search("00000000000000000000", 0));
		// older than the one-minute window
		assertEquals("", search.search(OLD_KEY, 0));
	}
}
