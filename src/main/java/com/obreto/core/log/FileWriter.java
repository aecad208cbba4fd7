/*
 * Appends lines to a file in a chosen charset while tracking its byte length. open creates the
 * parent directory, starts the count at the file's current size and opens it for appending;
 * writeLine then adds each message's byte length plus the line separator length, so getPostion
 * gives the offset where the next line begins.
 */
package com.obreto.core.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class FileWriter {

	private BufferedWriter fout;
	private File file;
	private Charset charset = Charset.defaultCharset();
	private long postion;
	/**
	 * Separator length in bytes: 2 for the Windows CRLF, 1 for LF elsewhere, matching what
	 * BufferedWriter.newLine writes.
	 */
	private long newLine;

	public FileWriter(){
		String osName = System.getProperty("os.name").toUpperCase();
		
		int index = osName.indexOf("WINDOWS");
		
		if(index >= 0 )
			newLine = 2;
		else
			newLine = 1;
		
	}
	
	public boolean mkdir(String directory){

		File dir = new File(directory);

		if(dir.exists())
			return true;

		return	dir.mkdirs();
	}

	public void setCharest(Charset charset){
		this.charset = charset;
	}

	public boolean open(String filename){
		if(filename == null)
			return false;

		// A name with no separator is rejected, so a bare file name cannot be opened.
		int lastline = filename.lastIndexOf(File.separator);
		if(lastline == -1)
			return false;
		
		if(!mkdir(filename.substring(0, lastline))){
			
			return false;
		}

		this.file = new File(filename);
		postion = file.length();

		try {
			fout = new BufferedWriter(
							new OutputStreamWriter (
								new FileOutputStream(file,true),charset));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public long writeLine(String msg){
		try {
			
			fout.write( msg);
			fout.newLine();
			// Bytes are counted in the platform charset; the count matches the file when the
			// writer's charset is the same.
			postion += msg.getBytes().length + newLine;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return postion;
	}
	
	public long getPostion(){
		return postion;
	}
	
	public void close(){
		
		try {
			if(fout != null)
				fout.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ;
	}

}
