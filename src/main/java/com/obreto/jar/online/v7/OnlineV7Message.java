package com.obreto.jar.online.v7;

import com.obreto.core.zip.Zipper;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * One message: a 24-byte ASCII header, then the body, the map as JSON text, deflated when
 * COMPRESSION is 1.
 */
public class OnlineV7Message {
	/**
	 * The header: the body length in 10 digits, then MASK_FLAG, ENCRYPT_VERSION and COMPRESSION in
	 * one digit each, then blanks up to 24 bytes. For example "0000000123" + "101" + 11 blanks.
	 */
	static final String HEADER = "%010d%d%d%d%11s";
	/**
	 * Must equal the width HEADER prints: 10 digits, 3 flag digits and 11 blanks make 24.
	 */
	public static final int HEADER_LENGTH = 24;

	// Set by OnlineV7Client.init() and shared by every message in the process. ENCRYPT_VERSION is
	// only carried in the header: no cipher is applied to the body.
	public static byte mask = 0;
	public static byte enc = 0;
	public static byte zip = 0;
	/**
	 * The charset of the last setData in the process. A received body is decoded in it, so a
	 * response decodes in the charset that its request was encoded in.
	 */
	public static Charset charset = Charset.defaultCharset();

	// the flags of a received header
	public byte recvMask, recvEnc, recvZip;

	// the body as sent or received, and its length
	public byte[] data;
	public int length;

	private String header;
	private Map map;

	public void setData(Map map, Charset charset) {
		this.map = map;
		OnlineV7Message.charset = charset;
	}

	public void encoding() throws Exception {
		data = new JSONObject(map).toString().getBytes(charset);
		// Compression comes after charset encoding, so length counts the deflated bytes, which is
		// what the reader takes after the header.
		if (zip == 1) {
			data = Zipper.encode(data);
		}
		length = data.length;
		header = String.format(HEADER, length, mask, enc, zip, "");
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(ByteBuffer buffer) {
		// Reads the first 24 bytes of the backing array whatever the buffer's position; a shorter
		// array throws.
		header = new String(buffer.array(), 0, HEADER_LENGTH, StandardCharsets.US_ASCII);
		// A length above 2147483647 throws NumberFormatException.
		length = Integer.parseInt(header.substring(0, 10));
		// A flag that is not a digit gives -1, so that body is taken as not compressed.
		recvMask = (byte) Character.digit(header.charAt(10), 10);
		recvEnc = (byte) Character.digit(header.charAt(11), 10);
		recvZip = (byte) Character.digit(header.charAt(12), 10);
	}

	public void setBody(ByteBuffer buffer) {
		// The whole backing array is the body, so the buffer must be exactly the header's length.
		data = buffer.array();
	}

	public void decoding() throws Exception {
		byte[] body = (recvZip == 1) ? Zipper.decode(data) : data;
		// toMap gives a HashMap, which the client adds TRAN_UNIQUE_KEY to.
		map = new JSONObject(new String(body, charset)).toMap();
	}

	public Map getData() {
		return map;
	}
}
