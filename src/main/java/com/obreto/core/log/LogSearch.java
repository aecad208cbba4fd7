/*
 * Finds today's log entry for a key through an index file, both named by today's date as yyyyMMdd
 * with .idx and .log in the configured directory. getPostion reads fixed-length index records from
 * the end, stopping at a key match or at a record outside the time window; search reads the log
 * line at the found offset and drops its first ten characters, and the indexed overload splits
 * that text on semicolons.
 */
package com.obreto.core.log;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogSearch {
	/**
	 * Look-back window in milliseconds; setTime scales it.
	 */
	private long TIME_RAGE = 60000l; //1 분
	private long IDX_LENGTH = 31 + 10 ; //인덱스 한 줄의 길이(개행 제외)
	public final int CLIENT_RECV = 0;			
	public final int CLIENT_SEND = 1;			
	public final int VAN_SEND = 2;
	public final int VAN_RECV = 3;
	public final int VAN_NAME = 4;
	public final String SPLIT_FLAG = ";";
	private String path = "";
	
	public LogSearch(){
		String osName = System.getProperty("os.name").toUpperCase();
		int index = osName.indexOf("WINDOWS");
		
		// Adds the newline so each step lands on a record start: 42 bytes per record, 43 on
		// Windows.
		if(index >= 0 )
			IDX_LENGTH += 2;
		else
			IDX_LENGTH += 1;
	}
	
	public void setTime(int min){
		// Multiplies the current window, so setTime(5) twice gives 60000*5*5 = 1500000 ms, 25
		// minutes.
		TIME_RAGE = min * TIME_RAGE;
		return ;
	}
	
	public void setPath(String filePath){
		path = filePath +File.separator;
		return ;
	}

	private long getPostion(String key){
		
		Calendar calendar = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();
		SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
		
		long value;
		long now_time;
		FileReader idxReader = new FileReader();
		idxReader.setCharset(Charset.defaultCharset());

		//open idx
		if(!idxReader.open(path + date.format(calendar.getTime())+".idx"))
			return -1;

		long postion = idxReader.length();
		now_time = calendar.getTimeInMillis();
		value = 0;

		while(true){

			// In a 126-byte index of 42-byte records, reads start at 84, then 42, then 0; the next
			// step goes negative and returns -1.
			postion = postion - IDX_LENGTH;
			if (postion < 0 ) {
				value = -1;
				break;
			}

			//parsing
			String stIdx = idxReader.readLine(postion);
			//parsing date
			calendar2.set(	calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DATE),
							Integer.parseInt(stIdx.substring(1, 3)),
							Integer.parseInt(stIdx.substring(4, 6)),
							Integer.parseInt(stIdx.substring(7, 9)));


			// A record after now, or older than the window, ends the scan with -1 rather than
			// being skipped: a 90 s old record against 60000 ms stops it.
			if (( now_time - calendar2.getTimeInMillis() ) < 0 ) {
				value = -1;
				break;
			}

			if (( now_time  - calendar2.getTimeInMillis() - TIME_RAGE) > 0) {
				value = -1;
				break;
			}

			//compare key
			String tmp2 = stIdx.substring(10, 30);

			if(tmp2.equals(key)){
				value = Long.parseLong(stIdx.substring(31, 41));
				break;
			}

		}
		
		if(idxReader != null)
			idxReader.close();
		
		return value;
		
	}
	
	public String search(String key){
		
		long postion = getPostion(key);
		
		String res_sub = "";
		
		if(postion < 0)
			return "";

		FileReader logReader = new FileReader();
		logReader.setCharset(Charset.defaultCharset());
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");

		//open_log
		if(!logReader.open(path + date.format(calendar.getTime())+".log"))
			return "";


		String res = logReader.readLine(postion);
		if(res == null || res.length() < 10) {
			logReader.close();
			return "";
		}

		res_sub = res.substring(10);
		
		if(logReader != null)
			logReader.close();
		
		return res_sub;
		
	}

	public String search(String key , int index){

		String res = search(key);

		if(res.length() < 0 || res.equals(""))
			return "";

		System.out.println(res);

		String[] res_sp = res.split(SPLIT_FLAG);

		if(res_sp.length < 1)
			return "";
		
		return res_sp[index];

	}
}
