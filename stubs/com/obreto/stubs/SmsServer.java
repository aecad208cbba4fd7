/*
 * Stand-in for the NC_MSG SMS server, which can't be had here. It listens on loopback and prints
 * each CR-ended message it receives.
 */
package com.obreto.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

import org.ini4j.Ini;

public class SmsServer {

	/** Listens on the [NC_MSG] PORT of ./conf/CreditCard32.ini. */
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(new Ini(new File("./conf/CreditCard32.ini")).get("NC_MSG", "PORT"));
		System.out.println("SMS stand-in on port " + port);
		serve(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), System.out::println);
	}

	/** Hands each message, without its CR, to out until the socket is closed. */
	public static void serve(ServerSocket server, Consumer<String> out) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				for (int b = in.read(); b != -1; b = in.read()) {
					if (b == '\r') {
						// the client writes the text in the platform charset
						out.accept(message.toString());
						message.reset();
					} else {
						message.write(b);
					}
				}
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}
}
