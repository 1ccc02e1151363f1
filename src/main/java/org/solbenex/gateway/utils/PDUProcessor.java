/*
 * Drains incoming DeliverSM PDUs from the gateway and sorts them by esm_class. Ordinary messages
 * become Message objects, which are logged and queued for the application side. Delivery receipts
 * are written only to the receipt log. Exceptions are logged to the console and the error log, and
 * polling continues.
 */
package org.solbenex.gateway.utils;

import org.smpp.Data;
import org.smpp.pdu.DeliverSM;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.solbenex.common.Message;
import org.solbenex.gateway.Gateway;

public class PDUProcessor extends Thread {

    private Gateway smsgw;
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    public PDUProcessor(Gateway smsgw) {
        this.setPriority(MIN_PRIORITY);
        this.smsgw = smsgw;

        System.out.println( sdf.format(new Date())+": PDUProcessor started");
    }

    @Override
    public void run() {
        DeliverSM pdu = null;

        while (true) {

            try {

                if ((pdu = smsgw.getNextPdu()) != null) {

                    // A PDU is handled as a receipt only when every bit of SM_SMSC_DLV_RCPT_TYPE
                    // is set in esm_class; anything else is handled as an ordinary message.
                    if( (pdu.getEsmClass() & Data.SM_SMSC_DLV_RCPT_TYPE) != Data.SM_SMSC_DLV_RCPT_TYPE) {

                        String msg = pdu.getShortMessage("ISO8859_1");
                        // Line breaks are stripped only from the printed copy; the queued Message
                        // gets the text as read from the PDU.
                        if(msg !=null)  msg = msg.replaceAll("\r", "").replaceAll("\n", "");
                                 System.out.println(sdf.format(new Date()) +",Request,"+ pdu.getSourceAddr().getAddress() + "--->"+pdu.getDestAddr().getAddress()+","+msg);
                         Message message = new Message(pdu.getSourceAddr().getAddress(), pdu.getDestAddr().getAddress(), pdu.getShortMessage("ISO8859_1"));

                        smsgw.addASMessage(message);

                        //save delivered log
                        smsgw.deliveredLog.writeToLogWithDate(message.toString());
                        // Waits 10 ms after each queued message; an empty queue waits 100 ms
                        // instead.
                        sleep(10);
                    }
                    else{

                            try {
                                // Receipts are read with the no-argument getShortMessage, and
                                // failures here are caught locally, so they only print a stack
                                // trace.
                                String msg = pdu.getShortMessage();
                                if(msg !=null)  msg = msg.replaceAll("\r", "").replaceAll("\n", "");
                                  smsgw.deliveredReportLog.writeToLogWithDate( pdu.getSourceAddr().getAddress() +","+ pdu.getDestAddr().getAddress()+","+ pdu.getSequenceNumber()+","+msg);

                            } catch(Exception e) {
                                    e.printStackTrace();
                            }
                    }
                } else {
                    sleep(100);
                }

            } catch (Exception e) {
                System.out.println("Exception in process PDU: " + e);
                smsgw.errLog.writeToLogWithDate( "smppgw:505:Exception in process PDU: "+ e);
            }
        }
    }
}
