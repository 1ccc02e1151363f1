/*
 * Keeps SMPP connections up: on each pass it visits every client named in the shared map,
 * rebinding clients whose state is false and running the enquire-link check on bound ones. Passes
 * are spaced by the gateway's time2CheckEnquireLink value.
 */
package org.solbenex.gateway.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeMap;

import org.solbenex.gateway.Gateway;
import org.solbenex.gateway.smpp.SMPPClient;

public class SmppClientManager extends Thread {

    TreeMap smppClientTree;
    SMPPClient smppClient;
    Gateway smsgw;
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    public SmppClientManager(TreeMap smppClientTree, Gateway smsgw) {
        this.smppClientTree = smppClientTree;
        this.smsgw = smsgw;
    }

    @Override
    public void run() {


        // Names are copied once when run starts, so later passes do not see clients added to the
        // map afterwards.
        Set s = smppClientTree.keySet();
        String[] nameOfSmppConnection = new String[s.size()];
        for (int i = 0; i < nameOfSmppConnection.length; i++) {
            nameOfSmppConnection[i] = (String) s.toArray()[i];
        }

        while (true) {

            try {
                for (int i = 0; i < nameOfSmppConnection.length; i++) {
                    smppClient = (SMPPClient) smppClientTree.get(nameOfSmppConnection[i]);
                    if (smppClient.getState() == false) {
                        System.out.println(sdf.format(new Date()) + ": Smpp connection \"" + smppClient.getName() + "\" fail, try to reconnect!!!");
                        smppClient.bind();
                    } else { //bind success, then check EnquireLink
                        smppClient.checkEnquireLink();
                    }
                }

                // An exception skips this sleep, so after an error the next pass starts at once.
                sleep(smsgw.time2CheckEnquireLink);

            } catch (Exception e) {
                System.out.println("Exception in smppClient manager: " + e);
                smsgw.errLog.writeToLogWithDate("Exception in smppClient manager: " + e);
            }
        }
    }
}
