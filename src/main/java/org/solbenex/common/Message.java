/*
 * Holds a short message with a numeric service code, sender, receiver and text, readable through
 * public fields or accessors. toString joins sender, receiver and content with commas.
 * toByteBuffer packs the code as an int followed by the three strings into an org.smpp ByteBuffer.
 */
package org.solbenex.common;

import org.smpp.util.ByteBuffer;

public class Message implements java.io.Serializable {
	public int serviceCode = 1;
	public String sender = null;
	public String receiver = null;
	public String content = null;

	public Message() {
	}

	public Message(String sender, String receiver, String content) {
		this.serviceCode = 1;
		this.content = content;
		this.sender = sender;
		this.receiver = receiver;
	}

	public Message(int serviceCode, String sender, String receiver,
			String content) {
		this.serviceCode = serviceCode;
		this.content = content;
		this.sender = sender;
		this.receiver = receiver;
	}

	public int getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(int serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String toString() {
		return sender + "," + receiver + "," + content;
	}

	public ByteBuffer toByteBuffer() {
		try {
			ByteBuffer buffer = new ByteBuffer();
			buffer.appendInt(serviceCode);
			buffer.appendString(sender);
			buffer.appendString(receiver);
			// Only content is given ISO8859_1 explicitly, while sender and receiver use
			// appendString's default encoding.
			buffer.appendString(content, "ISO8859_1");
			return buffer;
		} catch (Exception e) {
			// Any encoding failure yields null rather than a partial buffer, so callers must check
			// the result.
			return null;
		}
	}
}
