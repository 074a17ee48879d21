package weatherstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the weather service (JDK only): serves the weather of the cities in cities.txt on
 * 127.0.0.1. GET /weather?id=ID gives that city, GET /weather?lat=..&lon=.. the nearest one, as one
 * "column=value" line per column of the widget's weather table; an unknown id is 404.
 * Run alone: java stubs/weatherstub/WeatherServer.java [port], from the project folder.
 */
public class WeatherServer {
	public static final int PORT = 8642;
	private final List<String[]> cities = new ArrayList<>();
	private HttpServer server;

	public WeatherServer(Path dataFile) throws IOException {
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				cities.add(line.split("\\|"));
			}
		}
	}

	public static void main(String[] args) throws IOException {
		new WeatherServer(Paths.get("stubs/weatherstub/cities.txt")).start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Weather service stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/");
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/weather", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final Map<String, String> query = new HashMap<>();
		final String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			final String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String[] city = null;
		try {
			if (query.containsKey("id")) {
				city = cities.stream().filter(c -> c[0].equals(query.get("id"))).findFirst().orElse(null);
			} else {
				city = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
			}
		} catch (RuntimeException e) {
			city = null;
		}
		final byte[] body = (city == null ? "not found\n" : format(city, exchange)).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(city == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String[] nearest(double lat, double lon) {
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String[] c : cities) {
			final double p1 = Math.toRadians(lat), p2 = Math.toRadians(Double.parseDouble(c[3]));
			final double dl = Math.toRadians(Double.parseDouble(c[4]) - lon);
			final double distance = Math.acos(Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl)));
			if (distance < bestDistance) {
				bestDistance = distance;
				best = c;
			}
		}
		return best;
	}

	private static String format(String[] c, HttpExchange exchange) {
		final String[] columns = { "cityid", "cityname", "country", "", "", "currentgmtoffset", "obsdaylight", "todaytemp",
				"firsthightemp", "firstlowtemp", "todayweathericonpath" };
		final StringBuilder out = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			if (!columns[i].isEmpty()) {
				out.append(columns[i]).append('=').append(c[i]).append('\n');
			}
		}
		final InetSocketAddress local = exchange.getLocalAddress();
		return out.append("todayweatherurl=http://127.0.0.1:").append(local.getPort()).append("/city/").append(c[0]).append('\n').toString();
	}
}
