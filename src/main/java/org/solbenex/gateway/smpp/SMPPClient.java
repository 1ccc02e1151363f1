/*
 * Holds one SMPP session to an SMSC, configured from a Properties row. bind opens or reopens the
 * session, submit sends an SMSMessage as submit_sm, respond answers SMSC requests and
 * checkEnquireLink probes the link. sessionState records whether the session is usable; bind,
 * submit, respond, unbind and checkEnquireLink set it, and getState and setSmppSessionState read
 * and write it under the object lock. enquireLinkNumber is shared with PDUEventListener, which
 * resets it when a reply arrives.
 */
package org.solbenex.gateway.smpp;

import org.smpp.Data;
import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.Address;
import org.smpp.pdu.BindReceiver;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindResponse;
import org.smpp.pdu.BindTransciever;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.EnquireLink;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitSM;
import org.smpp.util.ByteBuffer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.solbenex.gateway.Gateway;
import org.solbenex.gateway.utils.SMSMessage;

public class SMPPClient {
    private  String name=null;
    private boolean enable=true;
    private String smscHost = null;
    private int smscPort = 0;
    private String syncMode ="a";
    private String  bindMode="trsc";
    private byte    interfaceVersion = Data.SMPP_V34;
    private String addressRange = null;
    private String systemId = null;
    private String password = null;
    private String systemType = "SMPP";
    private int receivedTimeOut = 2000;
    /**
     * Never assigned, so every submit passes null to setServiceType.
     */
    private String serviceType =null;
    private boolean sessionState=false;
    private PDUEventListener pduListener=null;
    /**
     * Local counter for submit_sm sequence numbers, cycling through 1 to 999999.
     */
    private int sequenceNumber = 0;
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    private Gateway smsgw;

    public Session session = null;
    /**
     * Count of enquire_link requests sent since the last reply; checkEnquireLink raises it, and
     * PDUEventListener or bind sets it back to 0.
     */
    public int enquireLinkNumber = 0;
    /**
     * Every property must be present. smscPort, interfaceVersion and receivedTimeOut are parsed,
     * so a missing or non-numeric value throws here and aborts gateway startup.
     */
    public SMPPClient(Properties connectionProperties, Gateway smsgw){
        this.smsgw=smsgw;
        this.name=connectionProperties.getProperty("name");
        this.smscHost = connectionProperties.getProperty("smscHost");
        this.smscPort = Integer.parseInt(connectionProperties.getProperty("smscPort"));
        this.syncMode= connectionProperties.getProperty("syncMode");
        this.bindMode= connectionProperties.getProperty("bindMode");
        // interfaceVersion is parsed as a decimal byte, so values above 127 fail to parse.
        this.interfaceVersion= Byte.parseByte(connectionProperties.getProperty("interfaceVersion"));
        this.addressRange=connectionProperties.getProperty("addressRange");
        this.systemId= connectionProperties.getProperty("systemId");
        this.password= connectionProperties.getProperty("password");
        this.systemType= connectionProperties.getProperty("systemType");
        this.receivedTimeOut= Integer.parseInt(connectionProperties.getProperty("receivedTimeOut"));
    }
    /**
     * Reopens the session from scratch: any existing session is unbound and closed first, and a
     * failure there only nulls the session before a new one is built. The listener created here
     * receives the PDUs for the new session. sessionState ends true only when a bind response
     * arrives with status ESME_ROK.
     */
    public void bind(){
        try{
        try{
            if(session != null){
                unbind();
                session.close();
                enquireLinkNumber=0;
            }
        }
        catch(Exception ex){
            System.out.println(sdf.format(new Date()) + ": Exception in close SESSION: " + ex);
            session = null;
        }
        BindResponse bindResp = null;
        BindRequest request = null;
        // trs selects a transmitter bind and rc a receiver bind; any other value, including the
        // default trsc, gives a transceiver bind. Matching ignores case.
        if (bindMode.equalsIgnoreCase("trs"))
            request = new BindTransmitter();
        else
        if(bindMode.equalsIgnoreCase("rc"))
            request = new BindReceiver();
        else
            request = new BindTransciever();
        TCPIPConnection conn = new TCPIPConnection(smscHost,smscPort);
        // receivedTimeOut is applied as the connection's comms timeout.
        conn.setCommsTimeout(receivedTimeOut);
        session=new Session(conn);
        request.setSystemId(systemId);
        request.setPassword(password);
        request.setSystemType(systemType);
        request.setInterfaceVersion(interfaceVersion);
        request.setAddressRange(addressRange);
        System.out.println(sdf.format(new Date()) + ": " + name + ": <--Bind request: " + request.debugString());
        pduListener = new PDUEventListener(this);
        bindResp = session.bind(request, pduListener);
        // A null response means the SMSC did not answer the bind.
        if(bindResp == null){
        	sessionState=false;
        	System.out.println(sdf.format(new Date()) + ": " + name + ": Bind operation failed. No bind response from SMSC");
        }
        else{
            System.out.println(sdf.format(new Date())+": " + name +": -->Bind response: " + bindResp.debugString());
            if (bindResp.getCommandStatus() == Data.ESME_ROK)
            	sessionState=true;
            else
            	sessionState=false;
        }
        }catch(Exception e){
            // Any exception, such as a refused connection, is logged and leaves the client unbound
            // instead of reaching the caller.
            System.out.println(sdf.format(new Date()) + ": " + name + ": Bind operation exception: " + e);
            smsgw.errLog.writeToLogWithDate(": " + name + ": Bind operation exception: " + e);
            sessionState=false;
        }
    }

