/*
 * Builds and parses a binary contact card: a seven-byte header made of length, iei, iedl and the
 * two ports, followed by five CR LF terminated text lines in ISO8859_1. The two building
 * constructors and the setters keep each line as a ready-encoded ByteBuffer. getBuffer
 * concatenates the header and lines in order. The String constructor does the reverse, reading the
 * header and then splitting the rest at each LF to recover name and number.
 */
package org.solbenex.common;

import org.smpp.util.ByteBuffer;
import org.smpp.util.NotEnoughDataInByteBufferException;

import java.io.UnsupportedEncodingException;

public class Vcard {
	byte length;
	byte iei;
	byte iedl;
	short dest_port;
	short orig_port;
	ByteBuffer begin;
	ByteBuffer version;
	ByteBuffer lineName;
	ByteBuffer lineNumber;
	ByteBuffer end;
	String name = null;
	String number = null;
	/**
	 * Every text line ends with CR then LF, but the parser splits on LF alone.
	 */
	byte CR = (byte)0x0D;
	byte LF = (byte)0x0A;
	public Vcard()
	{
		length = 6;
		iei = 5;
		iedl = 4;
		dest_port = (short)0x23F4;
		orig_port = (short)0x0;
		// name and number are still null here, so the name and number lines hold N:null and
		// TEL;PREF:null until setName or setNumber rebuild them.
		begin = new ByteBuffer();
		try{
			begin.appendString("BEGIN:VCARD"
					,"ISO8859_1");
		}catch(Exception e){}
		begin.appendByte(CR);
		begin.appendByte(LF);			
		version = new ByteBuffer();
		try{
			version.appendString("VERSION:2.1"
					,"ISO8859_1");
		}catch(Exception e){}
		version.appendByte(CR);
		version.appendByte(LF);
		lineName = new ByteBuffer();
		try{
			lineName.appendString("N:"+name,"ISO8859_1");
		}catch(Exception e){}
		lineName.appendByte(CR);
		lineName.appendByte(LF);
		lineNumber = new ByteBuffer();
		try{
			lineNumber.appendString("TEL;PREF:"+number,"ISO8859_1");
		}catch(Exception e){}
		lineNumber.appendByte(CR);
		lineNumber.appendByte(LF);
		end = new ByteBuffer();
		try{
			end.appendString("END:VCARD"
					,"ISO8859_1");
		}catch(Exception e){}
		end.appendByte(CR);
		end.appendByte(LF);		
	}
	public Vcard(String name,String number)
	{
		this.name = name;
		this.number = number;
		length = 6;
		iei = 5;
		iedl = 4;
		dest_port = (short)0x23F4;
		orig_port = (short)0x0;
		begin = new ByteBuffer();
		try{
		begin.appendString("BEGIN:VCARD"
				,"ISO8859_1");
		}catch(Exception e){}
		begin.appendByte(CR);
		begin.appendByte(LF);			
		version = new ByteBuffer();
		try{
		version.appendString("VERSION:2.1"
				,"ISO8859_1");
		}catch(Exception e){}
		version.appendByte(CR);
		version.appendByte(LF);
		lineName = new ByteBuffer();
		try{
		lineName.appendString("N:"+name,"ISO8859_1");
		}catch(Exception e){}
		lineName.appendByte(CR);
		lineName.appendByte(LF);
		lineNumber = new ByteBuffer();
		try{
		lineNumber.appendString("TEL;PREF:"+number,"ISO8859_1");
		}catch(Exception e){}
		lineNumber.appendByte(CR);
		lineNumber.appendByte(LF);
		end = new ByteBuffer();
		try{
		end.appendString("END:VCARD"
				,"ISO8859_1");
		}catch(Exception e){}
		end.appendByte(CR);
		end.appendByte(LF);
	}
	public Vcard( String buffer)
	{
		ByteBuffer bytes = new ByteBuffer();
		try {
			// ISO8859_1 maps each char to one byte, so the header's binary values survive the trip
			// from String to bytes.
			bytes.appendString(buffer,"ISO8859_1");
		} catch (UnsupportedEncodingException e1) {
		}
System.out.println(buffer);	
System.out.println(bytes.getHexDump());
		try {
			// The header order mirrors getBuffer: three single bytes, then two shorts, 7 bytes in
			// total.
			length = bytes.removeByte();
			iei = bytes.removeByte();
			iedl = bytes.removeByte();
			dest_port = bytes.removeShort();
			orig_port = bytes.removeShort();	
			// c starts at 0 so the loop runs at least once, copying bytes up to and including the
			// first LF. c is reset before each later line because it still holds LF from the
			// previous loop.
			byte c = 0;
			begin = new ByteBuffer();
			while(c!=LF){
				c = bytes.removeByte();
				begin.appendByte(c);
			}
			c = 0;
			version = new ByteBuffer();
			while(c!=LF){
				c = bytes.removeByte();
				version.appendByte(c);
			}
			c = 0;
			lineName = new ByteBuffer();
			while(c!=LF){
				c = bytes.removeByte();
				lineName.appendByte(c);
			}
			try {
				// Drops the trailing CR LF and the "N:" prefix from the line.
				name = new String(lineName.readBytes(lineName.length()-2).getBuffer(),"ISO8859_1").substring(2);
			} catch (UnsupportedEncodingException e) {
				System.out.println(e.getMessage());
			}
			c = 0;
			lineNumber = new ByteBuffer();
			while(c!=LF){
				c = bytes.removeByte();
				lineNumber.appendByte(c);
			}
			try {
				// Drops the trailing CR LF and the 9-char "TEL;PREF:" prefix from the line.
				number = new String(lineNumber.readBytes(lineNumber.length()-2).getBuffer(),"ISO8859_1").substring(9);
			} catch (UnsupportedEncodingException e) {
				System.out.println(e.getMessage());
			}
			c = 0;
			end = new ByteBuffer();
			while(c!=LF){
				c = bytes.removeByte();
				end.appendByte(c);
			}				
		} catch (NotEnoughDataInByteBufferException e) {
			System.out.println("Not enough  data in buffer");
		}
	}
	public void setName(String name)
	{
		this.name = name;
		// The line is rebuilt so that getBuffer reflects the new name, since changing the field
		// alone would not change the output.
		lineName = new ByteBuffer();
		try{
		lineName.appendString("N:"+name,"ISO8859_1");
		}catch(Exception e){}
		lineName.appendByte(CR);
		lineName.appendByte(LF);
	}
	
	public void setNumber(String number)
	{
		this.number = number;
		lineNumber = new ByteBuffer();
		try{
		lineNumber.appendString("TEL;PREF:"+number,"ISO8859_1");
		}catch(Exception e){}
		lineNumber.appendByte(CR);
		lineNumber.appendByte(LF);
	}
	public String getName()
	{
		return name;		
	}
	public String getNumber()
	{
		return number;
	}
	/**
	 * Example: name Ann and number 123 give 7 header bytes plus 13, 13, 7, 14 and 11 bytes for the
	 * five lines, 65 in total.
	 */
	public ByteBuffer getBuffer()
	{
		ByteBuffer buf = new ByteBuffer();
		buf.appendByte(length);
		buf.appendByte(iei);
		buf.appendByte(iedl);
		buf.appendShort(dest_port);
		buf.appendShort(orig_port);
		buf.appendBuffer(begin);
		buf.appendBuffer(version);
		buf.appendBuffer(lineName);
		buf.appendBuffer(lineNumber);
		buf.appendBuffer(end);
		
		return buf;
	}
}
