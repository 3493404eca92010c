/*
 * Checks that OrderClient sends its order to the URL in the system property order.url and sets the
 * static activated flag from the reply: a local HTTP server answering status=1300 activates, and
 * an unreachable port clears the flag. In both tests the Updatable passed to the client is updated
 * exactly once.
 */
package com.dralatec.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import billing.ActivationServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** An order goes to the server that the setting order.url names, and its answer decides activation. */
public class OrderClientTest {

   static class Answers implements Updatable {
      int count;
      public void update() {
         count++;
      }
   }

   private final Answers answers = new Answers();

   @After
   public void clearSetting() {
      // The property and activated are static, so both are reset after each test to keep one
      // test's setting from reaching the next.
      System.clearProperty("order.url");
      OrderClient.activated = false;
   }

   private OrderClient order(String url) {
      System.setProperty("order.url", url);
      OrderClient client = new OrderClient(answers);
      client.clearParams();
      client.addParam("sender", "202");
      client.addParam("cpId", "YOUR_CP_ID");
      return client;
   }

   /** Only this test answers paid (1300), from a server of its own; the stand-in never does. */
   @Test
   public void aPaidAnswerActivates() throws Exception {
      // Port 0 lets the system pick a free port, which is read back when the URL is built.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", new HttpHandler() {
         public void handle(HttpExchange exchange) throws java.io.IOException {
            byte[] reply = "hRet=0\r\nstatus=1300\r\n".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
         }
      });
      server.start();
      try {
         order("http://127.0.0.1:" + server.getAddress().getPort() + "/").run();
         assertTrue(OrderClient.activated);
         assertEquals(1, answers.count);
      } finally {
         // Stopping in finally frees the port even when an assertion fails.
         server.stop(0);
      }
   }

   @Test
   public void noServerLeavesTheGameUnactivated() {
      // Starting from true shows that run itself clears the flag when the order fails.
      OrderClient.activated = true;
      OrderClient client = order("http://127.0.0.1:1" + ActivationServer.PATH);
      client.run();
      assertFalse(OrderClient.activated);
      // The result holds "2," somewhere after its first character.
      assertTrue(client.getResult().indexOf("2,") > 0);
      assertEquals(1, answers.count);
   }
}
