/*
 * The library's example: the host program's part of two transactions, with the settings in
 * ./conf/. Run it from the project root against the stand-ins in stubs/ (see README).
 */
package com.obreto.example;

import com.obreto.jar.online.v7.OnlineV7Client;

import java.util.HashMap;
import java.util.Map;

public class Example {

	public static void main(String[] args) throws Exception {
		OnlineV7Client client = new OnlineV7Client("./conf/CreditCard32.ini");

		// step by step
		client.jarStart();
		client.PutData("TRACK_II", "9410123456789012=2812101");
		client.PutData("AMOUNT", "15000");
		client.PutData("GOODS_NM", "아메리카노 두 잔");
		// 0 means an answer came back; the client tests see -1 when the host never answers.
		int rtn = client.jarTransaction();
		System.out.println("jarTransaction: " + rtn);
		System.out.println("AMOUNT: " + client.GetData("AMOUNT") + ", GOODS_NM: " + client.GetData("GOODS_NM")
				+ ", TRAN_UNIQUE_KEY: " + client.GetData("TRAN_UNIQUE_KEY"));
		client.jarEnd();

		// in one call
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("TRACK_II", "9410123456789012=2812101");
		req.put("AMOUNT", "3000");
		req.put("GOODS_NM", "생수");
		// request takes the whole map at once, with no jarStart, PutData or jarEnd around it, and
		// returns the answer's map.
		System.out.println("request: " + client.request(req));
	}
}