    //Hàm submit message
    public boolean submit(SMSMessage msg){
       // A delivery receipt is requested on every submission.
       int registeredDelivery = 1;
       SubmitSM submitsms = new SubmitSM();
       try{
            int esmClass = msg.getEmsClass();
            int protocolId = 0;
            int priorityFlag = 1;
            int replaceIfPresentFlag = 0;
            byte dataCoding = msg.getDataEncoding();
            int smDefaultMsgId = 0;
            String scheduleDeliveryTime = "";
            String validityPeriod = "";
            // Both addresses are sent with TON and NPI set to 1.
            int sourceAddrTon = 1;
            int sourceAddrNpi = 1;
            int destAddrTon = 1;
            int destAddrNpi = 1;
            Address source_addr = new Address();
            Address dest_addr = new Address();
            source_addr.setNpi((byte) sourceAddrNpi);
            source_addr.setTon((byte) sourceAddrTon);
            source_addr.setAddress(msg.getSender());
            dest_addr.setNpi((byte) destAddrNpi);
            dest_addr.setTon((byte) destAddrTon);
            dest_addr.setAddress(msg.getReceiver());
            String shortMessage = msg.getContent();
            submitsms.setServiceType(serviceType);
            submitsms.setSourceAddr(source_addr);
            submitsms.setDestAddr(dest_addr);
            submitsms.setReplaceIfPresentFlag((byte) replaceIfPresentFlag);
            // The content is encoded as ISO8859_1, whatever dataCoding says.
            submitsms.setShortMessage(shortMessage,"ISO8859_1");
            submitsms.setScheduleDeliveryTime(scheduleDeliveryTime);
            submitsms.setValidityPeriod(validityPeriod);
            submitsms.setEsmClass((byte) esmClass);
            submitsms.setProtocolId((byte) protocolId);
            submitsms.setPriorityFlag((byte) priorityFlag);
            submitsms.setRegisteredDelivery((byte) registeredDelivery);
            submitsms.setDataCoding(dataCoding);
            submitsms.setSmDefaultMsgId((byte) smDefaultMsgId);

            String subAddress = msg.getSubAddress();
            System.out.println("Sender:"+msg.getSender()+" Receiver:"+msg.getReceiver()+" SubAddress:"+subAddress+" Content:"+shortMessage);
            // The source subaddress optional field is added only for a non-empty subAddress, as
            // the byte 0xA0 followed by the text.
            if(subAddress!=null && subAddress.length()>0)
            {
                System.out.println("Add Subaddress: "+subAddress);
                ByteBuffer bb=new ByteBuffer();
                bb.appendByte((byte)0xA0);
                bb.appendString(subAddress);
                submitsms.setSourceSubaddress(bb);
            }
            submitsms.assignSequenceNumber(true);
            // Caller-assigned sequence numbers of 1000000 or more are kept. Smaller ones are
            // replaced by the local counter, which wraps from 999999 back to 1, so after 999999
            // the next submit gets 1. The two ranges therefore never overlap.
            if ((msg.getSeqNum()) >= 1000000){
                    submitsms.setSequenceNumber(msg.getSeqNum());
            }else{
                    sequenceNumber++;
                    if(sequenceNumber > 999999){
                            sequenceNumber = 1;
                    }
                    submitsms.setSequenceNumber(sequenceNumber);
            }
            try{
                System.out.println("Command Length:"+submitsms.getCommandId());
                System.out.println(submitsms.debugString());
                // A send failure here marks the session down and makes submit return false.
                session.submit( submitsms );
                String messageContent= msg.getContent();
                if (messageContent != null ) {
                    // Line breaks are removed so that each submit log record stays on one line.
                    messageContent= messageContent.replaceAll("\r","");
                    messageContent= messageContent.replaceAll("\n","");
                }
                System.out.println(sdf.format(new Date()) + "," + name + ",Response," + msg.getSender() + "--->" + msg.getReceiver()+","+submitsms.getSequenceNumber());
                smsgw.submitLog.writeToLogWithDate(name + "," + msg.getSender() + "," + msg.getReceiver() + "," + submitsms.getSequenceNumber()
                        + "," + messageContent);
            }catch(Exception e){
                sessionState=false;
                System.out.println(sdf.format(new Date()) + ": " + name +": submit fail: " + e + ": " + submitsms.debugString());
                smsgw.errLog.writeToLogWithDate(name + ": : submit fail: " + e + ": " + submitsms.debugString());
                return false;
            }
        }catch(Exception e){
        	System.out.println(sdf.format(new Date()) + ": " + name +": submit fail:"+ e+ ": " + submitsms.debugString());
		    smsgw.errLog.writeToLogWithDate(name + ": submit fail: " + e + ": " + submitsms.debugString());
        }
         return true;
    }

