/*
 * SMSC stand-in: a small SMPP 3.4 SMSC in place of the operator's, which can't be had here. It runs
 * on the served opensmpp-sim library: binds are checked against stubs/users.txt, submit_sm is
 * answered with a hex message id and printed, receipts go back as deliver_sm, and a line
 * "source destination text" on standard input sends a deliver_sm to the first bound session.
 */
package org.solbenex.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.smpp.Data;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.Request;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.SubmitSMResp;
import org.smpp.smscsim.DeliveryInfoSender;
import org.smpp.smscsim.PDUProcessor;
import org.smpp.smscsim.PDUProcessorFactory;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.SMSCSession;
import org.smpp.smscsim.util.Record;
import org.smpp.smscsim.util.Table;

public class SMSCStandIn implements PDUProcessorFactory {

    /** An accepted submit_sm and the system id of the session that sent it. */
    public record Submitted(String systemId, SubmitSM pdu) {}

    public final List<Submitted> submitted = Collections.synchronizedList(new ArrayList<>());
    private final int port;
    private final Table users;
    private final PDUProcessorGroup processors = new PDUProcessorGroup();
    private final DeliveryInfoSender deliveryInfoSender = new DeliveryInfoSender();
    private SMSCListenerImpl listener;
    private int messageId = 0;

    public SMSCStandIn(int port, String usersFile) throws IOException {
        this.port = port;
        users = new Table(usersFile);
    }

    public void start() throws IOException {
        listener = new SMSCListenerImpl(port, true);
        listener.setAcceptTimeout(500);
        listener.setPDUProcessorFactory(this);
        listener.start();
        deliveryInfoSender.start();
        System.out.println("SMSC stand-in listening on port " + port);
    }

    /** Drops every session, as a lost SMSC would, and closes the port. */
    public void stop() throws IOException {
        listener.stop();
        while (processors.count() > 0) {
            Session p = (Session) processors.get(0);
            p.session.stop();
            p.session.getConnection().close();
            p.exit();
        }
        deliveryInfoSender.stop();
        System.out.println("SMSC stand-in stopped");
    }

    public PDUProcessor createPDUProcessor(SMSCSession session) {
        return new Session(session);
    }

    /** Sends a deliver_sm from a handset to the first bound session; false when none is bound. */
    public boolean deliver(String source, String destination, String text) throws Exception {
        for (int i = 0; i < processors.count(); i++) {
            Session p = (Session) processors.get(i);
            // The message goes to the first bound session in the group whatever its destination or
            // bind mode, unlike an SMSC, which routes by address and sends deliver_sm only to
            // receiver or transceiver binds.
            if (p.systemId != null && p.session.getConnection().isOpened()) {
                DeliverSM deliver = new DeliverSM();
                deliver.setSourceAddr(source);
                deliver.setDestAddr(destination);
                deliver.setShortMessage(text, "ISO8859_1");
                p.serverRequest(deliver);
                System.out.println("deliver_sm to " + p.systemId + ": " + source + " -> " + destination + ": " + text);
                return true;
            }
        }
        System.out.println("No bound session to deliver to");
        return false;
    }

    private synchronized String nextMessageId() {
        return Integer.toHexString(++messageId);
    }

    class Session extends PDUProcessor {
        final SMSCSession session;
        String systemId = null;

        Session(SMSCSession session) {
            super(processors);
            this.session = session;
        }

        public void clientRequest(Request request) {
            try {
                Response response = request.getResponse();
                int commandId = request.getCommandId();
                if (request instanceof BindRequest) {
                    BindRequest bind = (BindRequest) request;
                    Record user = users.find("name", bind.getSystemId());
                    // An unknown system id and a wrong password both get ESME_RINVPASWD here,
                    // while SMPP 3.4 answers an unknown system id with ESME_RINVSYSID.
                    if (user == null || !bind.getPassword().equals(user.getValue("password"))) {
                        System.out.println("Bind refused: " + bind.getSystemId());
                        response.setCommandStatus(Data.ESME_RINVPASWD);
                        serverResponse(response);
                        session.stop();
                        return;
                    }
                    systemId = bind.getSystemId();
                    System.out.println("Bound: " + systemId);
                } else if (commandId == Data.SUBMIT_SM) {
                    SubmitSM submit = (SubmitSM) request;
                    String id = nextMessageId();
                    ((SubmitSMResp) response).setMessageId(id);
                    submitted.add(new Submitted(systemId, submit));
                    boolean binary = (submit.getEsmClass() & 0x40) != 0 || submit.getDataCoding() == 8;
                    System.out.println("submit_sm " + systemId + " " + submit.getSourceAddr().getAddress()
                            + " " + submit.getDestAddr().getAddress() + " esm_class=" + submit.getEsmClass()
                            + " data_coding=" + submit.getDataCoding() + " seq=" + submit.getSequenceNumber() + " "
                            + (binary ? submit.getShortMessageData().getHexDump() : submit.getShortMessage("ISO8859_1")));
                    serverResponse(response);
                    if ((submit.getRegisteredDelivery() & Data.SM_SMSC_RECEIPT_MASK) == Data.SM_SMSC_RECEIPT_REQUESTED) {
                        deliveryInfoSender.submit(this, submit, id);
                    }
                    return;
                }
                serverResponse(response);
                if (commandId == Data.UNBIND) {
                    session.stop();
                }
            } catch (Exception e) {
                System.out.println("SMSC stand-in: " + e);
            }
        }

        /**
         * Responses from the client, such as deliver_sm_resp, are ignored, so an error status in
         * them goes unnoticed.
         */
        public void clientResponse(Response response) {
        }

        public void serverRequest(Request request) throws IOException, org.smpp.pdu.PDUException {
            session.send(request);
        }

        public void serverResponse(Response response) throws IOException, org.smpp.pdu.PDUException {
            session.send(response);
        }

        public void stop() {
        }
    }

    public static void main(String[] args) throws Exception {
        SMSCStandIn smsc = new SMSCStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 2775, "stubs/users.txt");
        smsc.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] part = line.trim().split(" ", 3);
            if (part.length == 3) {
                try {
                    smsc.deliver(part[0], part[1], part[2]);
                } catch (Exception e) {
                    System.out.println("deliver_sm failed: " + e);
                }
            } else if (line.trim().length() > 0) {
                System.out.println("Type: source destination text");
            }
        }
    }
}
