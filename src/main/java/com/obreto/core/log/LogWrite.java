/*
 * Writes timestamped lines to a daily file DBG_yyyyMMdd under a directory, reopening it in append
 * mode for each line. Each instance holds a class name and charset, while the level threshold and
 * directory are static and shared by every instance. The level methods write only when the
 * threshold is at or below their level; the public logLine writes without a level check in a
 * shorter format.
 */
package com.obreto.core.log;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWrite {
	
	private static final int ALL = Integer.MIN_VALUE ,
							 TRACE = 5000 ,
							 DEBUG = 10000 ,
							 INFO = 20000 ,
							 WARN = 30000 ,
							 ERROR = 40000 ,
							 FATAL = 50000 ,
							 OFF = Integer.MAX_VALUE;
	
	
	
	/**
	 * 0 lies between ALL and TRACE, so every level is written until setLogLevel is called.
	 */
	private static int logLevel = 0;
	
	private static String path = "." + File.separator + "DBG";
	
	private Charset charset = Charset.defaultCharset();
	private String className = "";
	
	public LogWrite(String className){
		this.className = className;
		
	}
	
	/**
	 * Case-insensitive; any other name, such as "VERBOSE", falls back to INFO, and null throws.
	 */
	public void setLogLevel(String levelStr){
		
		if(levelStr.equalsIgnoreCase("TRACE")){
			logLevel = TRACE;
		}
		else if(levelStr.equalsIgnoreCase("DEBUG")){
			logLevel = DEBUG;
		}
		else if(levelStr.equalsIgnoreCase("INFO")){
			logLevel = INFO;
		}
		else if(levelStr.equalsIgnoreCase("WARN")){
			logLevel = WARN;
		}
		else if(levelStr.equalsIgnoreCase("ERROR")){
			logLevel = ERROR;
		}
		else if(levelStr.equalsIgnoreCase("FATAL")){
			logLevel = FATAL;
		}
		else if(levelStr.equalsIgnoreCase("OFF")){
			logLevel = OFF;
		}
		else if(levelStr.equalsIgnoreCase("ALL")){
			logLevel = ALL;
		}
		else
			logLevel = INFO;
	}
	
	public void setPath(String filePath){
		// Null or empty keeps the current directory; a change applies to all instances.
		if( filePath != null && filePath.length() > 0)
			path = filePath;
	}
	
	public void setCharset(Charset cs){
		charset = cs;
	}
	
	public void logLine( String log){
		// The date is taken per call, so lines move to a new file once the day changes.
		String logFileName = path + File.separator + "DBG_"  + new SimpleDateFormat("yyyyMMdd").format(new Date());
		FileWriter logWriter = new FileWriter();
		logWriter.setCharest(charset);

		if(logWriter.open(logFileName)){
			logWriter.writeLine( "["+new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] "+ "{" +  log + "}" );
			logWriter.close();
		}
		
		return ;
	}
	private void logLine(String level, String log){
		
		String logFileName = path + File.separator + "DBG_"  + new SimpleDateFormat("yyyyMMdd").format(new Date());
		FileWriter logWriter = new FileWriter();
		logWriter.setCharest(charset);

		if(logWriter.open(logFileName)){
			// Pads the level to five and the class name to twenty characters so fields align;
			// longer names are not cut.
			logWriter.writeLine( String.format("%-5s", level) + " [" + new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date()) + "] "+ 
					" " + String.format("%-20s", className) + " " + "{" +  log + "}" );
			logWriter.close();
		}
		
		return ;
		
	}

	public void trace(String log){ 
		// With WARN (30000) set, trace, debug and info are skipped while warn, error and fatal
		// write; OFF exceeds FATAL, so nothing is written.
		if( logLevel <= TRACE)
			logLine("TRACE",log);
	}//trace
	
	public void debug(String log){ 
		if( logLevel <= DEBUG)
			logLine("DEBUG",log);
	}//debug
	
	public void info(String log){ 
		if( logLevel <= INFO)
			logLine("INFO",log);
	}//info
	
	public void warn(String log){ 
		if( logLevel <= WARN)
			logLine("WARN",log);
	}//warn
	
	public void error(String log){ 
		if( logLevel <= ERROR)
			logLine("ERROR",log);
	}//error
	
	public void fatal(String log){ 
		if( logLevel <= FATAL)
			logLine("FATAL",log);
	}//fatal
}
