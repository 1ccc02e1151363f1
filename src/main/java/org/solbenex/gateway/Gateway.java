/*
 * Runs an SMS gateway that reads an XML config and then moves messages between client applications
 * and SMSC connections through three in-memory queues. Messages from sockets accepted in run go on
 * the SMSC queue via addSmscMessage. PDUs arriving from SMSC sessions go on the PDU queue via
 * pduEnqueue, and messages for the application go on the AS queue via addASMessage. The getNext
 * methods drain these queues and return null when they are empty. The constructor sets up the
 * queues and logs before it starts the worker threads that receive this object, and it ends in an
 * endless accept loop, so it never returns normally.
 */
package org.solbenex.gateway;

import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.util.Queue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.solbenex.common.LogMessage;
import org.solbenex.common.Message;
import org.solbenex.common.XMLReader;
import org.solbenex.gateway.smpp.SMPPClient;
import org.solbenex.gateway.utils.MessageToApp;
import org.solbenex.gateway.utils.MessageToSMSC;
import org.solbenex.gateway.utils.PDUProcessor;
import org.solbenex.gateway.utils.SMSMessage;
import org.solbenex.gateway.utils.SmppClientManager;

public class Gateway{


    //Xu ly network
    private ServerSocket server = null;
    private int port;
     /**
      * SMPP clients keyed by their configured name; initSmppConnection fills it, and it is handed
      * to the SMSC sender and the client manager.
      */
     private TreeMap smppClientTree;

    //Cac Queue xu ly cho nhan/gui SMS
     private int queueToAsSize=0;
    private Queue queueToAs=null;
    private int queueToSmscSize=0;
    private Queue queueToSmsc=null;
    /**
     * Holds DeliverSM PDUs received from SMSC sessions until getNextPdu takes them; pduEnqueue
     * adds to it without any size check.
     */
    private Queue queuePdu=null;
    /**
     * Base name of the file that receives AS messages when queueToAs is full.
     */
    private String saveMessageToAs=null;
    private LogMessage messageToAs = null;
    private String saveMessageToSmsc=null;
    private LogMessage messageToSmsc = null;

    //Cac Classes chinh
    private PDUProcessor pduProcessor;
    private MessageToApp sendMessageToAs;
    private MessageToSMSC sendMessageToSmsc;
    private SmppClientManager smppClientManager;

    // Cac bien ve cau hinh
    public XMLReader configReader;

    //cau hinh
    public String debug="false";
    public long time2CheckEnquireLink = 2000;

    //Cac log
    public LogMessage submitLog = null;
    public LogMessage deliveredLog;
    public LogMessage deliveredReportLog = null;
    public LogMessage errLog = null;

    
    public Gateway(String xmlConfig){
        // Any failure during setup, including a missing or non-numeric config value, prints the
        // stack trace and ends the process with status 1.
        try{
            smppClientTree = new TreeMap();
            
            configReader = new XMLReader(xmlConfig);

            // Khoi tao lang nghe MESSAGE tren cong
            port = Integer.parseInt((String)(configReader.getLine("listener", "port", "server-port").get(0)));
            // The listening socket is bound before any thread starts, so a port already in use
            // stops startup before any SMPP session is opened.
            server = new ServerSocket(port);

            //cau hinh
            debug = (String)(configReader.getLine("setting", "operator", "debug").get(0));
            time2CheckEnquireLink = Long.parseLong((String)(configReader.getLine("setting", "enquireLink", "time2Check").get(0)));
            //Cac hang doi
            Vector tmpLine = configReader.getLine("setting", "queue", "saveMessageToAs,saveMessageToSmsc,queueSmscSize,queueAsSize");
            saveMessageToAs = (String)tmpLine.get(0);
            messageToAs = new LogMessage(saveMessageToAs, "txt");
            saveMessageToSmsc = (String)tmpLine.get(1);
            messageToSmsc = new LogMessage(saveMessageToSmsc, "txt");
            queueToSmscSize = Integer.parseInt((String)tmpLine.get(2));
            queueToAsSize = Integer.parseInt((String)tmpLine.get(3));
            queueToAs = new Queue();
            queueToSmsc = new Queue();
            queuePdu = new Queue();

            //Cac Log
            tmpLine = configReader.getLine("setting", "log", "toSmscLog,fromSmscLog,deliveredLog,errorLog");
            submitLog = new LogMessage((String)tmpLine.get(0), "txt");
            deliveredLog = new LogMessage((String)tmpLine.get(1), "txt");
           deliveredReportLog = new LogMessage((String)tmpLine.get(2), "txt");
            errLog = new LogMessage((String)tmpLine.get(3), "txt");

            // Xu ly message tu AS chuyen ve
            tmpLine = configReader.getLine("setting", "as", "as-lookup,as-bean-name");
            // Worker threads are started only after the queues and logs exist, because each one
            // receives this Gateway and can reach those fields.
            sendMessageToAs = new MessageToApp((String)tmpLine.get(0), (String)tmpLine.get(1), this);
            sendMessageToAs.start();

            //Chuyen message xuong kenh ket noi
            sendMessageToSmsc = new MessageToSMSC(smppClientTree, this);
            sendMessageToSmsc.start();

            //Xu ly cac PDU tu SMSC chuyen ve
            pduProcessor = new PDUProcessor(this);
            pduProcessor.start();

            //Khoi tao cac ket noi SMPP voi SMSC
            initSmppConnection();

            //Kiem tra cac ket noi
            smppClientManager = new SmppClientManager(smppClientTree, this);
            // The manager is started after initSmppConnection, so the tree already holds every
            // enabled client when it starts.
            smppClientManager.start();

            // This call never returns, so the constructor blocks here serving connections for the
            // life of the process.
            this.run();
         }catch (Exception err){
             err.printStackTrace();
             System.exit(1);
         }
    }

