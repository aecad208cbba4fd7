/*
 * Opens blocking TCP connections as SocketChannels, writes byte arrays to them and reads replies
 * in three ways, logging each step through LogWrite. connect applies the protected timeout and
 * connent_timeout fields (5 s read, 2 s connect), so a subclass must set them before connecting. A
 * caller connects, writes, reads, then hands the channel to close.
 */
package com.obreto.jar.online;

import com.obreto.core.log.LogWrite;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class OnlineClient {
	LogWrite logger = new LogWrite("OnlineClient");
	/**
	 * Applied as SO_TIMEOUT, this limits the stream-based reads in readBytes and readSocket, which
	 * throw SocketTimeoutException after 5 s without data.
	 */
	protected int timeout = 5000;
	protected int recvDelay = 3000;
	protected int connent_timeout = 2000;
	
	public SocketChannel connect(InetSocketAddress inet) throws Exception {
		SocketChannel channel = null;
		try {
			channel = SocketChannel.open();
			channel.socket().setSoTimeout(timeout);
			channel.socket().setSoLinger(true,1);   // 关闭时最多等待1秒发送剩余数据

			// On a blocking channel this timed connect completes the connection itself, so
			// finishConnect then only confirms it.
			channel.socket().connect(inet, connent_timeout);
			channel.finishConnect();
			if (channel.isConnected()) {
				logger.debug(String.format("%s CONNECT(%b)",
						channel.socket(), channel.socket().isConnected()));
			} else {
				logger.debug(String.format("%s unable to connect(%b)",
						channel.socket(), channel.socket().isBound()));
				channel.close();
			}
			// The channel is returned whether or not it connected, and one that failed comes back
			// already closed; any exception instead logs a warning and yields null, so callers
			// must check both cases.
			return channel;

		} catch (Exception e) {
			logger.warn(String.format("%s %s %s", e, inet, channel));
		}
		return null;
	}

	public void close(SocketChannel channel) {
		try {
			if (channel != null) {
				logger.debug(String.format("%s CLOSE(%b)", channel.socket(),
						channel.socket().isConnected()));
				channel.close();
			}
		} catch (IOException ex) {
			logger.error("close-error: " + ex.getMessage());
		}
		channel = null;
	}

	

	protected int write(SocketChannel channel, byte[] src) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(src);
		return writeChannel(channel, buffer);
	}
	
	// 返回发送成功的字节数
	protected int writeChannel(SocketChannel channel, ByteBuffer buffer) throws IOException {
		// A single write call; its count can be less than the bytes remaining, so callers compare
		// it with the length sent.
		int size = channel.write(buffer);
		logger.debug(String.format("%s WRITTEN(%d)", channel.socket(),	size));
		return size;
	}

	protected byte[] readBytes(SocketChannel channel, int length) throws IOException {
		InputStream is = channel.socket().getInputStream();
		byte[] data;
		data = new byte[length];
		// One read call, so fewer than length bytes may arrive; at end of stream size is -1 and
		// EOFException is thrown.
		int size = is.read(data);
		if (size < 0) {
			throw new EOFException();
		}
		ByteBuffer buffer = ByteBuffer.allocate(size);
		buffer.put(data, 0, size);
		buffer.flip();
		logger.info(String.format("%s READ(%d)", channel.socket(),
				buffer.limit()));
		// The array holds exactly the bytes read; for example, length 100 with 40 bytes arriving
		// gives a 40-byte array.
		return buffer.array();
	}
	
	protected ByteBuffer readSocket(SocketChannel channel, int length) throws IOException {
		InputStream is = channel.socket().getInputStream();
		byte[] data;
		data = new byte[length];
		// Reads until all length bytes have arrived; at end of stream EOFException is thrown.
		new DataInputStream(is).readFully(data);
		ByteBuffer buffer = ByteBuffer.wrap(data);
		logger.debug(String.format("%s RECEIVED(%d)", channel.socket(), buffer.limit()));
		return buffer;
	}
	
	protected ByteBuffer readChannel(SocketChannel channel, int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		// A single read call, not bound by SO_TIMEOUT; flip sets the limit to the bytes read, so
		// at end of stream the buffer comes back empty with limit 0.
		channel.read(buffer);
		buffer.flip();	
		logger.debug(String.format("%s RECEIVED(%d)", channel.socket(), buffer.limit()));
		return buffer;
	}
	
}
