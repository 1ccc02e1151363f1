/*
 * Hands messages from the gateway's application-bound queue to a fixed pool of MsgProcess slots,
 * each of which handles its message on a new thread. The run loop drains the queue and gives each
 * message to the first slot whose busy flag is clear, passing the gateway, the message and a
 * running counter through setData before calling start. When every slot is busy, the message goes
 * back on the gateway queue and the loop pauses. Whenever the counter is a multiple of 100, slots
 * busy for over two minutes are reset.
 */
package org.solbenex.gateway.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.solbenex.common.Message;
import org.solbenex.gateway.Gateway;

public class MessageToApp extends Thread {

    private Gateway gateway;
    public static int msgProcessNum = 0;
    private static long lastMessageSend = 0;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Static, so all instances of this thread share it; every run call fills it with fresh slots.
     */
    private static MsgProcess[] cons = null;
    private static int maxCon = 40;
    private static int minCon = 1;

    private static int poolsize;

    /**
     * appName and flag are not stored; only the gateway is kept.
     */
    public MessageToApp(String appName, String flag, Gateway gateway) {
        this.gateway = gateway;
                System.out.println(sdf.format(new Date()) + ": Thread send message to Application started!");
    }

    private MsgProcess getProcess() {

        try { // find free process connection
            for (int i = 0; i < maxCon; i++) {
                if (cons[i].busy == false) {
                    return cons[i];
                }
            }
            return null;
        } catch (Exception ex) {
        }
        return null;
    }

    public void run() {
        Message message = null;
        int msgNum = 0;
        if (cons == null) {
            cons = new MsgProcess[maxCon];
        }

        for (int i = 0; i < maxCon; i++) {
            cons[i] = new MsgProcess();
        }

        while (true) {

            try {


                // The inner loop dispatches until the queue returns null, and then the outer loop
                // sleeps 100 ms before polling again.
                while ((message = gateway.getNextMessageToAS()) != null) {
                    int index = 0;
                    // Takes the first free slot; if none is free, index ends at maxCon and the
                    // requeue branch runs, which prints 41 when all 40 slots are busy.
                    for (index = 0; index < maxCon; index++) {
                        if (cons[index].busy) {
                            continue;
                        }
                        break;
                    }
                    System.out.println("NUMBER OF MESSAGE PROCESSING:" + (index+1));
                    if (index < maxCon) {
                        msgNum++;
                        // Wraps to 0 at one million, so slot ids stay within 0..999999.
                        if(msgNum == 1000000) msgNum =0;
                        cons[index].setData(gateway, message, msgNum);
                        cons[index].start();
                    } else {
                        // Returns the message to the gateway queue and waits 500 ms so a slot can
                        // finish before the next try.
                        gateway.addASMessage(message);
                        System.out.println("NOTE: NUMBER OF MESSAGE PROCESSING IS TOO LARGE!");
                        if (System.currentTimeMillis() - lastMessageSend > (600000)) {
                            lastMessageSend =System.currentTimeMillis();

                        }
                        sleep(500);
                    }
                    // msgNum changes only when a message is dispatched, so while messages are
                    // being requeued with msgNum at a multiple of 100 (including the initial 0),
                    // this sweep runs on every pass.
                    if (msgNum % 100 == 0) {
                        System.out.println("Now check for Idle Process...");
                        for (int i = 0; i < maxCon; i++) {
                            // 60000 * 2 ms is two minutes; reset clears the flag and logs the
                            // message, and the slot's thread is left running.
                            if (cons[i].busy && (System.currentTimeMillis() - cons[i].startTime > (60000 * 2))) {
                                System.out.print("Reset process:"+i);
                                cons[i].reset();
                            }
                        }
                    }
                }
                sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(sdf.format(new Date()) + ": Exception in send message to Application: " + e);
                // After any exception the loop waits 10 seconds before polling again.
                try {
                    sleep(10000);
                } catch (Exception ee) {
                }
            }
        }
    }
}
