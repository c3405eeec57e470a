/*
 * Stand-in for the game's chat server (the real server is not rebuilt here). It stores the lines it
 * is sent and answers each poll with the lines the poller has not had yet and may see: public
 * (channel 0) and war (channel 1) lines to everyone, a private line (channel 2) only to its sender
 * and its target. Each answer line is "channel,text,color,icon".
 *
 * Run: java stubs/ChatServer.java PORT
 * Request: /chat?name=N[&tab=T&to=U&private=0|1&color=C&icon=I&text=X] (text sends a line).
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {

	public static void main(String[] args) throws Exception {
		List<String[]> lines = new ArrayList<>();
		Map<String, Integer> had = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String name = query.getOrDefault("name", "");
			StringBuilder answer = new StringBuilder();
			synchronized (lines) {
				String text = query.get("text");
				if (text != null && !text.isEmpty()) {
					String channel = "1".equals(query.get("private")) ? "2" : query.getOrDefault("tab", "0");
					lines.add(new String[] { channel, name, query.getOrDefault("to", ""),
							name + ":" + text + "," + query.getOrDefault("color", "0") + "," + query.getOrDefault("icon", "0") });
				}
				for (int i = had.getOrDefault(name, 0); i < lines.size(); i++) {
					String[] line = lines.get(i);
					if (!line[0].equals("2") || line[1].equals(name) || line[2].equals(name)) {
						answer.append(line[0]).append(',').append(line[3]).append('\n');
					}
				}
				had.put(name, lines.size());
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("chat stand-in on port " + args[0]);
	}
}
