/*
 * Constants for server lookup: default section, request keys, separator, config file name.
 */
package com.obreto.core.biz;

public interface IBizServerInfo {
	
	 String DEFAULT_SERVER ="DEFAULT_SERVER";
	 String SEPARATOR = "-";
	 String M1 = "M1";
	 String M2 = "M2";
	 String TYPE1 = "TYPE1";
	 String INIPATH = ".\\conf";
	 String ININAME = "SvrInfo.ini";

}
