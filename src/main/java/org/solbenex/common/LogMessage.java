/*
 * Writes lines to a daily log file named by the directory, the current day stamp and the
 * extension, appending to any existing file of that name. createFile records the day stamp in date
 * and opens writer. Each write method compares that stamp with today's stamp and reopens through
 * createFile when they differ. It then writes the line ending in CR LF and flushes.
 */
package org.solbenex.common;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogMessage implements java.io.Serializable{
	private FileWriter writer;
	private String logPath_ = null;
    private String logExtention_ = null;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private String date;
    private String actualFileName = null;
	public LogMessage( String logPath, String filetype) {
	     logPath_ = logPath;
	     logExtention_ = filetype;
         createFile();	     
	}	
	public void createFile()
	{
		try {
			File f = new File(this.logPath_);
			if(!f.exists()){
				f.mkdir();
			}
			date = sdf.format(new java.util.Date());
			actualFileName =  logPath_+date+"."+logExtention_;
			System.out.println("Log file: "+actualFileName);
			// Append mode lets a restart or changeLogFile continue the same day's file instead of
			// truncating it.
			this.writer = new FileWriter(actualFileName,true);
		} catch (Exception e) {
			System.out.println("Exception in org.solbenex.common.LogMessage: "+e);
		}
		
	}
	/**
	 * Closes and reopens the log, which within the same day reopens the same file name. Returns
	 * that name, or the exception text if closing fails.
	 */
	public synchronized String changeLogFile()
	{
		try {
			writer.close();
			createFile();
			return actualFileName;
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		}
	}
	public synchronized void writeToLog(String message)
	{
		try {
			if(sdf.format(new java.util.Date()).compareTo(date)!=0){
				writer.close();
				createFile();
			}
			writer.write(message+"\r\n");
			writer.flush();
		} catch (Exception e) {
			System.out.println("Exception in WriteToLog: "+e);
		}
		
	}
	

	public synchronized void writeToLogWithDate(String message)
	{
		try {
			if(sdf.format(new java.util.Date()).compareTo(date)!=0){
				writer.close();
				createFile();
			}
			// Prefixes each line with the local time as year/month/day hour:minute:second,
			// followed by a comma.
			writer.write(sdfDateTime.format(new Date())+","+message+"\r\n");
			writer.flush();
		} catch (Exception e) {
			System.out.println("Exception in WriteToLog: "+e);
		}
		
	}

	
	public void close()
	{
		try {
			writer.close();
		} catch (Exception e) {
			System.out.println("Exception in closing log file: "+e);
		}
	}
	
	public static void main(String args[])
	{
		try {
			LogMessage log = new LogMessage("/temp/","txt");
			log.writeToLog("test");
			log.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the name set by the most recent createFile call.
	 */
	public String getCurrentLogFile() {
		return actualFileName;
	}
}
