/*
 * Checks OnlineClient's reads on a loopback connection. readSocket gathers a 14-byte reply sent in
 * two parts 200 ms apart. Once the peer has closed its stream, readBytes and readSocket both throw
 * EOFException.
 */
package com.obreto.jar.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.junit.Test;

public class OnlineClientTest {

	@Test
	public void readsTakeWhatArrivesInPartsAndReportTheEndOfTheStream() throws Exception {
		OnlineClient client = new OnlineClient();
		// Port 0 takes any free port, and the backlog lets connect finish before accept is called.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			SocketChannel channel = client.connect((InetSocketAddress) server.getLocalSocketAddress());
			Socket peer = server.accept();
			// the answer comes in two parts, the second while the client is already reading
			new Thread(() -> {
				try (OutputStream out = peer.getOutputStream()) {
					out.write("0000000008".getBytes());
					out.flush();
					Thread.sleep(200);
					out.write("body".getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();

			// 14 is the 10 digits plus the 4 bytes of body. The sleep makes the second part arrive
			// after the read has begun, so readSocket must keep reading until it has all 14.
			assertEquals("0000000008body", new String(client.readSocket(channel, 14).array()));
			try {
				client.readBytes(channel, 14);
				fail("readBytes read past the end of the stream");
			} catch (EOFException e) {
			}
			try {
				client.readSocket(channel, 24);
				fail("readSocket read past the end of the stream");
			} catch (EOFException e) {
			}
			client.close(channel);
		}
	}
}
