/*
 * Stand-in for the approval server, which can't be had here. It listens on loopback, reads each
 * request (24-byte header, then body) with the project's OnlineV7Message, and answers with the
 * request's own fields, in the request's flags and the configured charset.
 */
package com.obreto.stubs;

import com.obreto.jar.online.v7.OnlineV7Message;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.ini4j.Ini;

public class ApprovalServer {

	/** Listens on the DEFAULT_SERVER port of ./conf/SvrInfo.ini, in the CHARSET of ./conf/CreditCard32.ini. */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(new Ini(new File("./conf/SvrInfo.ini")).get("DEFAULT_SERVER", "PORT1"));
		String charset = new Ini(new File("./conf/CreditCard32.ini")).get("CONFIG", "CHARSET");
		System.out.println("approval stand-in on port " + port);
		serve(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), Charset.forName(charset));
	}

	/** Answers one connection at a time until the socket is closed. */
	public static void serve(ServerSocket server, Charset charset) {
		OnlineV7Message.charset = charset;
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] header = new byte[OnlineV7Message.HEADER_LENGTH];
				in.readFully(header);
				OnlineV7Message req = new OnlineV7Message();
				req.setHeader(ByteBuffer.wrap(header));
				byte[] body = new byte[req.length];
				in.readFully(body);
				req.setBody(ByteBuffer.wrap(body));
				req.decoding();

				OnlineV7Message.mask = req.recvMask;
				OnlineV7Message.enc = req.recvEnc;
				OnlineV7Message.zip = req.recvZip;
				OnlineV7Message res = new OnlineV7Message();
				res.setData(req.getData(), charset);
				res.encoding();
				OutputStream out = socket.getOutputStream();
				out.write(res.getHeader().getBytes());
				out.write(res.data);
				System.out.println("answered [" + res.getHeader() + "] " + req.getData());
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}
}
