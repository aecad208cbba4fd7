/*
 * Sends one request map to a remote server over a socket and returns the decoded response map,
 * with settings taken from an INI file or from caller-supplied maps. jarStart creates the req and
 * res maps, loads the INI unless map settings were given, and runs init to apply charset, timeouts
 * and SMS settings. It then fills in local IP/MAC, a unique key and the sale date and time.
 * PutData fills req, jarTransaction or request run sendRecv, GetData reads res, and jarEnd clears
 * both maps. sendRecv tries the servers from BizServerInfo in turn, writes the header and then the
 * body, and reads the header before the body. It logs with optional TRACK_II masking and sends an
 * SMS alert on connect failure, timeout or slow reply. sms, ip, mac and the config paths are
 * static, so all instances share them.
 */
package com.obreto.jar.online.v7;

import com.obreto.core.biz.BizServerInfo;
import com.obreto.core.log.LogWrite;
import com.obreto.core.log.Logger;
import com.obreto.jar.online.OnlineClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Random;

import org.apache.commons.net.util.Base64;
import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.json.JSONObject;

public class OnlineV7Client extends OnlineClient {
	LogWrite logger = new LogWrite("OnlineV7Client");

	/**
	 * Returned by getVersion.
	 */
	private final String version = "1.1.1.1";

	/**
	 * Replaced in init by the CHARSET setting and used to encode outgoing data.
	 */
	protected Charset charset = Charset.defaultCharset();

	/**
	 * Characters 0 to 7 of its output are the date and 8 to 13 the time, so callers format once
	 * and slice with substring.
	 */
	final SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Appended to every SMS message before it is sent.
	 */
	static final char CR = (char) 0x0D;

	/**
	 * Filled from BizServerInfo on each connection attempt; getConnection moves failed heads to
	 * the tail.
	 */
	Queue<InetSocketAddress> remote;
	/**
	 * Static, so the last init of any instance decides it; null turns sendSms into a no-op.
	 */
	static InetSocketAddress sms;

	// for INI
	protected Properties prop = null;
	/**
	 * Read by init, sendRecv and makeSmsMessage; each setProperties call replaces it.
	 */
	protected Ini ini = null;
	protected File file = null;


	// for Info
	private static String ip = null;

	/**
	 * Cached across instances. It stays null until a MAC is found, and becomes "ERROR" when
	 * interface lookup throws; makeUniqueKey chooses its key format from it.
	 */
	private static String mac = null;

	// jarStart() ~ jarEnd() 전역변수 , 매전문 호출시 변경된다.
	Map<String, Object> req = null;
	/**
	 * Set only when sendRecv finishes without an exception.
	 */
	Map<String, Object> res = null;

	private static String confLog4j = "./conf/CreditCard32Log4j.xml";
	/**
	 * Loaded by jarStart unless map-based settings were supplied.
	 */
	private static String confIni = "./conf/CreditCard32.ini";
	/**
	 * Lets setConfigFile recompute confPath only when the INI path changes.
	 */
	private static String oldConfIni = "";
	/**
	 * Directory handed to BizServerInfo to load the server list.
	 */
	private static String confPath = "./conf/";
	/**
	 * Set by the map form of setProperties so that jarStart keeps those settings and does not
	 * reload the INI file.
	 */
	private boolean confMethodCallFlag = false;	

	
	public OnlineV7Client() {
	}
	
	/**
	 * Only records the path; the file is read at jarStart.
	 */
	public OnlineV7Client(String iniFile) {
		setConfigFile(iniFile, null);
	}

	public OnlineV7Client(String propDate, Map<String, Map<String, String>> properties, Map<String, Map<String, String>> serverInfo) {
		setProperties(propDate, properties, serverInfo);
	}



	

