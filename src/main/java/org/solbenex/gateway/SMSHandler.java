/*
 * Serves one accepted client socket on its own thread: it reads a single buffer, parses it into an
 * SMSMessage and queues it for an SMSC through the Gateway.
 */
package org.solbenex.gateway;

import org.smpp.TCPIPConnection;
import org.smpp.util.ByteBuffer;

import java.net.Socket;
import java.text.SimpleDateFormat;

import org.solbenex.gateway.utils.SMSMessage;

public class SMSHandler extends Thread{
    private TCPIPConnection client = null;
    Gateway smsgw;
    SMSMessage msg;
    private SimpleDateFormat sdfDateTime = new SimpleDateFormat("HH:mm:ss");
    public SMSHandler(Socket s, Gateway smsgw)
    {
        try{
        	this.smsgw=smsgw;
            client = new TCPIPConnection(s);
        }catch (Exception err){

        }    
    }
	
    public void run(){
        try{
            ByteBuffer bb = client.receive();
            msg = new SMSMessage();
            // A buffer is queued only if setSMSMessage accepts it; a rejected buffer is dropped
            // silently before the socket closes.
            if(msg.setSMSMessage(bb))
            	smsgw.addSmscMessage(msg);            	
            client.close();
            this.stop();
        }catch (Exception err){
            System.out.println("Exception in receive data from client: " + err);
            smsgw.errLog.writeToLogWithDate("smppgw:508:Exception in receive data from client: " + err);
        }
    }
   
}