    //Ham dap ung PDU
    public synchronized void respond(PDU pdu){
        try{
            // Builds the library's default response for the request; the synchronized method keeps
            // responses from running alongside this client's other synchronized methods.
            Response resp = ((Request)pdu).getResponse();
            session.respond(resp);
        }catch(Exception e){
                System.out.println(sdf.format(new Date()) + name +": cannot reponse to SMSC: " + e);
                smsgw.errLog.writeToLogWithDate(name + ": cannot reponse to SMSC: " + e);
                // A failed response marks the session down.
                sessionState=false;
        }
    }
    /**
     * Marks the session down even if the unbind request fails.
     */
    public void unbind(){
        try{
            System.out.println(sdf.format(new Date())+" :"+"<-- Go to unbind");
            session.unbind();
        }catch(Exception e){

            System.out.println("Unbind operation failed. " + e);
        }
        sessionState=false;
    }
    // Gui enquireLink; sau 4 lan khong co phan hoi thi danh dau mat ket noi
    public  void checkEnquireLink(){
        try{
            // With four requests unanswered, the session is marked down and no new request is
            // sent. The counter stays at 4 until PDUEventListener resets it or bind reopens the
            // session.
            if(enquireLinkNumber>=4){
                 sessionState=false;
                 smsgw.errLog.writeToLogWithDate(name + ": No enquireLink response for 4 request");
                System.out.println(sdf.format(new Date()) + ": " + name + ": EnquireLink fail: " + "Request timeout");
                return;
            }else{
                EnquireLink enquireLink = new EnquireLink();
                session.enquireLink(enquireLink);
                enquireLinkNumber++;
            }
            // A successful send marks the session up again, even while earlier requests are still
            // unanswered.
            sessionState=true;
        }catch(Exception e){
		System.out.println(sdf.format(new Date()) + ": " + name + ": EnquireLink fail: " + e);
		smsgw.errLog.writeToLogWithDate(name + ": EnquireLink fail: " + e);
		sessionState=false;
	}
    }
    //Cac ham lien quan den luong
    public synchronized boolean getState(){
        return sessionState;
    }
    public String getName(){
        return name;
    }
    public synchronized void setSmppSessionState(boolean _state){
        sessionState = _state;
    }
    /**
     * Forwards received deliver_sm PDUs to the Gateway's shared PDU queue.
     */
    public void pduEnqueue(PDU pdu){
        smsgw.pduEnqueue(pdu);

    }
    public void logSubmitError(String _txt){
    	smsgw.errLog.writeToLogWithDate(name + ": " + _txt);
    }
}
