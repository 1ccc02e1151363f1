/*
 * Runs one Gateway, fed by a generated config.xml, between an in-process SMSC stub and
 * applications that hand messages in over a socket. All tests share the static state set up once
 * in startGateway, so they keep apart by using distinct receiver numbers and filtering the stub's
 * submitted list on them. Messages enter through AppExample.send on the listener port and leave as
 * submit_sm PDUs that the stub records. Handset messages enter through smsc.deliver. Every check
 * polls through waitFor for up to 30 seconds, so a slow gateway thread makes a test time out
 * rather than race.
 */
package org.solbenex.gateway;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.smpp.pdu.SubmitSM;
import org.solbenex.stubs.AppExample;
import org.solbenex.stubs.SMSCStandIn;
import org.solbenex.stubs.SMSCStandIn.Submitted;

/** The gateway as main starts it, between the SMSC stand-in and an application. */
class GatewayTest {

    static SMSCStandIn smsc;
    static int listenerPort;
    static File dir;

    @BeforeAll
    static void startGateway() throws Exception {
        int smscPort;
        // Opening both sockets at once on port 0 makes the system hand out two different free
        // ports, which are read and then released for the stub and the gateway.
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            smscPort = a.getLocalPort();
            listenerPort = b.getLocalPort();
        }
        dir = Files.createTempDirectory(new File("target").toPath(), "gateway").toFile();
        String d = dir.getAbsolutePath() + "/";
        // The %s slots take the connection name, system id and password, giving server01/gateway01
        // and server02/gateway02 on the same SMSC port. These pairs must be accepted by
        // stubs/users.txt, or the stub refuses the bind.
        String connection = "<connection name=\"%s\" enable=\"true\" smscHost=\"localhost\" smscPort=\"" + smscPort
                + "\" syncMode=\"a\" bindMode=\"trsc\" interfaceVersion=\"52\" addressRange=\"\" systemId=\"%s\""
                + " password=\"%s\" systemType=\"SMPP\" receivedTimeOut=\"2000\"/>";
        // queueSmscSize is 3, so the six messages of the lost-link test exceed it. The log folders
        // map toSmscLog to submit, fromSmscLog to delivered and deliveredLog to report, the names
        // that log() reads back.
        Files.writeString(new File(dir, "config.xml").toPath(), "<gateway-sms>"
                + "<listener><port server-port=\"" + listenerPort + "\"/></listener><setting>"
                + "<operator debug=\"false\"/><enquireLink time2Check=\"1000\"/>"
                + "<queue queueAsSize=\"100\" queueSmscSize=\"3\" saveMessageToAs=\"" + d + "queueToAs/\" saveMessageToSmsc=\"" + d + "queueToSmsc/\"/>"
                + "<log errorLog=\"" + d + "error/\" toSmscLog=\"" + d + "submit/\" fromSmscLog=\"" + d + "delivered/\" deliveredLog=\"" + d + "report/\"/>"
                + "<as as-lookup=\"none\" as-bean-name=\"none\"/></setting><smpp>"
                + String.format(connection, "server01", "gateway01", "secret01")
                + String.format(connection, "server02", "gateway02", "secret02")
                + "</smpp></gateway-sms>");
        // The stub is started before the gateway thread, so the gateway's first binds find the
        // port already open.
        smsc = new SMSCStandIn(smscPort, "stubs/users.txt");
        smsc.start();
        // The gateway runs on its own daemon thread, so building it does not block the tests and
        // the thread cannot keep the JVM alive after them.
        Thread gateway = new Thread(() -> new Gateway(new File(dir, "config.xml").getPath()));
        gateway.setDaemon(true);
        gateway.start();
    }

    @Test
    void handedInMessagesReachTheSmscByTheSendersConnection() throws Exception {
        // Senders 993 and 994 are expected to leave through the sessions bound as gateway01 and
        // gateway02, which the stub records as systemId.
        handIn("993", "84900000100", "from app one");
        handIn("994", "84900000100", "from app two");
        List<Submitted> got = waitForSubmits("84900000100", 2);
        assertEquals("gateway01", find(got, "from app one").systemId());
        assertEquals("993", find(got, "from app one").pdu().getSourceAddr().getAddress());
        assertEquals("gateway02", find(got, "from app two").systemId());
        // The submit log line must hold the connection name, sender and receiver between commas,
        // as well as the text.
        waitFor(() -> log("submit").contains(",server01,993,84900000100,") && log("submit").contains("from app one"));
    }

    @Test
    void commandsFromHandsetsAreAnswered() throws Exception {
        smsc.deliver("84900000001", "993", "ls");
        waitFor(() -> log("delivered").contains(",84900000001,993,ls"));
        List<Submitted> parts = waitForSubmits("84900000001", 2);
        for (int i = 0; i < 2; i++) {
            SubmitSM part = parts.get(i).pdu();
            assertEquals("993", part.getSourceAddr().getAddress());
            assertEquals(0x40, part.getEsmClass());
            byte[] body = part.getShortMessageData().getBuffer();
            // Each part opens with a six-byte user data header: length 5, element 0 for
            // concatenation with an 8-bit reference, element length 3, reference 0xA0, total 2,
            // and part number i + 1. esm_class 0x40 is the UDHI flag that announces this header.
            assertArrayEquals(new byte[] {5, 0, 3, (byte) 0xA0, 2, (byte) (i + 1)}, Arrays.copyOf(body, 6));
            assertTrue(part.getSourceSubaddress().length() > 1);
        }

        smsc.deliver("84900000002", "993", "u");
        SubmitSM unicode = waitForSubmits("84900000002", 1).get(0).pdu();
        // data_coding 8 is UCS2, so the body is compared with the UTF-16BE bytes of the expected
        // reply.
        assertEquals(8, unicode.getDataCoding());
        assertArrayEquals("Nh\u00e0 b\u0103ng".getBytes(StandardCharsets.UTF_16BE), unicode.getShortMessageData().getBuffer());

        smsc.deliver("84900000003", "993", "anything");
        assertEquals("Normal sms", waitForSubmits("84900000003", 1).get(0).pdu().getShortMessage());
    }

    @Test
    void receiptsLandInTheReportLog() throws Exception {
        handIn("993", "84900000200", "wants a receipt");
        // The text must come back inside a receipt in the SMPP form with stat DELIVRD and err 0,
        // logged under the report folder.
        waitFor(() -> log("report").contains(",84900000200,84900000200,") && log("report").contains("stat:DELIVRD err:0 text:wants a receipt"));
    }

    @Test
    void lostLinkSpillsTheFullQueueAndIsBoundAgain() throws Exception {
        // Stopping the stub drops both gateway sessions and closes the port, so the following
        // hand-ins find no link.
        smsc.stop();
        for (int i = 0; i < 6; i++) {
            handIn("993", "84900000300", "while down " + i);
        }
        // One spilled line is enough to show that messages beyond the queue size were written to
        // the queueToSmsc folder.
        waitFor(() -> log("queueToSmsc").contains(",993,84900000300,while down "));
        smsc.start();
        // A queued message reaching the restarted stub shows the gateway bound again, and a fresh
        // message is then checked as well.
        waitForSubmits("84900000300", 1);
        handIn("993", "84900000301", "after the restart");
        assertEquals("after the restart", waitForSubmits("84900000301", 1).get(0).pdu().getShortMessage());
    }

    static void handIn(String sender, String receiver, String text) throws Exception {
        // The connection is retried until the listener accepts it, because the gateway thread may
        // not be listening yet when the first test runs.
        waitFor(() -> {
            try {
                AppExample.send(sender, receiver, text, "", listenerPort);
                return true;
            } catch (Exception notListeningYet) {
                return false;
            }
        });
    }

    static String log(String folder) {
        try {
            // Each folder holds one file per day named yyyyMMdd.txt. A missing file reads as
            // empty, so waitFor keeps polling.
            return Files.readString(new File(dir, folder + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt").toPath());
        } catch (Exception e) {
            return "";
        }
    }

    static List<Submitted> waitForSubmits(String receiver, int count) throws Exception {
        List<Submitted> got = new ArrayList<>();
        waitFor(() -> {
            got.clear();
            // Copying first takes a snapshot under the synchronized list's lock, while the stub's
            // threads may still be adding to the list.
            got.addAll(new ArrayList<>(smsc.submitted).stream()
                    .filter(s -> s.pdu().getDestAddr().getAddress().equals(receiver)).collect(Collectors.toList()));
            // got keeps every match from the last poll, which can be more than count.
            return got.size() >= count;
        });
        return got;
    }

    static Submitted find(List<Submitted> got, String text) {
        // get throws NoSuchElementException when no submit carries that text, which fails the
        // test.
        return got.stream().filter(s -> s.pdu().getShortMessage().equals(text)).findFirst().get();
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each 100 ms sleep, so a condition still false after
            // 30 seconds fails with "timed out".
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(100);
        }
    }
}
