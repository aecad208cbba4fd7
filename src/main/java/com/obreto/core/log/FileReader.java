/*
 * Wraps a read-only RandomAccessFile to read one line at any byte offset and report where the next
 * line starts. open must succeed before readLine or length are used; opening again closes the
 * previous file first.
 */
package com.obreto.core.log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class FileReader {
	
	private RandomAccessFile rf;
	private Charset charset = Charset.defaultCharset();
	public String RF_CHARSET = "8859_1";
	public String READ = "r";
	public long lastreadPostion;


	public void setCharset(Charset charset) {
		this.charset = charset;
	}
	
	public boolean open(String filename){
		
		if(filename == null)
			return false;
		
		if(rf != null)
			this.close();
		
		try {
			rf = new RandomAccessFile(filename,READ);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public String readLine(long positon){
		try {
			rf.seek(positon);
			String res;
			
			if ( (res = rf.readLine()) == null)
				return null;
			
			// Set only on a successful read, to the offset just past the line and its terminator.
			lastreadPostion = rf.getFilePointer();
			
			// A whitespace-only line returns "", while end of file or an I/O error returns null.
			if(res.trim().length() <=0)
				return "";
			
			// readLine turns each byte into one char, so encoding back with ISO-8859-1 restores
			// the raw bytes before decoding in the chosen charset.
			return new String(res.getBytes(RF_CHARSET), charset ); //한글처리
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public long getLastreadPostion() {
		return lastreadPostion;
	}
	
	public void close(){
		
		if(  rf != null)
			try {
				rf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	
	public long length(){
		try {
			long length = rf.length();
			return length;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

}
