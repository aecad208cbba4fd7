/*
 * Runs OnlineV7Client against ApprovalServer and SmsServer on loopback ports, plus a listener that
 * never answers and a bound port that refuses. Each test builds the CreditCard32.ini and
 * SvrInfo.ini sections as maps and hands them to the client directly or stores them as files. It
 * then checks answers, thrown messages, SMS alerts, the order of BizServerInfo's server queue and
 * TRACK_II masking in the DBG_ log. startStandIns opens fresh ports before each test and stop
 * closes them after it.
 */
package com.obreto.jar.online.v7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obreto.core.biz.BizServerInfo;
import com.obreto.stubs.ApprovalServer;
import com.obreto.stubs.SmsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.ini4j.Ini;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The client against the stand-ins in stubs/, on loopback ports that each test's settings name. */
public class OnlineV7ClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String TRACK_II = "9410123456789012=2812101";
	/**
	 * Static, so every settings set handed over in this JVM gets a new first argument: test-1,
	 * test-2 and so on.
	 */
	private static int propDates = 0;

	private final List<ServerSocket> sockets = new ArrayList<ServerSocket>();
	/**
	 * SmsServer hands each CR-ended message here, and alert() takes them in order.
	 */
	private final BlockingQueue<String> alerts = new LinkedBlockingQueue<String>();
	private final Socket refused = new Socket();
	private int approvalPort, smsPort, refusedPort, silentPort;

	/**
	 * Records every socket for stop(). With a null serve nobody accepts, and daemon threads keep
	 * the servers from holding the JVM open.
	 */
	private ServerSocket listen(Consumer<ServerSocket> serve) throws IOException {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		sockets.add(socket);
		if (serve != null) {
			Thread thread = new Thread(() -> serve.accept(socket));
			thread.setDaemon(true);
			thread.start();
		}
		return socket;
	}

	@Before
	public void startStandIns() throws IOException {
		// The approval server answers in cp949, the same CHARSET that properties() gives the
		// client.
		approvalPort = listen(socket -> ApprovalServer.serve(socket, Charset.forName("cp949"))).getLocalPort();
		smsPort = listen(socket -> SmsServer.serve(socket, alerts::add)).getLocalPort();
		// accepts connections through its backlog and never answers
		silentPort = listen(null).getLocalPort();
		// bound and not listening: connections are refused, and none can take it as its own port
		refused.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		refusedPort = refused.getLocalPort();
	}

	@After
	public void stop() throws IOException {
		refused.close();
		for (ServerSocket socket : sockets) {
			// Closing each ServerSocket makes the server's accept throw, and because isClosed is
			// then true, its loop ends.
			socket.close();
		}
	}

	/** The sections of CreditCard32.ini. */
	private Map<String, Map<String, String>> properties(String maskFlag, String compression, String timeout) {
		// maskFlag, compression and timeout fill MASK_FLAG, COMPRESSION and TIMEOUT. NC_MSG points
		// alerts at the SMS server, and DEBUG_PATH points at the temporary folder where the last
		// test reads the log.
		Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
		properties.put("SITEINFO", section("SITE_CD", "TEST01", "TERMINAL_ID", "1000000001"));
		properties.put("DEBUG", section("DEBUG_LEVEL", "DEBUG", "DEBUG_PATH", tmp.getRoot().getPath()));
		properties.put("NC_MSG", section("USE_YN", "Y", "IP", "127.0.0.1", "PORT", "" + smsPort));
		properties.put("CONFIG", section("MASK_FLAG", maskFlag, "ENCRYPT_VERSION", "0", "COMPRESSION", compression,
				"TIMEOUT", timeout, "RECV_DELAY", "3", "CONNECT_TIMEOUT", "1", "CHARSET", "cp949"));
		return properties;
	}

	/** A section of SvrInfo.ini listing the given ports on loopback. */
	private static Map<String, String> servers(int... ports) {
		Map<String, String> section = section("MAX_SERVER", "" + ports.length);
		for (int i = 0; i < ports.length; i++) {
			section.put("IP" + (i + 1), "127.0.0.1");
			section.put("PORT" + (i + 1), "" + ports[i]);
		}
		return section;
	}

	private static Map<String, String> section(String... keyValues) {
		Map<String, String> section = new HashMap<String, String>();
		// Takes pairs of key then value; an odd count throws ArrayIndexOutOfBoundsException at
		// keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2) {
			section.put(keyValues[i], keyValues[i + 1]);
		}
		return section;
	}

	private static Map<String, Map<String, String>> serverInfo(String name, Map<String, String> section) {
		Map<String, Map<String, String>> serverInfo = new HashMap<String, Map<String, String>>();
		serverInfo.put(name, section);
		return serverInfo;
	}

	private OnlineV7Client mapClient(Map<String, Map<String, String>> properties,
			Map<String, Map<String, String>> serverInfo) {
		return new OnlineV7Client("test-" + (++propDates), properties, serverInfo);
	}

	private static File store(Map<String, Map<String, String>> sections, File file) throws IOException {
		Ini ini = new Ini();
		for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
			ini.add(section.getKey()).putAll(section.getValue());
		}
		ini.store(file);
		return file;
	}

	private static Map<String, Object> request(String... keyValues) {
		return new HashMap<String, Object>(section(keyValues));
	}

	private String alert() throws InterruptedException {
		// poll gives null after three seconds with no message, which fails the test.
		String alert = alerts.poll(3, TimeUnit.SECONDS);
		assertTrue("no SMS alert", alert != null);
		return alert;
	}

	@Test
	public void stepCallsFromAnIniFileBringBackKoreanTextCompressed() throws Exception {
		File dir = tmp.newFolder("conf");
		// The client is given only CreditCard32.ini and finds the server list in the SvrInfo.ini
		// stored beside it.
		store(serverInfo("DEFAULT_SERVER", servers(approvalPort)), new File(dir, "SvrInfo.ini"));
		// No masking, COMPRESSION=1 and a two-second timeout.
		File ini = store(properties("0", "1", "2"), new File(dir, "CreditCard32.ini"));

		OnlineV7Client client = new OnlineV7Client(ini.getPath());
		client.jarStart();
		client.PutData("GOODS_NM", "아메리카노 두 잔");
		client.PutData("AMOUNT", "15000");
		// 0 is success. TID comes back holding TERMINAL_ID's value, which the client put in the
		// request, because the approval server only echoes the request's fields.
		assertEquals(0, client.jarTransaction());
		assertEquals("아메리카노 두 잔", client.GetData("GOODS_NM"));
		assertEquals("15000", client.GetData("AMOUNT"));
		assertEquals("1000000001", client.GetData("TID"));
		client.jarEnd();

		assertArrayEquals("hi".getBytes(), client.Base64Decode(client.Base64Encode("hi".getBytes())));
	}

	@Test
	public void requestWithMapSettingsAnswersOrThrowsAfterAnAlert() throws Exception {
		OnlineV7Client client = mapClient(properties("0", "0", "2"),
				serverInfo("DEFAULT_SERVER", servers(approvalPort)));
		Map answer = client.request(request("AMOUNT", "3000"));
		assertEquals("3000", answer.get("AMOUNT"));
		// SITE_CD was likewise added by the client from the SITEINFO section.
		assertEquals("TEST01", answer.get("SITE_CD"));

		// setProperties swaps the same client's settings for a server list holding only the
		// refused port.
		client.setProperties("test-" + (++propDates), properties("0", "0", "2"),
				serverInfo("DEFAULT_SERVER", servers(refusedPort)));
		try {
			client.request(request("AMOUNT", "3000"));
			fail("no server answered");
		} catch (IOException e) {
			// The thrown message and the text the SMS server receives end alike.
			assertEquals("서버연결실패! 재시도 요망!", e.getMessage());
		}
		assertTrue(alert().endsWith("서버연결실패! 재시도 요망!"));
	}

	@Test
	public void theRequestsSectionIsChosenElseTheDefaultServer() throws Exception {
		Map<String, Map<String, String>> serverInfo = serverInfo("DEFAULT_SERVER", servers(approvalPort));
		// A request's M1, M2 and TYPE1 joined by '-' name its section. A-B-D has no section, so
		// DEFAULT_SERVER answers, while A-B-C lists only the refused port.
		serverInfo.put("A-B-C", servers(refusedPort));
		OnlineV7Client client = mapClient(properties("0", "0", "2"), serverInfo);

		assertEquals("D", client.request(request("M1", "A", "M2", "B", "TYPE1", "D")).get("TYPE1"));
		try {
			client.request(request("M1", "A", "M2", "B", "TYPE1", "C"));
			fail("A-B-C lists only a refusing host");
		} catch (IOException e) {
			assertEquals("서버연결실패! 재시도 요망!", e.getMessage());
		}
	}

	@Test
	public void aRefusingHostIsSkippedAndMovedToTheTail() throws Exception {
		OnlineV7Client client = mapClient(properties("0", "0", "2"),
				serverInfo("DEFAULT_SERVER", servers(refusedPort, approvalPort)));
		// The refused host is listed first, yet the request succeeds on the second.
		assertEquals("1", client.request(request("AMOUNT", "1")).get("AMOUNT"));

		// An empty request map gives the DEFAULT_SERVER queue. The refused host now sits behind
		// the approval one, and neither was dropped.
		Queue<InetSocketAddress> queue = BizServerInfo.getInstance().getServerInfo(new HashMap());
		assertEquals(approvalPort, queue.peek().getPort());
		assertEquals(2, queue.size());
	}

	@Test
	public void aSilentHostTimesOutMovesTheRotationOnAndAlerts() throws Exception {
		// With TIMEOUT=1, the silent host accepts through its backlog and never answers.
		OnlineV7Client client = mapClient(properties("0", "0", "1"),
				serverInfo("DEFAULT_SERVER", servers(silentPort, approvalPort)));
		client.jarStart();
		// jarTransaction reports the failed receive as -1 rather than throwing, and sends an
		// alert.
		assertEquals(-1, client.jarTransaction());
		assertTrue(alert().endsWith("응답 전문 수신 실패! 재시도 요망!"));

		try {
			// The queue must have moved on to the approval host, or this request would time out
			// again.
			client.request(request("AMOUNT", "1"));
		} catch (SocketTimeoutException e) {
			fail("the rotation stayed on the silent host");
		}
	}

	@Test
	public void trackIIIsMaskedInTheLogWhileTheMapsKeepIt() throws Exception {
		Map<String, Map<String, String>> serverInfo = serverInfo("DEFAULT_SERVER", servers(approvalPort));
		// MASK_FLAG=1 keeps the first eight and the last four of the 16 digits in the log and
		// stars the 7 after '='; MASK_FLAG=2 stars all 16.
		OnlineV7Client client = mapClient(properties("1", "0", "2"), serverInfo);
		assertEquals(TRACK_II, client.request(request("TRACK_II", TRACK_II)).get("TRACK_II"));

		client.setProperties("test-" + (++propDates), properties("2", "0", "2"), serverInfo);
		Map<String, Object> sent = request("TRACK_II", TRACK_II);
		assertEquals(TRACK_II, client.request(sent).get("TRACK_II"));
		// Neither the answer nor the caller's request map is masked.
		assertEquals(TRACK_II, sent.get("TRACK_II"));

		File log = new File(tmp.getRoot(), "DBG_" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertFalse(text.contains(TRACK_II));
		// REQUEST and RESPONSE, once with MASK_FLAG=1 and once with 2
		assertEquals(2, text.split("\"TRACK_II\":\"94101234\\*\\*\\*\\*9012=\\*{7}\"", -1).length - 1);
		assertEquals(2, text.split("\"TRACK_II\":\"\\*{16}=\\*{7}\"", -1).length - 1);
	}
}
