/*
 * Handles one application-bound message on its own thread: the lowercased, trimmed content is read
 * as a test command and answered with one or more SMS replies queued on the gateway. The
 * dispatcher calls setData, which marks the slot busy and stamps startTime, and then start, which
 * runs the work on a new Thread; run clears busy when it finishes. Replies swap the incoming
 * addresses, so each reply is sent from the receiver's number back to the sender. Long texts are
 * split into parts, each with a 6-byte concatenation header, and every part is queued as its own
 * SMSMessage.
 */
package org.solbenex.gateway.utils;

import org.smpp.Data;
import org.smpp.util.ByteBuffer;

import java.io.Serializable;

import org.solbenex.common.Message;
import org.solbenex.gateway.Gateway;

/**
 * A single pool slot. busy is set by setData before start() and cleared when run finishes. busy
 * is volatile; startTime is read by the dispatcher thread without synchronization.
 */
public class MsgProcess implements Runnable, Serializable {

    public Thread thread;
    public volatile boolean busy = false;
    /**
     * Milliseconds at the last setData call; the dispatcher compares it with the current time to
     * find slots busy for more than two minutes, and reset sets it back to 0.
     */
    public long startTime = 0;
    private int id = 0;
    private Gateway gateway = null;
    private Message message = null;
    /**
     * Concatenation reference written into each part's header; each long send sets it to a fixed
     * value first, so all parts of one message carry the same reference.
     */
    private byte msgid = 0;

    public MsgProcess() {
        busy = false;
    }

    /**
     * Must be called before start; busy is set first so the dispatcher cannot hand this slot out
     * again before run clears it.
     */
    public void setData(Gateway gateway, Message message, int id) {
        busy = true;
        startTime = System.currentTimeMillis();
        this.id = id;
        this.gateway = gateway;
        this.message = message;
    }

    /**
     * Clears the flag and logs the held message, so message must still be set when this is called;
     * a thread already running goes on running.
     */
    public void reset() {
        busy = false;
        startTime = 0;
                System.out.println("Lost message: "+ message.getSender()+"\t"+message.getReceiver()+"\t"+message.getContent());
    }

    /**
     * Decrements the shared counter under the class lock, handles the message, and clears busy as
     * the last step so the slot shows as free only after the work is done.
     */
    public void run() {

        synchronized (MessageToApp.class) {
            MessageToApp.msgProcessNum--;
        }

        changeService(message);
        message = null;
        busy = false;
    }

   private void sendOTA(Message message){

   }

