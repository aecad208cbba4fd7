/*
 * Round-trips maps through OnlineV7Message the way the client reads them: encode, parse the
 * 24-byte header, take a body of the header's length, then decode. The mask, enc and zip flags are
 * static and shared across the JVM, so each test sets the ones its assertions need.
 */
package com.obreto.jar.online.v7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class OnlineV7MessageTest {

	/** Sends a map and reads it back as the client does: header, then body of the header's length. */
	private OnlineV7Message roundTrip(Map<String, Object> map, Charset charset) throws Exception {
		OnlineV7Message sent = new OnlineV7Message();
		sent.setData(map, charset);
		sent.encoding();
		// The header is ASCII digits and blanks, so the platform charset gives 24 bytes.
		byte[] header = sent.getHeader().getBytes();
		assertEquals(24, header.length);

		OnlineV7Message received = new OnlineV7Message();
		received.setHeader(ByteBuffer.wrap(header));
		assertEquals(sent.data.length, received.length);
		received.setBody(ByteBuffer.wrap(sent.data));
		received.decoding();
		return received;
	}

	@Test
	public void headerCarriesLengthAndFlags() throws Exception {
		OnlineV7Message.mask = 2;
		OnlineV7Message.enc = 0;
		OnlineV7Message.zip = 0;
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("AMOUNT", "1000");
		OnlineV7Message received = roundTrip(map, Charset.forName("cp949"));

		assertEquals(2, received.recvMask);
		assertEquals(0, received.recvZip);
		// With zip 0 the body is the plain JSON text in cp949.
		assertEquals("{\"AMOUNT\":\"1000\"}", new String(received.data, "cp949"));
		assertEquals(map, received.getData());
	}

	@Test
	public void compressedKoreanBodyComesBackAsTheSameMap() throws Exception {
		OnlineV7Message.zip = 1;
		Map<String, Object> map = new HashMap<String, Object>();
		StringBuilder text = new StringBuilder();
		// About 2000 characters of one repeated phrase, which deflate shrinks below its character
		// count.
		while (text.length() < 2000) {
			text.append("아메리카노 한 잔; ");
		}
		map.put("GOODS_NM", text.toString());
		map.put("TRACK_II", "9410123456789012=2812101");
		OnlineV7Message received = roundTrip(map, Charset.forName("cp949"));

		assertEquals(1, received.recvZip);
		assertTrue(received.length < text.length());
		assertEquals(map, received.getData());
		// decoding gives a map that accepts put, which the client needs when it adds
		// TRAN_UNIQUE_KEY.
		received.getData().put("TRAN_UNIQUE_KEY", "K");
	}
}
