/*
 * Sends a text message on its own thread through a vendor SMS API and records the outcome in a
 * shared static array. sendStatus[index] becomes 0 while sending, 1 after sending and -1 on any
 * exception. Subclasses set the content, destination and index before the thread runs.
 */
package com.dralatec.pub;

import com.samsung.util.SM;
import com.samsung.util.SMS;

public class SmsSender implements Runnable {

        /**
         * Static, so all senders share one destination, and each new instance resets it to "".
         */
        protected static String destAddress;
        protected String content;

        /**
         * Only type 1 sends; any other value skips the send and still records 1.
         */
        protected int messageType;

        protected int index = -1;

        protected static String smsPort = "50000";

        public static int[] sendStatus = null;

        protected SmsSender() {
                destAddress = "";
                content = "";
                messageType = 1;
                index = 0;
                if (sendStatus == null) {
                        sendStatus = new int[2];
                }
        }

        public void run() {

                try {
                        if (sendStatus == null) {
                                sendStatus = new int[2];
                        }


                        sendStatus[index] = 0;
                        switch (messageType) {
                        case 1:
                                SM sm1 = new SM();
                                sm1.setData(content);
                                sm1.setDestAddress(destAddress);
                                SMS.send(sm1);
                                sm1 = null;
                                break;
                        }
                        sendStatus[index] = 1;
                } catch (Exception e) {
                        sendStatus[index] = -1;
                }
        }

}