    /**
     * Accepts sockets forever and hands each one to its own SMSHandler thread; an accept failure
     * is printed and the loop continues.
     */
    void run(){
        //Ket noi tu phan mem
        while(true){
            try{
                Socket client = server.accept();
                (new SMSHandler(client,this)).start();
            }catch (Exception err){
                System.out.println("Exception in listen loop: "+err);
            }
        }
    }

    /**
     * Builds one SMPPClient per enabled connection row, binds it and stores it under its name. The
     * Properties object is reused, which works because all twelve keys are overwritten on every
     * row and the SMPPClient constructor copies them into fields. A client is stored even if its
     * bind fails, since bind catches its own errors and only leaves the state false. A repeated
     * name replaces the earlier client in the tree.
     */
    void initSmppConnection(){
        Properties smppConnectProperties = new Properties();
        Vector connections = configReader.getMatrix("smpp",
                "connection","name,enable,smscHost,smscPort,syncMode,bindMode,interfaceVersion,addressRange,systemId,password,systemType,receivedTimeOut");
        //Ket noi den SMSC
        for(int i=0;i< connections.size();i++){
            Vector tmpVector=(Vector)connections.get(i);
            smppConnectProperties.setProperty("name", (String)tmpVector.get(0));
            smppConnectProperties.setProperty("enable", (String)tmpVector.get(1));
            smppConnectProperties.setProperty("smscHost", (String)tmpVector.get(2));
            smppConnectProperties.setProperty("smscPort", (String)tmpVector.get(3));
            smppConnectProperties.setProperty("syncMode", (String)tmpVector.get(4));
            smppConnectProperties.setProperty("bindMode", (String)tmpVector.get(5));
            smppConnectProperties.setProperty("interfaceVersion", (String)tmpVector.get(6));
            smppConnectProperties.setProperty("addressRange",(String) tmpVector.get(7));
            smppConnectProperties.setProperty("systemId", (String)tmpVector.get(8));
            smppConnectProperties.setProperty("password",(String) tmpVector.get(9));
            smppConnectProperties.setProperty("systemType",(String) tmpVector.get(10));
            smppConnectProperties.setProperty("receivedTimeOut",(String) tmpVector.get(11));
            // Enable matches true in any letter case; any other value skips the row.
            if(smppConnectProperties.getProperty("enable").equalsIgnoreCase("true")){
                SMPPClient tmpConnection = new SMPPClient(smppConnectProperties, this);
                tmpConnection.bind();
                smppClientTree.put(tmpConnection.getName(), tmpConnection);
            }
        }
    }

    //Them mot message vao Queue de chuyen ve ung dung
    public void addASMessage(Message msg){
        // Overflow goes to disk rather than the queue. With queueAsSize 100 and 100 messages
        // waiting, the next message is written to the messageToAs file. A size of 0 sends every
        // message to the file.
        if(queueToAs.size() < queueToAsSize)
            queueToAs.enqueue(msg);
        else
            saveAsQueueToFile(msg);

    }
    //Lay message tu Queue de chuyen ve ung dung
    public Message getNextMessageToAS(){
        // Returns null when the queue is empty or dequeue throws, so callers can poll without
        // their own error handling; a backlog above five is printed on each call.
        try{
            if(queueToAs.size() > 0){
                if (queueToAs.size() > 5) System.out.println("QUEUE SIZE:" + queueToAs.size());
                return (Message)queueToAs.dequeue();
            }else
                return null;
        }catch (Exception err){
            System.out.println("Exception in getMessageToAS: " + err);
            return null;
        }
    }


    //Them mot message vao Queue de chuyen xuong SMSC
    public void addSmscMessage(SMSMessage msg){
        // Same overflow rule as addASMessage, using queueSmscSize and the messageToSmsc file.
        if(queueToSmsc.size() < queueToSmscSize)
            queueToSmsc.enqueue(msg);
        else
            saveSmscQueueToFile(msg);
    }

    /**
     * Null means either that the SMSC queue is empty or that dequeue failed.
     */
    public SMSMessage getNextMessageToSMSC(){
        try{
            if(queueToSmsc.size() > 0){
                return  (SMSMessage)queueToSmsc.dequeue();
            }else
                return null;
        }catch (Exception err){
            return null;
        }
    }

    /**
     * The cast holds for the shown callers, which enqueue only DeliverSM PDUs; null means nothing
     * is waiting.
     */
    public DeliverSM getNextPdu(){
        if(queuePdu.size() > 0)
            return (DeliverSM)queuePdu.dequeue();
        else
            return null;
    }
    //Server nhan PDU tu SMSC gui ve
    public void pduEnqueue(PDU pdu){
        try{
            queuePdu.enqueue(pdu);
        }catch (Exception err){
            System.out.println("Exception in enqueue PDU: " + err);
        }
    }
    // Ghi message ra file khi hang doi day
    void saveAsQueueToFile(Message msg){
        // Writes the overflowed message as a dated text line using toString, which takes it out of
        // the in-memory flow.
        messageToAs.writeToLogWithDate(msg.toString());
    }

    void saveSmscQueueToFile(SMSMessage msg){
        // Same as saveAsQueueToFile, but the text comes from getString.
        messageToSmsc.writeToLogWithDate(msg.getString());
    }

    public static void main( String[] args ){
        System.out.println("Solbenex Gateway started at " + new Date());
        // The config path is relative to the working directory, one level up.
        new Gateway("../config.xml");
    }
}
