/*
 * Stand-in for the activation (billing) server that com.dralatec.pub.OrderClient posts its
 * order to. It is not the real service: it listens on this machine and answers every order
 * unpaid, with status 115 ("not ordered yet"), in the reply form that OrderClient reads
 * ("hRet=...", then "status=...\r").
 *
 * java billing.ActivationServer [launcher class] [launcher arguments...]
 * starts it on a free port of this machine, points the setting order.url at it unless that is given, and then hands the remaining arguments to the
 * launcher's main, so that the game and its stand-in run in one process.
 */
package billing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ActivationServer implements HttpHandler {

	public static final String PATH = "/bizcontrol/OrderSingleGame";

	/** Starts the stand-in on the port (0 picks a free one) and returns the port it listens on. */
	public static int start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, new ActivationServer());
		server.start();
		return server.getAddress().getPort();
	}

	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream order = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		for (int n; (n = in.read(buffer)) > 0;) {
			order.write(buffer, 0, n);
		}
		System.out.println("Activation stand-in: order " + order + " answered unpaid");
		byte[] reply = "hRet=0\r\nstatus=115\r\n".getBytes("UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		int port = start(0);
		if (System.getProperty("order.url") == null) {
			System.setProperty("order.url", "http://127.0.0.1:" + port + PATH);
		}
		System.out.println("Activation stand-in listening at " + System.getProperty("order.url"));
		if (args.length > 0) {
			String[] rest = new String[args.length - 1];
			System.arraycopy(args, 1, rest, 0, rest.length);
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) rest);
		}
	}
}
