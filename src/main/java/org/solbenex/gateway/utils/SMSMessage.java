/*
 * Extends the common Message with SMPP submit settings (esm_class, data coding, subaddress, a
 * sequence number and a delivery flag) and can convert itself to a length-prefixed byte buffer and
 * back. Defaults are store-and-forward esm_class, data coding 0 and an empty subaddress.
 */
package org.solbenex.gateway.utils;

import org.smpp.Data;
import org.smpp.util.ByteBuffer;

import org.solbenex.common.Message;

public class SMSMessage extends Message {

    /**
     * esm_class used at submit; the long-message paths in MsgProcess set SM_UDH_GSM here.
     */
    private byte emsClass = (byte) Data.SM_STORE_FORWARD_MODE;
    /**
     * MsgProcess uses 0x00 for default-alphabet text and 0x08 for the UCS-2 byte strings it
     * builds.
     */
    private byte dataCoding = 0x00;
    private String smppConnectionName;
    private int seqNum = 0;
    private byte delivery = 1;
    private String subAddress = "";

    public SMSMessage() {
        emsClass = (byte) Data.SM_STORE_FORWARD_MODE;
        dataCoding = 0x00;
        seqNum = 0;
        subAddress = "";
    }

    public SMSMessage(String sender, String receiver, String content, byte emsClass, byte dataCoding) {
        super(sender, receiver, content);
        this.emsClass = emsClass;
        this.dataCoding = dataCoding;
        subAddress = "";
    }

    public SMSMessage(String sender, String receiver, String content) {
        super(sender, receiver, content);
        this.emsClass = (byte) Data.SM_STORE_FORWARD_MODE;
        this.dataCoding = 0x00;
        subAddress = "";
    }

    /**
     * Only constructor that takes a subaddress; the others set it to empty.
     */
    public SMSMessage(String sender, String receiver, String content, String subAddress) {
        super(sender, receiver, content);
        this.emsClass = (byte) Data.SM_STORE_FORWARD_MODE;
        this.dataCoding = 0x00;
        this.subAddress = subAddress;
    }

    public void setSubAddress(String subAddress) {
        this.subAddress = subAddress;
    }

    public String getSubAddress() {
        return subAddress;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDelivery(byte delivery) {
        this.delivery = delivery;
    }

    public byte getDelivery() {
        return this.delivery;
    }

    public void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }

    public int getSeqNum() {
        return this.seqNum;
    }

    public void setEmsClass(byte emsClass) {
        this.emsClass = emsClass;
    }

    public void setDataEncoding(byte dataCoding) {
        this.dataCoding = dataCoding;
    }

    /**
     * Reads fields in the order getByteBuffer writes them: four int-length-prefixed ISO8859_1
     * strings, then emsClass and dataCoding. seqNum, delivery and the connection name are not
     * carried. On a read error it returns false, and any fields already read stay changed.
     */
    public boolean setSMSMessage(ByteBuffer bb) {

        try {
            sender = bb.removeString(bb.removeInt(), "ISO8859_1");
            receiver = bb.removeString(bb.removeInt(), "ISO8859_1");
            subAddress = bb.removeString(bb.removeInt(), "ISO8859_1");
            content = bb.removeString(bb.removeInt(), "ISO8859_1");
            emsClass = bb.removeByte();
            dataCoding = bb.removeByte();
        } catch (Exception e) {
            System.out.println("Exception in setting message from ByteBuffer: " + e);
            return false;
        }
        return true;
    }

    public String getSender() {
        return sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getContent() {
        return content;
    }

    public byte getEmsClass() {
        return emsClass;
    }

    public byte getDataEncoding() {
        return dataCoding;
    }

    /**
     * Leaves out subAddress, seqNum and delivery; a null sender, receiver or content prints as
     * "null".
     */
    public String getString() {
        StringBuffer sb = new StringBuffer(String.valueOf(sender));
        sb.append(",");
        sb.append(receiver);
        sb.append(",");
        sb.append(content);
        sb.append(",");
        sb.append(emsClass);
        sb.append(",");
        sb.append(dataCoding);
        return sb.toString();
    }

    /**
     * Each string's length is written as an int before its bytes; this equals the byte count
     * because ISO8859_1 uses one byte per character. A null field or any other error makes it
     * print the exception and return null.
     */
    public ByteBuffer getByteBuffer() {
        try {
            ByteBuffer bb = new ByteBuffer();
            bb.appendInt(sender.length());
            bb.appendString(sender, "ISO8859_1");
            bb.appendInt(receiver.length());
            bb.appendString(receiver, "ISO8859_1");
            bb.appendInt(subAddress.length());
            bb.appendString(subAddress, "ISO8859_1");
            bb.appendInt(content.length());
            bb.appendString(content, "ISO8859_1");
            bb.appendByte(emsClass);
            bb.appendByte(dataCoding);
            return bb;
        } catch (Exception e) {
            System.out.println("Exception in getByteBuffer: " + e);
            return null;
        }
    }

    public static void main(String arg[]) {
        // Round-trip check: writes the fields into a buffer, reads them back into the same object
        // and prints the comma-joined result.
        SMSMessage sms = new SMSMessage("919", "84900000002", "Test thu cai nao");
        sms.setSMSMessage(sms.getByteBuffer());
        System.out.println(sms.getString());
    }
}
