/*
 * Application example: the part of an application that hands one message to the gateway. The
 * applications themselves are other programs. Arguments: sender receiver text [subAddress] [port].
 */
package org.solbenex.stubs;

import java.io.OutputStream;
import java.net.Socket;

import org.solbenex.gateway.utils.SMSMessage;

public class AppExample {

    public static void send(String sender, String receiver, String text, String subAddress, int port) throws Exception {
        SMSMessage msg = new SMSMessage(sender, receiver, text, subAddress);
        try (Socket socket = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(msg.getByteBuffer().getBuffer());
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        send(args[0], args[1], args[2], args.length > 3 ? args[3] : "", args.length > 4 ? Integer.parseInt(args[4]) : 8888);
        System.out.println("Handed to the gateway: " + args[0] + " -> " + args[1] + ": " + args[2]);
    }
}
