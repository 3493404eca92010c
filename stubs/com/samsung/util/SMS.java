/*
 * Plain stand-in for Samsung's SMS sender (a device feature): nothing leaves the machine; each message
 * is recorded in sent and printed.
 */
package com.samsung.util;

import java.util.Vector;

public class SMS {
   public static final Vector sent = new Vector();

   public static void send(SM message) {
      sent.addElement(message);
      System.out.println("SMS to " + message.getDestAddress() + ": " + message.getData());
   }
}
