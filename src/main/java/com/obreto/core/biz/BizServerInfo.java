/*
 * Keeps a static map from section name to a queue of server addresses and chooses a queue for a
 * request map. Either initServerInfo overload fills the map: one reads sections from an INI file
 * in the given directory, the other takes the same sections as nested maps. Each skips reloading
 * when its date stamp equals the last one applied. getServerInfo builds a name from the request's
 * M1, M2 and TYPE1 values and returns the matching section's queue, falling back to
 * DEFAULT_SERVER; nextServerInfo rotates that queue so its head address moves to the tail.
 */
package com.obreto.core.biz;

import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import org.ini4j.Ini;

public class BizServerInfo {
	/**
	 * Insertion-ordered map from section name to its address queue, shared through static state;
	 * only sections with a positive MAX_SERVER get an entry.
	 */
	private static LinkedHashMap<String, Queue<InetSocketAddress>>  serverList = new LinkedHashMap();//대표서버저장
	private static volatile BizServerInfo instance = null;
	/**
	 * Stamp of the last configuration applied: the file's modification time as yyyyMMddHHmmss, or
	 * the caller's propDate; null until a load succeeds.
	 */
	private static volatile String lastPropDate =null;

	/**
	 * The instance carries no fields; all server data is static and shared.
	 */
	public static BizServerInfo getInstance() {
		if(instance == null) {
			synchronized (BizServerInfo.class) {
				instance = new BizServerInfo();
			}
		}
		return instance;
	}
	public static boolean  initServerInfo(String path) {
		Ini ini = new Ini();
		Map<String, String> map = null;
		Queue<InetSocketAddress>  remote = null;
		String iniDate ="";
		try {
			File file = new File(path + IBizServerInfo.ININAME  );
			SimpleDateFormat sdf  = new SimpleDateFormat("yyyyMMddHHmmss");
			// The modification time, to the second, acts as the version, so an unchanged file is
			// not parsed again; a missing file fails at the load below and returns false.
			iniDate = sdf.format(Long.valueOf(file.lastModified()));
			if( lastPropDate != null ) { //설정 된값이면 Skip
				if(lastPropDate.equals(iniDate)) return true;
				// Cleared only when replacing an earlier load; on the first load the map is still
				// empty.
				serverList.clear();
			}
			
			ini.load(new FileReader( file));
			Set rSet = ini.entrySet();
			Iterator rIt = rSet.iterator();
			Map.Entry e = null;
			ArrayList<String> sectionList = new ArrayList();
			while(rIt.hasNext()){
				e = (Map.Entry)rIt.next();
				sectionList.add((String) e.getKey());
			}
			for(int i=0; i < sectionList.size(); i++){
				String sectionServer = sectionList.get(i);
				map =  ini.get(sectionServer);
				// A missing or non-numeric MAX_SERVER throws, ending the load with false and
				// lastPropDate unchanged, while sections already put stay in the map.
				int maxServer = Integer.parseInt(map.get("MAX_SERVER"));
				if(maxServer > 0 ){
					remote = new LinkedBlockingDeque(maxServer);
					// Slots count from 1: with MAX_SERVER=3, IP1/PORT1 through IP3/PORT3 are read,
					// and a slot lacking either key is skipped, so the queue can hold fewer
					// addresses.
					for(int j=1; j <= maxServer; j++){
						String ip = String.format("IP%d",j);
						String port = String.format("PORT%d",j);
						if( map.get(ip) != null &&  map.get(port) != null){
							InetSocketAddress inet = new InetSocketAddress(map.get(ip),Integer.parseInt(map.get(port)));
							remote.offer(inet);
						}
					}
					serverList.put(sectionServer,remote) ;
				}
			}
			lastPropDate = iniDate;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static boolean  initServerInfo(String propDate, Map<String, Map<String, String>> serverInfo) {
		if( lastPropDate != null && lastPropDate.equals(propDate) ) { //설정 된값이면 Skip
			return true;
		}
		// One scratch map is cleared and refilled per section so keys from one section never carry
		// into the next.
		Map<String, String> map = new HashMap();
		Queue<InetSocketAddress>  remote = null;
		// Unlike the file overload, the map is cleared before parsing even on the first call.
		serverList.clear();
		
		try {
			Set rSet = serverInfo.entrySet();
			Iterator rIt = rSet.iterator();
			Map.Entry e = null;
			ArrayList<String> sectionList = new ArrayList();
			while(rIt.hasNext()){
				e = (Map.Entry)rIt.next();
				sectionList.add((String) e.getKey());
			}
			for(int i=0; i < sectionList.size(); i++){
				String sectionServer = sectionList.get(i);
				map.clear();
				map.putAll(serverInfo.get(sectionServer));
				int maxServer = Integer.parseInt(map.get("MAX_SERVER"));
				if(maxServer > 0 ){
					remote = new LinkedBlockingDeque(maxServer);
					for(int j=1; j <= maxServer; j++){
						String ip = String.format("IP%d",j);
						String port = String.format("PORT%d",j);
						if( map.get(ip) != null &&  map.get(port) != null){
							InetSocketAddress inet = new InetSocketAddress(map.get(ip),Integer.parseInt(map.get(port)));
							remote.offer(inet);
						}
					}
					serverList.put(sectionServer,remote) ;
				}
			}
			lastPropDate = propDate;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * With M1=A, M2=B, TYPE1=C the name is "A-B-C"; with no exact match and no DEFAULT_SERVER
	 * section the result is null. The stored queue itself is returned, not a copy.
	 */
	public Queue getServerInfo(Map ds){
		String upmu = IBizServerInfo.DEFAULT_SERVER;
		Queue<InetSocketAddress> serverInfo = serverList.get(upmu);//대표서버셋팅
		String bizName = makeBizName(ds);
		for(Iterator iterator  = serverList.keySet().iterator(); iterator.hasNext();) {
			String key = (String)iterator.next();
			if(key.equals(bizName)){
				upmu = key;
				serverInfo = serverList.get(key);
			}
		}
		return serverInfo;

	}

	public boolean nextServerInfo(Map ds){
		boolean result = true;
		String upmu = IBizServerInfo.DEFAULT_SERVER;
		String bizName = makeBizName(ds);
		for(Iterator iterator  = serverList.keySet().iterator(); iterator.hasNext();) {
			String key = (String)iterator.next();
			if(key.equals(bizName)){
				upmu = key;
			}
		}
		Queue<InetSocketAddress> serverInfo = serverList.get(upmu);
		// Moves the head to the tail, so [a, b, c] becomes [b, c, a]; an empty queue makes remove
		// throw NoSuchElementException.
		serverInfo.offer(serverInfo.remove()); //최종앞에있는서버를삭제후추가하여 뒤로배치
		serverList.put(upmu,serverInfo);
		return  result;
	}
	
	/**
	 * Present values join in M1, M2, TYPE1 order with the separator after M1 and M2 only, so M1=A
	 * with TYPE1=C gives "A-C" and M1=A alone gives "A-".
	 */
	private String makeBizName(Map ds){
		String bizName = "";
		if(ds.get(IBizServerInfo.M1) != null) { 
			bizName += ds.get(IBizServerInfo.M1) +IBizServerInfo.SEPARATOR;
		}
		if(ds.get(IBizServerInfo.M2) != null) { 
			bizName += ds.get(IBizServerInfo.M2)+IBizServerInfo.SEPARATOR; 
		}
		if( ds.get(IBizServerInfo.TYPE1)!= null) {
			bizName +=ds.get(IBizServerInfo.TYPE1);
		} 
		return bizName;
	}

}
