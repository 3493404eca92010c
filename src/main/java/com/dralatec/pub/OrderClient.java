/*
 * Sends a form-encoded POST on a background thread and turns the reply into a message for the
 * user. A caller calls clearParams, adds key/value pairs with addParam, then calls startRequest.
 * The new thread runs sendOrder. sendOrder writes the pairs as the request body, reads the reply
 * body, takes the text after "status=", maps known codes to a fixed message and to the shared
 * activated flag, and finally calls the callback's update. The callback can then read the message
 * through getResult.
 */
package com.dralatec.pub;

import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class OrderClient implements Runnable {

        /**
         * Static, so every instance shares one outcome. Each completed sendOrder overwrites it,
         * and only statuses 1300 and 1301 set it to true.
         */
        public static boolean activated = false;
        private Updatable callback;
        /**
         * Holds the HTTP status of the last exchange, or -1 when any exception was thrown during
         * it.
         */
        private int responseCode;
        /**
         * params stays null until clearParams runs. result first holds the raw body and is then
         * replaced by the final message. lastResponse keeps that raw body for the failure text.
         */
        private String result, params,lastResponse;

        /**
         * Set to true only by status 1301 and to false only by 1300; every other status leaves it
         * unchanged.
         */
        private boolean notCharged;

        public OrderClient(Updatable callback) {
                this.callback = callback;
        }

        /**
         * Each call starts a new thread. Because run is synchronized on this instance, overlapping
         * requests on one client run one after another and share params and result.
         */
        public void startRequest() {
                new Thread(this).start();
        }


        /**
         * Returns the text after "status=" up to the first carriage return. For example, a body
         * containing "status=1300\r\n" gives "1300". With no carriage return after it,
         * substring(0, -1) throws, and sendOrder's catch handles that.
         */
        private String parseStatus() {
                int hRetIndex = result.indexOf("hRet=");
                result.substring(hRetIndex + 5);
                int statusIndex = result.indexOf("status=");
                String status = result.substring(statusIndex + 7);
                status = status.substring(0, status.indexOf("\r"));
                return status;
        }

        /**
         * Non-numeric text throws NumberFormatException, which ends in sendOrder's generic failure
         * message.
         */
        private static int parseCode(String code) {
                return Integer.valueOf(code).intValue();
        }

        public String getResult() {
                return result;
        }

        /**
         * Joins the pairs with "&" and puts the values in as given. For example, a=1 then b=2
         * gives "a=1&b=2".
         */
        public void addParam(String key, String value) {
                if (!params.equals(""))
                {
                        params += "&";
                }
                params += key + "=" + value;
        }

        /**
         * Must be called before the first addParam, since params starts out null and addParam
         * calls equals on it.
         */
        public void clearParams() {
                params = "";
        }


        /**
         * Always finishes by calling the callback with result set, whether the network exchange or
         * the parsing succeeded or failed.
         */
        private void sendOrder() {

                // Cleared so that a reply from an earlier request on this client never carries
                // over into this one.
                result = "";

                HttpConnection httpConnection = null;
                DataOutputStream dataOutputStream = null;
                InputStream iStrm = null;
                try {
                        // The setting order.url, where it is given, points the order at another server.
                        String orderUrl = System.getProperty("order.url");
                        if (orderUrl != null) {
                                httpConnection = (HttpConnection) Connector.open(orderUrl);
                        } else {
                                httpConnection = (HttpConnection) Connector.open("http://10.0.0.172:80/bizcontrol/OrderSingleGame");
                        }
                        httpConnection.setRequestMethod("POST");
                        httpConnection.setRequestProperty("X-Online-Host","gmp.i139.cn");
                        httpConnection.setRequestProperty("Accept", "*/*");
                        httpConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

                        // Content-Length is the byte count of the platform-default encoding of
                        // params, not its character count.
                        String reqContent = params.toString();
                        byte[] requestContent = reqContent.getBytes();
                        httpConnection.setRequestProperty("Content-Length",
                                        Integer.toString(requestContent.length));

                        dataOutputStream = ((OutputConnection) httpConnection).openDataOutputStream();
                        dataOutputStream.write(requestContent);
                        dataOutputStream.close();

                        // Blocks until the server's status line arrives; a 200 reply is the only
                        // case that reads a body.
                        responseCode = httpConnection.getResponseCode();

                        if (responseCode == HttpConnection.HTTP_OK) {
                                iStrm = ((InputConnection) httpConnection).openInputStream();
                                // getLength is -1 when the server sends no length. In that case
                                // result stays empty, parsing throws, and the failure message
                                // shows an empty response.
                                int length = (int)((ContentConnection) httpConnection).getLength();
                                if(length > 0){
                                        byte[] bytes = new byte[length];
                                        iStrm.read(bytes);
                                        result = new String(bytes);
                                }
                        } else {
                                // A non-200 reply leaves "1", and an exception leaves "2". Neither
                                // contains "status=", so parseStatus throws, and the user sees the
                                // failure message with "1" or "2" appended.
                                result = "1";
                        }
                } catch (Exception e) {
                        responseCode = -1;
                        result = "2";
                } finally {
                        // Close errors are swallowed so that the cleanup never stops the parse and
                        // callback steps below.
                        try {
                                if (httpConnection != null) {

                                        httpConnection.close();
                                }

                                if(dataOutputStream != null){
                                        dataOutputStream.close();
                                }

                                if(iStrm != null){
                                        iStrm.close();
                                }
                        } catch (Exception ignore) {
                        }

                        httpConnection = null;
                        iStrm = null;
                        dataOutputStream = null;

                }


                // The raw body is kept before result is overwritten, so the catch below can quote
                // it.
                lastResponse = result;
                try {
                        // Each listed code sets activated and one fixed message. The codes are
                        // compared as trimmed text, so stray spaces around the number do not
                        // matter.
                        String status = parseStatus().trim();
                        if (status.trim().equals("1300")) {
                                notCharged = false;
                                activated = true;
                                result = "\u6fc0\u6d3b\u6210\u529f,\u672c\u6b21\u64cd\u4f5c\u6263\u8d390\u5143";
                        } else if (status.trim().equals("1301")) {
                                activated = true;
                                notCharged = true;
                                result = "\u6fc0\u6d3b\u6210\u529f,\u672c\u6b21\u64cd\u4f5c\u672a\u6263\u8d39";
                        }else if (status.trim().equals("1312")) {
                                activated = false;
                                result = "\u975e\u5957\u9910\u7528\u6237\uff0c\u8bf7\u5148\u8ba2\u8d2d\u5957\u9910";
                        } else if (status.trim().equals("1316")) {
                                activated = false;
                                result = "\u8bf7\u786e\u8ba4\u60a8\u5df2\u7ecf\u5b9a\u8d2d\u4e86\u5305\u6708\u5957\u9910\u3002\u72b6\u6001\u7801\uff1a1316";
                        }else if (status.trim().equals("115")) {
                                activated = false;
                                result = "\u60a8\u8fd8\u6ca1\u6709\u8ba2\u8d2d\u672c\u4e1a\u52a1\uff0c\u8bf7\u5148\u8ba2\u8d2d\u3002\u72b6\u6001\u7801\uff1a115";
                        }else if (status.trim().equals("118")) {
                                activated = false;
                                result = "\u60a8\u5df2\u7ecf\u8ba2\u8d2d\u672c\u4e1a\u52a1\u3002\u72b6\u6001\u7801\uff1a118";
                        }else if (status.trim().equals("139")) {
                                activated = false;
                                result = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\u3002\u72b6\u6001\u7801\uff1a139";
                        }else if (status.trim().equals("140")) {
                                activated = false;
                                result = "\u60a8\u6ca1\u6709\u70b9\u64ad\u672c\u4e1a\u52a1\u3002\u72b6\u6001\u7801\uff1a140";
                        }else if (status.trim().equals("141")) {
                                activated = false;
                                result = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\u3002\u72b6\u6001\u7801\uff1a141";
                        }else if (status.trim().equals("1832")) {
                                activated = false;
                                result = "\u6b64\u4e1a\u52a1\u672a\u4e0a\u7ebf\uff0c\u656c\u8bf7\u671f\u5f85\u3002\u72b6\u6001\u7801\uff1a1832";
                        }else if (status.trim().equals("1836")) {
                                activated = false;
                                result = "\u6b64\u4e1a\u52a1\u5f85\u6d4b\u8bd5\u3002\u72b6\u6001\u7801\uff1a1836";
                        }else if (status.trim().equals("1874")) {
                                activated = false;
                                result = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1\u3002\u72b6\u6001\u7801\uff1a1874";
                        }else if (status.trim().equals("1875")) {
                                activated = false;
                                result = "\u65e0\u6cd5\u83b7\u53d6\u60a8\u7684\u624b\u673a\u53f7\u8bf7\u7a0d\u5019\u518d\u8bd5\u3002\u72b6\u6001\u7801\uff1a1875";
                        }else if (status.trim().equals("1877")) {
                                activated = false;
                                result = "\u8bf7\u4f7f\u7528\u624b\u673a\u8bbf\u95ee\u3002\u72b6\u6001\u7801\uff1a1877";
                        }
                        else if (parseCode(status) >= 9000) {
                                activated = false;
                                result = "\u7cfb\u7edf\u7e41\u5fd9\uff0c\u8bf7\u60a8\u7a0d\u540e\u518d\u8bd5\u3002\u72b6\u6001\u7801\uff1a"+parseCode(status);
                        } else {
                                activated = false;
                                result = "\u6fc0\u6d3b\u5931\u8d25,\u72b6\u6001\u7801\uff1a"+status+"\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5";
                        }
                } catch (Exception e) {
                        // Reached when the body lacks "status=" or a carriage return after it, or
                        // when an unlisted status is not a number.
                        activated = false;
                        result = "\u6fc0\u6d3b\u5931\u8d25\uff0c\u72b6\u6001\u7801\uff1a"+lastResponse+",\u8bf7\u8fd4\u56de\u91cd\u8bd5";
                }

                // Runs on the worker thread after result and activated are settled, so the
                // listener can read getResult at once.
                callback.update();
        }

        public synchronized void run() {
                sendOrder();
        }

}