    private void changeService(Message message) {

        try {
            String address = null;
            String command = null;

                System.out.println(message.getSender()+" "+ message.getReceiver()+" "+message.getContent());
                address = message.getReceiver();

                String sender = message.getSender();
                String content = message.getContent();

                // Null content gets a fixed error reply and no command matching.
                if(content == null) {
                    sendMessage(address, message.getSender(), "Cau lenh khong hop le");
                    return;
                }


                command = content;

                if (command == null) {
                    return;
                }
                // Matching ignores case and surrounding spaces, so " LS " becomes "ls".
                command = command.toLowerCase();
                command = command.trim();

                if (command.equals("ls")) { //long message, 7 bit encoding, with subAddress
                    // Each literal line is 152 characters, so the 304-character text splits into
                    // exactly two parts: 304/152 is 2 with remainder 0.
                    sendLongMessage(address, sender, "123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 1 "+
                                         "ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI A ", sender);

                }
                else if (command.equals("l")) { //long message, 7 bit encoding

                    sendLongMessage(address, sender,
                        "123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 123456789 1 "+
                                        "ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI ABCDEFGHI A ", "");

                }
                else if (command.equals("uls")) { //long message, unicode encoding
                            String str = "Nhà băng bị cướp 200.000$. Chủ nhà băng nói với PV: Anh ghi là nhà băng bị mất nửa triệu đôla xem thằng đó thanh minh với vợ thế nào.";
                             sendLongUnicodeMessage(address, sender, str, "84900000001");

                }
                else if (command.equals("ul")) { //long message, unicode encoding
                            String str = "Nhà băng bị cướp 200.000$. Chủ nhà băng nói với PV: Anh ghi là nhà băng bị mất nửa triệu đôla xem thằng đó thanh minh với vợ thế nào.";
 sendLongUnicodeMessage(address, sender, str, "");



                 }
                  else if (command.equals("us")) { //unicode message, with subAddress
                         String str = "Nhà băng";
                         // "Nhà băng" is 8 characters, at most 70, so sendLongUnicodeMessage sends
                         // it as a single unicode message.
                         sendLongUnicodeMessage(address, sender, str, sender);

                } else if (command.equals("u")) { //unicode message, no subAddress
                         String str = "Nhà băng";
                         sendLongUnicodeMessage(address, sender, str, "");

                }
                else if (command.equals("s")) { //normal message, with subAddress
                       // This branch builds the message directly, setting the subaddress through
                       // the four-argument constructor.
                       sendMessage(new SMSMessage(address, sender, "normal with subaddress: " + sender, sender));
                }

                else { //normal message, no subAddress
                        // Any unrecognised command, including content that is empty after
                        // trimming, gets this fixed plain reply.
                        sendMessage(address, sender, "Normal sms");

                }

        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Creates a new Thread on each call, so the same slot object can be started again once busy
     * clears.
     */
    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
                System.out.println("Message Process " + id + " stoped!");
    }

    public void sendMessage(SMSMessage message) {
               gateway.addSmscMessage(message);
    }

    /**
     * Arguments are sender then receiver; changeService passes the incoming receiver first so the
     * reply goes back to the originator.
     */
    public void sendMessage(String sender, String receiver, String content) {
               SMSMessage message = new SMSMessage(sender, receiver, content);
               gateway.addSmscMessage(message);
    }

    public void sendMessage(String sender, String receiver, String content, byte emsClass, byte dataCoding, int delivery, String subAddress) {
               SMSMessage message = new SMSMessage(sender, receiver, content, emsClass, dataCoding);
               message.setSubAddress(subAddress);
               sendMessage(message);
    }

    public void sendUnicodeMessage(String sender, String receiver, String content, String subAddress) throws Exception {

        // Content over 70 characters is cut off here, not split; sendLongUnicodeMessage does the
        // splitting.
        if (content.length() > 70) //max count of characters with normal unicode message  is 70 characters,
            content = content.substring(0, 70);
        ByteBuffer bb = new ByteBuffer();
        // Java's UTF-16 encoder writes a 2-byte byte order mark first, which removeBytes(2) drops;
        // the remaining big-endian bytes, 2 per character, are carried as an ISO8859_1 string so
        // each byte maps to one char, and the message uses data coding 0x08.
        bb.appendString(content, "UTF-16");
        bb.removeBytes(2);
        SMSMessage message = new SMSMessage(sender, receiver, bb.removeString(bb.length(), "ISO8859_1"), (byte) Data.SM_STORE_FORWARD_MODE, (byte) 0x08);
        message.setSubAddress(subAddress);
        sendMessage(message);

    }

    public void sendLongMessage(String sender, String receiver, String content, String subAddress) throws Exception {

        // Up to 160 characters go as one plain message; subAddress is not applied on this path.
        if (content.length() <= 160) {
            sendMessage(sender, receiver, content);
            return;
        }

        int MAX_CHARS = 152; //max count of characters in each part of a long message (7 bit encoding)
        // The part count is a ceiling division: 304 characters gives 2, while 305 leaves a
        // remainder of 1 and gives 3.
        int maxMessage = (content.length()/MAX_CHARS);

        String firstContent = "";
        if (content.length() % MAX_CHARS > 0) { //with rest of content
            maxMessage++;
        }
        int seqId = 0;
        byte[] bytes;

        msgid = (byte) 0xA0; //make sure msgid more than 160 of Ascii code
        while (content.length() > 0) { //compute UDH & create message
            firstContent = "";
            if (content.length() > MAX_CHARS) {
                firstContent = content.substring(0, MAX_CHARS);
                content = content.substring(MAX_CHARS);
            } else {
                firstContent = content;
                content = "";
            }
            seqId++;

            //send msg with UDH
            bytes = new byte[6];
            // Header layout: 5 bytes follow, information element 0 is concatenation with an 8-bit
            // reference, its data is 3 bytes long, and then come the reference, the total number
            // of parts and this part's number starting at 1.
            bytes[0] = 5;
            bytes[1] = 0;
            bytes[2] = 3;
            bytes[3] = msgid;
            bytes[4] = (byte) maxMessage;
            bytes[5] = (byte) seqId;
            // ISO8859_1 keeps each header byte as one char, as the body is carried and submitted.
            String strHeader = new String(bytes, "ISO8859_1");
            ByteBuffer bb = new ByteBuffer();
            bb.appendString(firstContent, "ISO8859_1");
            // SM_UDH_GSM marks the short message as starting with a user data header; data coding
            // 0x00 is the default alphabet.
            SMSMessage message = new SMSMessage(sender, receiver, strHeader + bb.removeString(bb.length(), "ISO8859_1"), (byte) Data.SM_UDH_GSM, (byte) 0x00);
            message.setSubAddress(subAddress);
                   System.out.println("Sending long message "+ seqId +" total:"+ maxMessage+" messageid:"+msgid+" content="+firstContent);
            sendMessage(message);
            Thread.sleep(10);
        }
    }

    public void sendLongUnicodeMessage(String sender, String receiver, String content, String subAddress) throws Exception {

        if (content.length() <= 70) {
            sendUnicodeMessage(sender, receiver, content, subAddress);
            return;
        }

        // 67 two-byte characters take 134 bytes, which plus the 6-byte header makes 140. Example:
        // the 133-character reply above splits into 67 and 66 characters, giving 2 parts.
        int MAX_CHARS = 67; //max count of characters in each part of a long unicode message
        // Ceiling division again: 140 characters gives 140/67 = 2 with remainder 6, so 3 parts.
        int maxMessage = (content.length()/MAX_CHARS);
        int len = content.length() % MAX_CHARS;
        String firstContent = "";
        if (len > 0) { //with rest of content
            maxMessage++;
        }
        int seqId = 0;
        byte[] bytes ;

        msgid = (byte) 0xA2; //make sure msgid more than 160 of Ascii code
        while (content.length() > 0) { //compute UDH & create message
            firstContent = "";
            if (content.length() > MAX_CHARS) {
                firstContent = content.substring(0, MAX_CHARS);
                content = content.substring(MAX_CHARS);
            } else {
                firstContent = content;
                content = "";
            }
            seqId++;

            //send msg with UDH
            bytes = new byte[6];
            bytes[0] = 5;
            bytes[1] = 0;
            bytes[2] = 3;
            bytes[3] = msgid;
            bytes[4] = (byte) maxMessage;
            bytes[5] = (byte) seqId;
            String strHeader = new String(bytes, "ISO8859_1");
            ByteBuffer bb = new ByteBuffer();
            bb.appendString(firstContent, "UTF-16");
            // Drops the byte order mark as sendUnicodeMessage does, so each body after the header
            // has 2 bytes per character.
            bb.removeBytes(2);
            SMSMessage message = new SMSMessage(sender, receiver, strHeader + bb.removeString(bb.length(), "ISO8859_1"), (byte) Data.SM_UDH_GSM, (byte) 0x08);
            message.setSubAddress(subAddress);
                  System.out.println("Sending long unicode message "+ seqId +" total:"+ maxMessage+" messageid:"+msgid+" content="+firstContent);
            sendMessage(message);
            Thread.sleep(10);
        }
    }
}
