/*
 * Loads key/value settings from files in two ways. loadProperties reads a Properties file in a
 * given charset, replaces whole-value $NAME$ entries with environment variables and caches the
 * result per file name, so later calls with that name return the same object without rereading.
 * loadMap parses key=value lines into an ordered map, expanding $NAME$ references from earlier
 * keys or the environment. loadFromUrl reads Properties from a URL and does not cache.
 */
package com.obreto.core.io.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesLoader {
	
	/**
	 * Keyed by the exact file name string, so two spellings of one path load separately; callers
	 * share the cached object.
	 */
	static Map<String, Properties> store = new HashMap<String, Properties>();

	public static Properties loadProperties(String fileName) {
		String charsetName = Charset.defaultCharset().name();
		return loadProperties(fileName, charsetName);
	}
	
	public static Properties loadProperties(String fileName, String charsetName) {
		Properties prop = null;
		
		// A cached entry is returned even when a different charset is asked for.
		if (store.containsKey(fileName)) {
			return store.get(fileName);
		}
		
		try {
			File file = new File(fileName);
			try (InputStream fin = new FileInputStream(file)) {
				Reader in = new InputStreamReader(fin, charsetName);
				prop = new Properties();
				prop.load(in);
			}
			
			// 값이 $NAME$ 형식이면 같은 이름의 환경변수 값으로 치환한다.
			for (Object key : prop.keySet().toArray()) {
				String val = (String) prop.get(key);
				// A whole-value "$NAME$" is replaced by that environment variable. If the variable
				// is unset, the key is removed, so its value becomes null.
				if (val.startsWith("$") && val.endsWith("$")) {
					val = val.substring(1, val.length()-1);
					val = System.getenv().get(val);
					if (val == null) {
						prop.remove(key);
					} else {
						prop.setProperty((String)key, val);
					}
				}
			}
			
			store.put(fileName, prop);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Null after an open or charset error; if reading fails after prop was created, the
		// partial object is returned uncached.
		return prop;
	}
	
	public static LinkedHashMap<String, String> loadMap(String fileName) throws IOException {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		String line, key, val;
		int idx;
		File file;
		BufferedReader reader;
		
		file = new File(fileName);
		reader = new BufferedReader(new FileReader(file));
		
		// Blank lines, lines starting with # and lines whose first = is absent or at index 0 are
		// skipped, so "abc" and "=x" are ignored.
		while (reader.ready()) {
			
			line = reader.readLine().trim();
			
			if (line.isEmpty() || line.startsWith("#") ||
					(idx = line.indexOf("=")) < 1) {
				continue;
			}

			key = line.substring(0, idx).trim();
			// Only the first = splits, so "a=b=c" gives key a and value b=c.
			val = line.substring(idx+1, line.length()).trim();
			// 변수 치환
			val = sysinfo(val, map);
			
			// A repeated key overwrites the value but keeps its first position.
			map.put(key, val);
		}
		reader.close();
		
		return map;
	}
	
	// 파라메터(properties)에 있는 변수 또는 환경 변수에 있는 것을 배치
	private static String sysinfo(String value, Map<String, String> map) {
		// Each pass replaces one $NAME$, taking earlier map keys before the environment; an
		// unknown name becomes itself, and backslashes turn into slashes. With home=/opt read
		// earlier, "$home$/bin" gives "/opt/bin". The loop stops when no closing $ follows the
		// first one.
		String val = value;
		Map<String, String> sysenv = System.getenv();
		String key;
		int begin = 0, end = 0;
		String env;
		
		do {
			begin = val.indexOf("$") + 1;
			end = val.indexOf("$", begin);
			
			if (begin < end) {
				key = val.substring(begin, end);
				env = (map.containsKey(key)?map.get(key):sysenv.get(key));
				env = (env==null?key:env).replaceAll("[\\\\]", "/");

				val = val.replace("$" + key + "$", env);
			}
		} while (begin < end);
		
		return val;
	}

	/**
	 * url 에서 properties 를 읽어온다.
	 * 
	 * @param urlString
	 * @throws IOException
	 */
	@Deprecated
	public Properties loadFromUrl(String urlString) throws IOException {
		// Properties.load(InputStream) reads ISO-8859-1, ignoring any charset setting.
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		InputStream in = conn.getInputStream();
		Properties props = new Properties();
		props.load(in);
		in.close();
		return props;
	}
}
