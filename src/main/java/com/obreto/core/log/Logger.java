/*
 * Configures log4j for the process and exposes this class's log4j logger through the static field
 * out. The constructors and configure methods set log4j up in one of three ways: from a properties
 * file with each "#{pid}" replaced by the given pid, from the LF5 defaults, or from an XML file
 * that may be re-read on a delay. Each configure method re-fetches out afterwards. The two static
 * addRollingFileAppender methods read the same settings from a Map or from the DEBUG section of an
 * Ini. They attach a size-rolling file named for today's date to the root logger and replace an
 * earlier day's file under the same path.
 */
package com.obreto.core.log;

import com.obreto.core.io.file.PropertiesLoader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.lf5.DefaultLF5Configurator;
import org.apache.log4j.varia.LevelRangeFilter;
import org.apache.log4j.xml.DOMConfigurator;
import org.ini4j.Ini;

public class Logger {
  
    /**
     * All instances share this field, and the configure methods reassign it; setLevel changes the
     * level of whatever logger it holds at that moment.
     */
    public static org.apache.log4j.Logger out = org.apache.log4j.Logger.getLogger(Logger.class);
 
    public Logger() {

    }
    public Logger(String pid, String propfile){
    	Properties prop = PropertiesLoader.loadProperties(propfile);
    	// String.replace would throw on a null pid, so null becomes empty and "#{pid}" is simply
    	// removed.
    	pid = pid == null ? "" : pid;
    	// Every value has each "#{pid}" replaced before log4j reads it; for example, pid "7" turns
    	// "logs/app_#{pid}.log" into "logs/app_7.log". Only values change, not keys, so the key
    	// set is not altered while it is being iterated.
    	Iterator iter = prop.keySet().iterator();
		while (iter.hasNext()) {
			String  key = (String)iter.next(); 
			prop.setProperty(key, prop.getProperty(key).replace("#{pid}", pid));
		}
		PropertyConfigurator.configure(prop);
    }
    public void configure() {
        try {
            DefaultLF5Configurator.configure();
        } catch (IOException e) {
            // A failure is only printed; out is still re-fetched on the next line.
            e.printStackTrace();
        }
        out = org.apache.log4j.Logger.getLogger(Logger.class);
    }

    
    public void configure(String xmlConf) {
        try {
            DOMConfigurator.configure(xmlConf);
            out = org.apache.log4j.Logger.getLogger(Logger.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public void configure(String xmlConf, long delay) {
        try {
            // log4j checks the file every delay milliseconds and reconfigures whenever it changes.
            DOMConfigurator.configureAndWatch(xmlConf, delay);
            out = org.apache.log4j.Logger.getLogger(Logger.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setLevel(String level){
        // Level.toLevel falls back to DEBUG for a name it does not know, so "verbose" sets DEBUG.
        out.setLevel(Level.toLevel(level));
    }

	@SuppressWarnings("unchecked")
	public static void addRollingFileAppender(Map map) {
		Map<String,String> m=(Map<String, String>) map;
		String debugPath=m.get("DEBUG_PATH");
		String fileName;
		String fileFullName;
		
		Date now = new Date(); 
		SimpleDateFormat SDformat=new SimpleDateFormat("yyyyMMdd");
		String textDate=SDformat.format(now);
		// A missing trailing slash is added, so "logs" and "logs/" both give
		// "logs/DBG/DBG_<yyyyMMdd>.txt".
		if(!debugPath.endsWith("/"))
		{
			debugPath=debugPath+"/";
		}
		fileName="DBG"+"_"+textDate+".txt";
		// Built from today's date, so the file name changes only for calls made on a later day; an
		// appender of an earlier day is then closed and replaced.
		fileFullName=debugPath+"DBG/"+fileName;

		if(fileFullName!=null && !fileFullName.isEmpty())
		{
			org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		    @SuppressWarnings("unchecked")
			Enumeration<Appender> en = Collections.enumeration(Collections.list(root.getAllAppenders()));
		    while(en.hasMoreElements())
		    {
		        Appender ap = en.nextElement();
		        // Each appender is named by its full file path (set below), so a second call on
		        // the same day finds today's appender and returns without adding another.
		        if (fileFullName.equals(ap.getName()))//已经添加过此Appender
		        	return;
		        // an earlier day's file of this path is closed, so events go to today's file alone; the
		        // loop runs over a copy, as a removal from the live list would skip the next appender
		        if (ap.getName() != null && ap.getName().startsWith(debugPath + "DBG/DBG_")) {
		        	root.removeAppender(ap);
		        	ap.close();
		        }
		    }
		    String minLevel=m.containsKey("DEBUG_LEVEL")?m.get("DEBUG_LEVEL"):"FATAL";
		    String maxFileSize=m.containsKey("LogMaxSize")?m.get("LogMaxSize"):"512KB";
		    String maxBackupIndex=m.containsKey("LogMaxFile")?m.get("LogMaxFile"):"3";
		    String patternLayout=m.containsKey("LogPattern")?m.get("LogPattern"):"%-5p [%d{HH:mm:ss}] %-20C{1} {%m}%n";
		    try
		    {
		    	Layout layout= new PatternLayout(patternLayout);
                LevelRangeFilter filter = new LevelRangeFilter();
		    	// An absent DEBUG_LEVEL gives FATAL, so only FATAL events reach the file, and a
		    	// value log4j cannot parse falls back to DEBUG. With only a minimum set, the
		    	// filter denies events below that level and passes the rest on.
		    	filter.setLevelMin(Level.toLevel(minLevel,Level.DEBUG));
		    	// A LogMaxFile that is not a number throws NumberFormatException here, before the
		    	// file is opened; the IOException catch below does not handle it.
		    	int backupIndex = Integer.parseInt(maxBackupIndex);
				// The file is opened in append mode; an IOException here is printed, and no
				// appender is added.
				RollingFileAppender roll = new RollingFileAppender(layout,  fileFullName);  
				roll.setName(fileFullName);
			    // log4j parses "512KB" into bytes. Once the file grows past that size it is
			    // renamed to .1, older copies shift up to .backupIndex, and the oldest is dropped.
			    roll.setMaxFileSize(maxFileSize);  	
			    roll.setMaxBackupIndex(backupIndex);
				roll.addFilter(filter);
				root.addAppender(roll);  
				root.setAdditivity(false);
				// This line reaches the new file only if DEBUG passes both the root level and the
				// filter minimum.
				root.debug("addAppender::" +roll);
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Runs the same steps as the Map version, reading from the DEBUG section; fetch yields null
	 * for a missing key, so the default then applies. The DEBUG section and its DEBUG_PATH must
	 * exist. An unparseable DEBUG_LEVEL falls back to TRACE here, not DEBUG.
	 */
	public static void addRollingFileAppender(Ini ini) 
	{
	    String debugPath=ini.get("DEBUG").get("DEBUG_PATH");
		String fileName;
		String fileFullName;
		
		Date now = new Date(); 
		SimpleDateFormat SDformat=new SimpleDateFormat("yyyyMMdd");
		String textDate=SDformat.format(now);
		if(!debugPath.endsWith("/"))
		{
			debugPath=debugPath+"/";
		}
		fileName="DBG"+"_"+textDate+".txt";
		fileFullName=debugPath+"DBG/"+fileName;

		if(fileFullName!=null && !fileFullName.isEmpty())
		{
			org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		    @SuppressWarnings("unchecked")
			Enumeration<Appender> en = Collections.enumeration(Collections.list(root.getAllAppenders()));
		    while(en.hasMoreElements())
		    {
		        Appender ap = en.nextElement();
		        if (fileFullName.equals(ap.getName()))//已经添加过此Appender
		        	return;
		        // an earlier day's file of this path is closed, so events go to today's file alone; the
		        // loop runs over a copy, as a removal from the live list would skip the next appender
		        if (ap.getName() != null && ap.getName().startsWith(debugPath + "DBG/DBG_")) {
		        	root.removeAppender(ap);
		        	ap.close();
		        }
		    }
		    String minLevel=ini.get("DEBUG").fetch("DEBUG_LEVEL")!=null?ini.get("DEBUG").fetch("DEBUG_LEVEL"):"FATAL";
		    String maxFileSize=ini.get("DEBUG").fetch("LogMaxSize")!=null?ini.get("DEBUG").fetch("LogMaxSize"):"512KB";
		    String maxBackupIndex=ini.get("DEBUG").fetch("LogMaxFile")!=null?ini.get("DEBUG").fetch("LogMaxFile"):"3";
		    String patternLayout=ini.get("DEBUG").fetch("LogPattern")!=null?ini.get("DEBUG").fetch("LogPattern"):"%-5p [%d{HH:mm:ss}] %-20C{1} {%m}%n";
		    try
		    {
		    	Layout layout= new PatternLayout(patternLayout);
                LevelRangeFilter filter = new LevelRangeFilter();
		    	filter.setLevelMin(Level.toLevel(minLevel,Level.TRACE));
		    	int backupIndex = Integer.parseInt(maxBackupIndex);
				RollingFileAppender roll = new RollingFileAppender(layout,  fileFullName);  
				roll.setName(fileFullName);
			    roll.setMaxFileSize(maxFileSize);  	
			    roll.setMaxBackupIndex(backupIndex);
				roll.addFilter(filter);
				root.addAppender(roll);  
				root.setAdditivity(false);
				root.debug("addAppender::" +roll);
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