	/**
	 * Must run after jarStart has created req, because it writes SITE_CD and TID into it. Timeouts
	 * are given in seconds and stored in milliseconds, so TIMEOUT=30 becomes 30000.
	 * Integer.parseInt throws NumberFormatException when a numeric key is absent. The mask,
	 * encryption and compression flags are static on OnlineV7Message and affect every message.
	 */
	public void init() {
		String charsetName = ini.get("CONFIG").fetch("CHARSET");
		if (charsetName == null || charsetName.equals("")) {
			charsetName = "cp949";
		}
		charset = Charset.forName(charsetName);
		OnlineV7Message.mask = (byte) Integer.parseInt(ini.get("CONFIG").fetch("MASK_FLAG"));
		OnlineV7Message.enc = (byte) Integer.parseInt(ini.get("CONFIG").fetch("ENCRYPT_VERSION"));
		OnlineV7Message.zip = (byte) Integer.parseInt(ini.get("CONFIG").fetch("COMPRESSION"));
		timeout = Integer.parseInt(ini.get("CONFIG").fetch("TIMEOUT")) * 1000;
		recvDelay = Integer.parseInt(ini.get("CONFIG").fetch("RECV_DELAY")) * 1000;
		connent_timeout = Integer.parseInt(ini.get("CONFIG").fetch("CONNECT_TIMEOUT")) * 1000;
		req.put("SITE_CD", ini.get("SITEINFO").fetch("SITE_CD"));
		req.put("TID", ini.get("SITEINFO").fetch("TERMINAL_ID"));

		// SMS info
		String smsYN = ini.get("NC_MSG").fetch("USE_YN");
		// SMS alerts are on only for USE_YN "Y" in any case; anything else clears sms.
		if (smsYN != null && smsYN.equalsIgnoreCase("Y")) {
			String smsHost = ini.get("NC_MSG").fetch("IP");
			int smsPort = Integer.parseInt(ini.get("NC_MSG").fetch("PORT"));
			sms = new InetSocketAddress(smsHost, smsPort);
		} else {
			sms = null;
		}
		
		// ini파일의 DEBUG 항목 값으로 로그 레벨 및 출력 디렉토리 설정
		
        logger.setLogLevel( ini.get("DEBUG").fetch("DEBUG_LEVEL"));
        logger.setPath( ini.get("DEBUG").fetch("DEBUG_PATH"));      	
      	// Log output uses the platform charset, not the configured CHARSET.
      	logger.setCharset(Charset.defaultCharset());
      	
	}

	public String getVersion() {
		return version;
	}

	/**
	 * confPath is the part of the path before "CreditCard32", so "/app/conf/CreditCard32.ini"
	 * gives "/app/conf/". A name without that text makes the whole path the confPath.
	 */
	public void setConfigFile(String iniFile, String log4jFile) {
		// 입력받은 config정보로 path설정
		if(iniFile != null && iniFile.length()>0) {
			confIni = iniFile;
			// ini파일이 이전 세팅과 다를경우만 path 셋팅
			if(!confIni.equals(oldConfIni)) {
				String[] setInfoPath = confIni.split("CreditCard32");
				confPath = setInfoPath[0];
				oldConfIni = confIni;		
			}
		}
		
		if(log4jFile != null && log4jFile.length() > 0) {
		}
	}

	/**
	 * Order matters: the maps must exist before init writes into req, and getLocalNetworkInfo must
	 * run before makeUniqueKey reads mac.
	 */
	public void jarStart() {
		req = new HashMap();
		res = new HashMap();
		
		if(!confMethodCallFlag) {
			setProperties(confIni);
		}

		init();		
		getLocalNetworkInfo();
		
		req.put("TRAN_UNIQUE_KEY", makeUniqueKey());
		req.put("TRAN_SALE_DATE", yyyyMMddHHmmss.format(new Date()).substring(0, 8));
		req.put("TRAN_SALE_TIME", yyyyMMddHHmmss.format(new Date()).substring(8, 14));

		logger.info( String.format("[%s]", req.get("TRAN_UNIQUE_KEY")) + "jarStart" );
	}

	/**
	 * After this call req and res are null, so PutData and GetData need another jarStart first.
	 */
	public void jarEnd() {
		logger.info( String.format("[%s]", req.get("TRAN_UNIQUE_KEY")) + "jarEnd" );
		req = null;
		res = null;
	}

