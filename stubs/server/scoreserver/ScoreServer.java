// Stand-in for the game's score server, on this machine's loopback: java stubs/server/scoreserver/ScoreServer.java [port]
// It keeps each player's login, shown name and total, ranks players by total (highest first) and answers in
// java.util.Properties text under the keys the game stores: /submit?login=&score=, /user?login=,
// /page?rank=, /around?login=, /rename?login=&name= (L_UserError 3: taken, 2: invalid).
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	public static final int PAGE = 11;

	static class Player {
		final String login;
		String name;
		int total;

		Player(String login) {
			this.login = login;
			this.name = login;
		}
	}

	private final Map<String, Player> players = new HashMap<>();
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		new ScoreServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
	}

	public ScoreServer start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized Player player(String login) {
		return players.computeIfAbsent(login, Player::new);
	}

	public synchronized void submit(String login, int total) {
		player(login).total = total;
	}

	/** Players by total, highest first; equal totals by login. */
	private synchronized List<Player> ranking() {
		List<Player> all = new ArrayList<>(players.values());
		all.sort((a, b) -> a.total != b.total ? Integer.compare(b.total, a.total) : a.login.compareTo(b.login));
		return all;
	}

	private int rank(String login) {
		return ranking().indexOf(player(login)) + 1;
	}

	private String page(int from) {
		List<Player> all = ranking();
		StringBuilder reply = new StringBuilder();
		int number = 0;
		for (int i = from - 1; i >= 0 && i < all.size() && number < PAGE; i++, number++)
			reply.append("L_User" + number + "=" + escape(all.get(i).name) + "\nL_Point" + number + "=" + all.get(i).total
					+ "\nL_Rank" + number + "=" + (i + 1) + "\n");
		return reply + "L_Number=" + number + "\nL_HasNext=" + (from - 1 + PAGE < all.size()) + "\nL_HasPrevious=" + (from > 1) + "\n";
	}

	public synchronized int rename(String login, String name) {
		if (!name.matches("[\\p{L}\\p{N}_ .-]{1,20}")) return 2;
		for (Player other : players.values())
			if (other.name.equals(name) && !other.login.equals(login)) return 3;
		player(login).name = name;
		return 0;
	}

	private static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) out.append(c < 128 && c != '\\' ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return out.toString();
	}

	private synchronized String answer(String path, Map<String, String> q) {
		String login = q.getOrDefault("login", "");
		switch (path) {
			case "/submit":
				submit(login, Integer.parseInt(q.get("score")));
				return "";
			case "/user":
				return "L_User=" + escape(player(login).name) + "\nL_Point=" + player(login).total + "\nL_Rank=" + rank(login) + "\n";
			case "/page":
				return page(Math.max(1, Integer.parseInt(q.get("rank"))));
			case "/around":
				return page(Math.max(1, rank(login) - PAGE / 2));
			case "/rename":
				int error = rename(login, q.getOrDefault("name", ""));
				return "L_UserError=" + error + "\nL_User=" + escape(player(login).name) + "\n";
			default:
				return null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String reply;
		try {
			reply = answer(exchange.getRequestURI().getPath(), query);
		} catch (RuntimeException e) {
			reply = null;
		}
		byte[] body = (reply == null ? "bad request\n" : reply).getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
