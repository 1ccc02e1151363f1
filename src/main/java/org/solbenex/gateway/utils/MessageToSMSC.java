/*
 * Takes outbound SMS messages from the gateway one at a time and submits each through an SMPP
 * client looked up by name in the shared client map. Senders "994" and "04994" use "server02" and
 * all other senders use "server01". The message goes back on the gateway queue if the client
 * exists but is not bound or the submit fails. If no client has that name, the message is logged
 * and dropped.
 */
package org.solbenex.gateway.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import org.solbenex.gateway.Gateway;
import org.solbenex.gateway.smpp.SMPPClient;

public class MessageToSMSC extends Thread {

    private Gateway smsgw;
    private TreeMap smppClientTree;
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    public MessageToSMSC(TreeMap smppClientTree, Gateway smsgw) {
        this.setPriority(MIN_PRIORITY);
        this.smsgw = smsgw;
        this.smppClientTree = smppClientTree;
        // The value getLine returns is not kept.
        smsgw.configReader.getLine("setting", "log", "toSmscLog,fromSmscLog");

        System.out.println(sdf.format(new Date()) + ": Thread send message to SMSC started");
    }

    @Override
    public void run() {
        String smppName = null;
        SMSMessage smsMessage = null;
        SMPPClient smppClient = null;

        while (true) {

            try {

                if ((smsMessage = smsgw.getNextMessageToSMSC()) != null) {

                    smppName = "server01";

                    if (smsMessage.getSender().equals("994") || smsMessage.getSender().equals("04994")) {
                        smppName = "server02";
                    }

                    smppClient = (SMPPClient) smppClientTree.get(smppName);
                    // A false state sends the message back to the queue without trying submit.
                    if (smppClient != null && smppClient.getState()) {

                        if (smppClient.submit(smsMessage)) { //submit success then don't do something


                            sleep(10);
                            // After a successful submit the loop waits 10 ms; after a failed
                            // submit it polls again at once.
                            continue;
                        } else {
                            System.out.println(sdf.format(new Date()) + ": Cannot submit message to SMSC. Smpp connection not etablished");
                            smsgw.addSmscMessage(smsMessage);
                            continue;
                        }
                    } else if (smppClient != null) {
                        smsgw.addSmscMessage(smsMessage);
                    } else {
                        System.out.println(sdf.format(new Date()) + ": No smpp connection found: " + smppName);
                    }
                    sleep(10);
                } else {
                    // Empty queue: wait 200 ms before polling again.
                    sleep(200);
                }
            } catch (Exception e) {

                // The exception is logged and the loop goes straight on to the next message with
                // no pause.
                System.out.println(sdf.format(new Date()) + ": Exception in submit message to SMSC: " + e);
            }
        }
    }
}
