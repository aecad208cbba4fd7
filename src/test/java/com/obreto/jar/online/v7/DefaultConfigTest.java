package com.obreto.jar.online.v7;

import static org.junit.Assert.assertEquals;

import com.obreto.core.biz.BizServerInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.ini4j.Ini;
import org.junit.Test;

/** A class of its own: the default paths are static, and any ini path given in this JVM replaces them. */
public class DefaultConfigTest {

	@Test
	public void theNoArgumentClientReadsConfAndTheSvrInfoBesideIt() throws Exception {
		// With no path the client reads the settings under ./conf, so this runs from the project
		// root.
		OnlineV7Client client = new OnlineV7Client();
		client.jarStart();

		Ini servers = new Ini(new File("./conf/SvrInfo.ini"));
		InetSocketAddress head = (InetSocketAddress) BizServerInfo.getInstance().getServerInfo(new HashMap()).peek();
		// The server queue starts at PORT1 of ./conf/SvrInfo.ini.
		assertEquals(Integer.parseInt(servers.get("DEFAULT_SERVER", "PORT1")), head.getPort());
	}
}
