/*
 * Receives each PDU an SMPP session reports and reacts by kind. Requests from the SMSC are
 * answered at once, and deliver_sm requests are also queued for the Gateway. Responses update the
 * logs or the client's enquire-link counter. It works only through the SMPPClient passed in, which
 * owns the session and that counter.
 */
package org.solbenex.gateway.smpp;

import org.smpp.Data;
import org.smpp.ServerPDUEvent;
import org.smpp.ServerPDUEventListener;
import org.smpp.SmppObject;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.pdu.SubmitSMResp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PDUEventListener extends SmppObject implements ServerPDUEventListener {
	private SimpleDateFormat sdfDateTime = new SimpleDateFormat("HH:mm:ss");
    SMPPClient smppClient;

	public PDUEventListener(SMPPClient smppClient){
        this.smppClient = smppClient;
        System.out.println(sdfDateTime.format(new Date()) + ": PDUListenner started");

	}
	
    /**
     * Errors from process are printed here rather than thrown back to the session that delivered
     * the event.
     */
    public void handleEvent(ServerPDUEvent event){
        try{
            process(event.getPDU());
        }catch (Exception err){
            System.out.println("Exception in handle PDU from SMSC: " + err);
        }
    }

	
    void process(PDU pdu){
        try{
            if(pdu.isRequest())
            {
                // The generic response is sent before queueing, so the SMSC is acknowledged
                // whatever later happens to the message.
                smppClient.respond(pdu);
                if(pdu.getCommandId()==Data.DELIVER_SM)
                {
                    DeliverSM receivedPDU=(DeliverSM)pdu;
                    // The destination address is reset from its own address string before the PDU
                    // is queued.
                    receivedPDU.setDestAddr(receivedPDU.getDestAddr().getAddress());
                    smppClient.pduEnqueue(receivedPDU);
                }
            }else{
                if(pdu.getCommandId()==Data.SUBMIT_SM_RESP){
                    SubmitSMResp smResp = (SubmitSMResp)pdu;
                    // A non-zero status is printed and written to the error log with its sequence
                    // number and message id; a success is only printed.
                    if (smResp.getCommandStatus() != Data.ESME_ROK){
                        System.out.println(sdfDateTime.format(new Date()) + ": " + smppClient.getName() + ": --> Submit error: " + smResp.getCommandStatus());
                    smppClient.logSubmitError("Submit error: status= " + smResp.getCommandStatus() + " seqNum= " + smResp.getSequenceNumber()+" msgId= "+smResp.getMessageId());
                    }else
                         System.out.println("Submit Response: SeqNum= " + smResp.getSequenceNumber()+","+ "MsgId="+smResp.getMessageId());
                }else{
                    if(pdu.getCommandId()==Data.ENQUIRE_LINK_RESP)
                    {

                        // Clears the count of unanswered enquire_link requests that
                        // checkEnquireLink raises, so the next check starts again from zero.
                        smppClient.enquireLinkNumber=0;
                    }else{
                        if(pdu.getCommandId()==Data.UNBIND_RESP)
                        {
                            System.out.println(sdfDateTime.format(new Date()) + " : Unbind successfully");
                        }
                        else
                            System.out.println("pdu.getCommandId()=" + pdu.getCommandId());
                    }
                }
            }
        }catch(Exception e){
            System.out.println("Exception in process PDU: " + e);
            smppClient.logSubmitError("Exception in process PDU: " + e);
        }
    }
}
