/* Stand-in for the game's pay server: an HTTP server on 127.0.0.1 (a free port) that answers the
   form posts of BDGamePlatform. model=1 makes an order, unpaid (status 3), and answers its payId,
   or an answer without one when itemid is empty; model=2 answers the status of each id of payIds
   that it knows. Runs and tests point Constants.mRequestURL at url(). */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PayServer {

	public static final int PAID = 1;
	public static final int FAILED = 2;
	public static final int UNPAID = 3;
	public static final int NOTIFIED = 4;

	private final HttpServer mServer;
	private final Map<String, Integer> mStatus = new ConcurrentHashMap<String, Integer>();
	/** Every form posted, in order. */
	public final List<Map<String, String>> mPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public PayServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::answer);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/pay/baiduyun";
	}

	/** Sets an order's status, as a payment or a notice would. */
	public void mark(String payId, int status) {
		mStatus.put(payId, status);
	}

	public void stop() {
		mServer.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		mPosts.add(form);

		String reply;
		if ("1".equals(form.get("model"))) {
			if (form.getOrDefault("itemid", "").isEmpty()) {
				reply = "{\"error\":\"no itemid\"}";
			} else {
				String payId = "P" + (mStatus.size() + 1);
				mStatus.put(payId, UNPAID);
				reply = "{\"payId\":\"" + payId + "\"}";
			}
		} else {
			StringBuilder items = new StringBuilder();
			for (String payId : form.getOrDefault("payIds", "").split(",")) {
				Integer status = mStatus.get(payId);
				if (null != status) {
					items.append(items.length() > 0 ? "," : "").append("{\"payId\":\"").append(payId).append("\",\"status\":").append(status).append('}');
				}
			}
			reply = "[" + items + "]";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
