/*
 * Checks PropertiesLoader on files that write puts in a temporary folder: $NAME$ values filled
 * from the environment, loadProperties caching by path, loadMap's key substitution and line
 * filtering, and loadFromUrl reading a file URL.
 */
package com.obreto.core.io.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void loadPropertiesTakesDollarNamesFromTheEnvironmentAndCaches() throws Exception {
		// A $NAME$ with no environment variable behind it leaves the key with no property at all,
		// as the assertNull below checks.
		File file = write("app.properties", "path=$PATH$\nname=plain\nunset=$NO_SUCH_NAME_7$\n");
		Properties prop = PropertiesLoader.loadProperties(file.getPath());
		assertEquals(System.getenv("PATH"), prop.getProperty("path"));
		assertEquals("plain", prop.getProperty("name"));
		assertNull(prop.getProperty("unset"));

		// Loading the same path after the file is rewritten gives back the very same Properties
		// object, so the new content is never read.
		write("app.properties", "name=changed\n");
		assertSame(prop, PropertiesLoader.loadProperties(file.getPath()));
		assertEquals("plain", PropertiesLoader.loadProperties(file.getPath()).getProperty("name"));
	}

	@Test
	public void loadMapReplacesKeysFromEarlierLinesOrTheEnvironment() throws Exception {
		// The comment line and the line with an empty key are dropped, keys keep file order, and
		// blanks around '=' are trimmed. The backslash taken from BASE appears as '/' in LOG, so
		// $BASE$/log gives C:/app/log. An unset name, unlike in loadProperties, stays as its bare
		// name.
		File file = write("app.map", "# comment\n=no key\nBASE = C:\\app\nLOG=$BASE$/log\n"
				+ "BIN=$PATH$\nOTHER=$NO_SUCH_NAME_7$\n");
		Map<String, String> map = PropertiesLoader.loadMap(file.getPath());
		assertEquals("[BASE, LOG, BIN, OTHER]", map.keySet().toString());
		assertEquals("C:/app/log", map.get("LOG"));
		assertEquals(System.getenv("PATH"), map.get("BIN"));
		assertEquals("NO_SUCH_NAME_7", map.get("OTHER"));
	}

	@Test
	public void loadFromUrlReadsProperties() throws Exception {
		File file = write("url.properties", "key=value\n");
		Properties prop = new PropertiesLoader().loadFromUrl(file.toURI().toURL().toString());
		assertEquals("value", prop.getProperty("key"));
	}
}
