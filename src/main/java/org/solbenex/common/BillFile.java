/*
 * Writes one record line per call to a text file under the given directory, and the file name
 * carries the current minute stamp. The constructor opens the first file through createFile.
 * writeToFile compares the stored stamp in date with the clock before each write and, on a change,
 * closes writer and calls createFile again.
 */
package org.solbenex.common;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

public class BillFile implements java.io.Serializable{
	
	private FileWriter writer;
	private String filePath_ = null;
    private String fileExtention_ = null;
    private String fileName = null;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
    private SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
    private String date;
	public BillFile( String filePath, String extention) {
	     filePath_ = filePath;
	     fileExtention_ = extention;
         createFile();	     
	}
	
	public void createFile()
	{
		try {
			// mkdir creates only the last directory level. The path is joined to the name without
			// a separator, so it needs to end with one, as in main.
			File f = new File(this.filePath_);
			if(!f.exists()){
				f.mkdir();
			}
			
			date = sdf.format(new java.util.Date());
			String fileName=""+this.filePath_+date+"_"+"993"+"."+fileExtention_;
			this.writer = new FileWriter(fileName,true);
		} catch (Exception e) {
			System.out.println("Exception in CreateFile["+e.getMessage()+"]");
		}
		
	}

	public synchronized void writeToFile(String message)
	{
		try {
			
			// tab-separated bill record; a new file is started each minute
			String time_ = sdf1.format(new java.util.Date());
			String data = "M\t84993\t"+message+"\t"
			+time_
			+"\tD\t"
			+time_
			+"\t4\tMAPMO.1:1\t0\tMAP.1:1 1/160\t4";
			// Example: a call at 12:05:59 writes to the file whose stamp ends in 1205, and the
			// call at 12:06:00 closes it and opens the one ending in 1206.
			if(sdf.format(new java.util.Date()).compareTo(date)!=0){
				writer.close();
				createFile();
			}
			writer.write(data+"\r\n");
			writer.flush();
		} catch (Exception e) {
			System.out.println("Exception in WriteToBillFile["+e+"]");
		}
		
	}

	
	public void close()
	{
		try {
			writer.close();
		} catch (Exception e) {
			System.out.println("Exception in closing log file["+e.getMessage()+"]");
		}
	}
	
	/**
	 * Writes 180 records a second apart, so a run spans about three minutes and leaves three or
	 * four files.
	 */
	public static void main(String args[])
	{
		try {
			BillFile bf = new BillFile("c:\\temp\\","txt");
			for(int i = 0;i<180;i++)
			{
				bf.writeToFile("84900000000");
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
}