	/**
	 * Returns 0 on success and -1 on any exception; the reply is then read through GetData.
	 */
	public int jarTransaction() {
		try {
			sendRecv(req);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	
	public void PutData(String key, Object value) {
		req.put(key, value);
	}

	public Object GetData(String key) {
		return res.get(key);
	}

	public String Base64Encode(byte[] data){
		return Base64.encodeBase64String(data);
	}

	public byte[] Base64Decode(String data){
		return Base64.decodeBase64(data);
	}
	
	// set Properties(info file)
    protected void setProperties(String envFile) {

        this.file = new File(envFile);
        this.ini = new Ini();


        try {
            this.ini.load(new FileReader(file));
        }  catch (InvalidFileFormatException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
		}

        BizServerInfo.getInstance().initServerInfo(confPath);
    }

	// set Properties (property/map)
	public void setProperties(String propDate, Map<String, Map<String, String>> properties, Map<String, Map<String,String>> serverInfo) {

		confMethodCallFlag = true;
		
		this.ini = new Ini();

		// set Properties
		ini.add("SITEINFO", "SITE_CD",				properties.get("SITEINFO").get("SITE_CD"));  
		ini.add("SITEINFO", "TERMINAL_ID",	properties.get("SITEINFO").get("TERMINAL_ID"));
		ini.add("DEBUG", "DEBUG_LEVEL",			properties.get("DEBUG").get("DEBUG_LEVEL")); 
		ini.add("DEBUG", "DEBUG_PATH",				properties.get("DEBUG").get("DEBUG_PATH")); 
		ini.add("NC_MSG", "IP",							properties.get("NC_MSG").get("IP"));
		ini.add("NC_MSG", "PORT",						properties.get("NC_MSG").get("PORT"));
		ini.add("NC_MSG", "USE_YN",						properties.get("NC_MSG").get("USE_YN"));
		ini.add("CONFIG", "MASK_FLAG",					properties.get("CONFIG").get("MASK_FLAG")); 
		ini.add("CONFIG", "ENCRYPT_VERSION",			properties.get("CONFIG").get("ENCRYPT_VERSION")); 
		ini.add("CONFIG", "COMPRESSION",				properties.get("CONFIG").get("COMPRESSION")); 
		ini.add("CONFIG", "TIMEOUT",					properties.get("CONFIG").get("TIMEOUT")); 
		ini.add("CONFIG", "RECV_DELAY",					properties.get("CONFIG").get("RECV_DELAY")); 
		ini.add("CONFIG", "CONNECT_TIMEOUT",			properties.get("CONFIG").get("CONNECT_TIMEOUT")); 
		ini.add("CONFIG", "CHARSET",					properties.get("CONFIG").get("CHARSET")); 

        
    	BizServerInfo.getInstance().initServerInfo(propDate, serverInfo);     
    }



	
	/**
	 * TRACK_II is masked only for the log line and restored afterwards, so the map that is sent or
	 * returned keeps the real value.
	 */
	public void maskingProcess(SocketChannel channel, OnlineV7Message req, Map map, String kindOfMsg){
		byte[] tempByteArray;
		String orgStr = (String) map.get("TRACK_II");
		// Only values longer than 12 characters are masked. Bytes 8 to 11 are overwritten with '*'
		// (42), and so is everything after the '=' separator (expiry and the rest of the track).
		// For example, "1234567890123456=2812101" is logged as "12345678****3456=*******".
		if ( orgStr != null && orgStr.length() > 12) {
			String tempStr;	   

			tempByteArray = orgStr.getBytes();   
			tempByteArray[11]  = 42;
			tempByteArray[10]  = 42;
			tempByteArray[9]  = 42;
			tempByteArray[8]  = 42;	  	   
			// With no '=' indexOf returns -1, the loop starts at 0, and the i > 0 test ends it at
			// once, so only bytes 8 to 11 are masked.
			for (int i = orgStr.indexOf('=') + 1; i > 0 && i < tempByteArray.length; i++) {
				tempByteArray[i] = 42;
			}
			tempStr = new String(tempByteArray); 
			map.put("TRACK_II", tempStr);
			logger.info( String.format("[%s] %s "+kindOfMsg+" [%s]",map.get("TRAN_UNIQUE_KEY"), channel.socket(), req.getHeader()+ new JSONObject(map).toString() ));
			map.put("TRACK_II", orgStr);		
		}else{
			logger.info( String.format("[%s] %s "+kindOfMsg+" [%s]",map.get("TRAN_UNIQUE_KEY"), channel.socket(), req.getHeader()+ new JSONObject(map).toString() ));
		}

	}

	/*
	 *  전문 전체를 마스킹처리하선 경우 사용한다.
	 *
	 */ 
	public void maskingProcessAll(SocketChannel channel, OnlineV7Message req, Map map, String kindOfMsg){
		char ch;

		String orgStr = (String) map.get("TRACK_II");
		// Unlike maskingProcess there is no length threshold: "1234=56" is logged as "****=**".
		if ( orgStr != null) {
			int i=0;
			StringBuffer conv_track_ii = new StringBuffer(); 
			for( i=0;i<orgStr.length();i++){
				ch = orgStr.charAt(i);
				if( ch == '=' ){
					conv_track_ii.append("=");
				}else{
					conv_track_ii.append("*");
				}
			}
			map.put("TRACK_II", conv_track_ii.toString());
			logger.info( String.format("[%s] %s "+kindOfMsg+" [%s]",map.get("TRAN_UNIQUE_KEY"), channel.socket(), req.getHeader()+ new JSONObject(map).toString() ));
			map.put("TRACK_II", orgStr);
		}else{
			logger.info( String.format("[%s] %s "+kindOfMsg+" [%s]",map.get("TRAN_UNIQUE_KEY"), channel.socket(), req.getHeader()+ new JSONObject(map).toString() ));
		}

	}
	
	/**
	 * Returns a copy of the response. An exception from sendRecv propagates before jarEnd, so req
	 * and res stay set.
	 */
	public Map request(Map map) throws Exception{
		Map resData = null;

		jarStart();
		
		// Caller entries overwrite those set by jarStart and init, including TRAN_UNIQUE_KEY.
		req.putAll(map);

		int rtn = sendRecv(req);

		if(rtn == 0) {
			resData = new HashMap();
			// Copied so the result survives jarEnd nulling res.
			resData.putAll(res);
		}

		jarEnd();
		return resData;
	}

	private int sendRecv(Map map) throws Exception {

		Map rtn = null;
		SocketChannel channel = getConnection(map);

		// A null channel means every server failed: an SMS alert goes out, then an IOException is
		// thrown.
		if (channel == null) {
			sendSms(makeSmsMessage(String.format("[%s]서버연결실패! 재시도 요망!", map.get("TRAN_UNIQUE_KEY"))));
			throw new IOException("서버연결실패! 재시도 요망!");
		}
		OnlineV7Message res = null;
		try {
			long starttime = System.currentTimeMillis();

			//##########################################################
			//                     Send
			//##########################################################
			OnlineV7Message req = new OnlineV7Message();
			req.setData(map, charset);
			req.encoding();

			// "1" masks part of TRACK_II in logs, "2" masks all of it, and any other value logs
			// the map as is.
			String maskFlag = ini.get("CONFIG").fetch("MASK_FLAG");

			if(maskFlag.equals("1")){
				maskingProcess(channel, req, map, "REQUEST");
			}else if(maskFlag.equals("2")){
				maskingProcessAll( channel, req, map, "REQUEST");
			}else{
				logger.info( String.format("[%s] %s REQUEST [%s]",map.get("TRAN_UNIQUE_KEY"), channel.socket(), req.getHeader()+ new JSONObject(map).toString() ));
			}
			writeMessage(channel, req);

			//##########################################################
			//                     Recv
			//##########################################################
			res = this.readMessage(channel);
			String header = res.getHeader();
			logger.debug(String.format("[%s] %s RES-HEADER [%s]", map.get("TRAN_UNIQUE_KEY"), channel.socket(), header ));
			res.decoding();
			rtn = res.getData();
			// Copied into the reply so response logs and GetData carry the request's key.
			rtn.put("TRAN_UNIQUE_KEY", map.get("TRAN_UNIQUE_KEY"));

			long endtime = System.currentTimeMillis();
			long recvTime = endtime - starttime;

			if(maskFlag.equals("1")){
				maskingProcess( channel, res, rtn, "RESPONSE");
			}else if(maskFlag.equals("2")){
				maskingProcessAll( channel, res, rtn, "RESPONSE");
			}else{				
				logger.info( String.format("[%s] %s RESPONSE [%s] ~%dms",map.get("TRAN_UNIQUE_KEY"), channel.socket(), header + new JSONObject(rtn).toString(), endtime-starttime ));
			}
			// A slow reply is still accepted, but it raises an alert and advances BizServerInfo to
			// the next server for later calls. With RECV_DELAY=3 (3000 ms), a 3500 ms round trip
			// triggers it.
			if (recvDelay < recvTime) {
				sendSms(makeSmsMessage(String.format("[%s]응답 수신 지연!recvDelay:%dms", map.get("TRAN_UNIQUE_KEY"), recvTime)));
				BizServerInfo.getInstance().nextServerInfo(map);
			}
		} catch (SocketTimeoutException t) {
			BizServerInfo.getInstance().nextServerInfo(map);
			logger.error(String.format("[%s] %s timeout(%dms) %s", map.get("TRAN_UNIQUE_KEY"), channel.socket(), timeout,t.getMessage()   ));
			sendSms(makeSmsMessage(String.format("[%s]응답 전문 수신 실패! 재시도 요망!", map.get("TRAN_UNIQUE_KEY"))));
			throw new SocketTimeoutException("응답 전문 수신 실패! 재시도 요망!");
		} catch (Exception e) {
			// The raw body is logged only if a response object was created before the failure.
			String res_msg = (res == null) ? "" : new String(res.data);
			logger.error(String.format("[%s] %s error! %s / received-msg:  %s", map.get("TRAN_UNIQUE_KEY"), channel.socket(), e.getMessage(), res_msg   ));
			e.printStackTrace();
			throw e;
		} finally {
			// Runs on success and on failure.
			close(channel);
		}

		this.res = rtn;
		return 0;
	}

	/**
	 * Tries each address once. On failure the head moves to the tail, so peek returns the next
	 * one; size stays constant through remove and offer. With [A,B,C], A fails, the queue becomes
	 * [B,C,A], and B is returned if it connects. Returns null when all fail.
	 */
	private synchronized SocketChannel getConnection(Map map) throws Exception {
		SocketChannel channel = null;
		remote = BizServerInfo.getInstance().getServerInfo(map);

		for (int i = 0; i < remote.size(); i++) {
			InetSocketAddress inet = remote.peek();
			channel = connect(inet);
			if (channel != null)
				break;
			inet = remote.remove();
			remote.offer(inet);
			logger.warn( String.format("[%s]switch host. %s", map.get("TRAN_UNIQUE_KEY"), inet ));
		}
		return channel;
	}

	/**
	 * Returns the sum of the byte counts reported by the two writes; the header string is encoded
	 * with the platform charset.
	 */
	private int writeMessage(SocketChannel channel, OnlineV7Message req) throws Exception {
		int size = 0;
		size += write(channel, req.getHeader().getBytes());
		size += write(channel, req.data);
		return size;
	}

	/**
	 * readBody reads msg.length bytes, so it relies on readHeader having run first.
	 */
	private OnlineV7Message readMessage(SocketChannel channel) throws Exception {
		OnlineV7Message res = new OnlineV7Message();

		readHeader(channel, res);

		readBody(channel, res);

		return res;
	}

	private OnlineV7Message readHeader(SocketChannel channel, OnlineV7Message msg) throws Exception {
		ByteBuffer buffer = readSocket(channel, OnlineV7Message.HEADER_LENGTH);
		msg.setHeader(buffer);
		return msg;
	}

	private OnlineV7Message readBody(SocketChannel channel, OnlineV7Message msg) throws Exception {

		ByteBuffer buffer = readSocket(channel, msg.length);
		msg.setBody(buffer);
		return msg;

	}

	private void initLogger(Map map) {
		Logger.addRollingFileAppender(map);
	}

	private void initLogger(Ini ini) {
		Logger.addRollingFileAppender(ini);
	}

	public String makeSmsMessage(String data) throws UnknownHostException {
		String now = yyyyMMddHHmmss.format(new Date()).substring(0, 8);
		String time = yyyyMMddHHmmss.format(new Date()).substring(8, 14);

		// SITE_CD
		String siteCd = ini.get("SITEINFO").fetch("SITE_CD");
		String pid = siteCd.toLowerCase();
		String debugLevel = "9";

		String message = "S" + ip +  "~" + pid +  "~" +  now+  "~" +  time+ "~" + "~" +siteCd  +  "~" +  "~"   + "~" + "~"  +  "~"+debugLevel +  "~" + "SMS://" + data;
		return message;
	}


	/**
	 * Runs the lookup only while mac is null. The last non-loopback address containing '.' wins,
	 * and its MAC is written as uppercase hex with no separators, so bytes 0x00 and 0x1A give
	 * "001A". If no such address has a hardware address, mac stays null and the lookup repeats on
	 * the next call.
	 */
	private void getLocalNetworkInfo() {

		if ( this.mac == null) {
			NetworkInterface intf = null;
			InetAddress inetAddress = null;
			String ipAddr = null;
			String macAddr = null;
			byte[] mac = null;

			try {
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

				while( en.hasMoreElements()) {
					intf = en.nextElement();
					Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

					while( enumIpAddr.hasMoreElements() ) {
						inetAddress = enumIpAddr.nextElement();

						if ( !inetAddress.isLoopbackAddress()) {
							ipAddr = inetAddress.getHostAddress();

							if ( ipAddr != null && ipAddr.indexOf(".") >= 0) {

								mac = intf.getHardwareAddress();

								if (mac != null) {
									macAddr = "";
									for (int i = 0; i < mac.length; i++) {
										macAddr += String.format("%02X", mac[i]);
									}
								}
								
								this.ip = ipAddr;
								this.mac = macAddr;
							}

						}
					}
				}
			} catch (Exception e) {
				this.ip = "127.0.0.1";
				this.mac = "ERROR";				
			}
		}
	}

	/**
	 * Errors are printed and swallowed, so a failed alert never breaks the transaction that raised
	 * it.
	 */
	public void sendSms(String sendData) {
		try {
			if (sms != null) {
				smsRequest(sendData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The message must fit the 1024-byte buffer and is sent in one write. No reply is read; the
	 * 100 ms pause comes before the channel is closed.
	 */
	private void smsRequest(String data) throws Exception {
		data = data + CR;
		SocketChannel channel = connect(sms);

		if (channel == null) {
			throw new IOException("SMS 서버연결실패! 재시도 요망!");
		}
		
		try {
			logger.info(  "SMS SND : " + data  );

			ByteBuffer sendBuffer = ByteBuffer.allocate(1024);
			sendBuffer.put(data.getBytes());
			sendBuffer.flip();

			channel.write(sendBuffer);

			Thread.sleep(100);
		} finally {
			channel.close();
		}
	}

	/**
	 * With a MAC the key is ddHHmmss followed by the MAC hex digits. Otherwise it is the last year
	 * digit through the seconds (11 digits), then the second hour digit plus mmss (5 digits), then
	 * four random digits: 20 digits in all.
	 */
	private String makeUniqueKey() {

		String uniqueKey="";

		// no usable MAC address: build the key from the time and four distinct random digits
		if ( this.mac == null || this.mac.equals("ERROR") ) {
			int arr[] = new int[4];
			int i, j, ran = 0;
			Random rng = new Random();
			String randomKey = "";

			StringBuilder sb = new StringBuilder(arr.length);

			for (i = 0; i < arr.length; i++) {
				ran = rng.nextInt(10);
				boolean check = true;
				for (j = 0; j < i; j++) {
					if (arr[j] == ran) {
						// Stepping i back and leaving check false makes the next pass redraw the
						// same slot, so the four digits are always distinct.
						i--;
						check = false;
					}
				}
				if (check)
					arr[i] = ran;

			}

			for (int digit : arr) {
				sb.append(digit);
			}

			randomKey = sb.toString();

			uniqueKey =  yyyyMMddHHmmss.format(new Date()).substring(3, 14) +
					yyyyMMddHHmmss.format(new Date()).substring(9, 14) + randomKey;

		}else {
			uniqueKey =  yyyyMMddHHmmss.format(new Date()).substring(6, 14) + mac;
		}

		return uniqueKey;
	}
	
}
