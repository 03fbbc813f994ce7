// Stand-in for the serial-number API (api.example) and the OpenWeatherMap-style weather service
// (api.openweathermap.org), which can't be had: one small HTTP server answering both from a data file.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Answers GET /api (serial number -> bed designation) and /data/2.5/weather, /data/2.5/forecast/daily,
 * /data/2.5/find from the serials and cities of a JSON data file (temperatures in Celsius there).
 */
public class StubServer {

	private static final String SERIAL_METHOD = "ergomotion/get_serial_number";
	private static final long DAY_SECONDS = 86400;

	private final JsonObject serials;
	private final JsonArray cities;

	private StubServer(File dataFile) throws IOException {
		Reader reader = new InputStreamReader(new FileInputStream(dataFile), "UTF-8");
		try {
			JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
			serials = data.getAsJsonObject("serials");
			cities = data.getAsJsonArray("cities");
		} finally {
			reader.close();
		}
	}

	/** Binds 0.0.0.0:port and starts; callers stop it with server.stop(0). */
	public static HttpServer start(int port, File dataFile) throws IOException {
		final StubServer stub = new StubServer(dataFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				stub.handle(exchange);
			}
		});
		server.start();
		return server;
	}

	/** Arguments: [port (default 80)] [data file (default stubs/data.json)]. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/data.json");
		start(port, dataFile);
		System.out.println("StubServer listening on " + port);
	}

	/**
	 * No appid parameter is checked, whereas OpenWeatherMap answers a request without a valid API
	 * key with a 401.
	 */
	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q;
		try {
			q = parseQuery(exchange.getRequestURI().getRawQuery());
		} catch (IllegalArgumentException e) {
			badRequest(exchange, "bad query: " + e.getMessage());
			return;
		}
		JsonObject city;
		if (path.equals("/api"))
			serial(exchange, q.get("request"));
		else if (path.equals("/data/2.5/find"))
			send(exchange, 200, find(q.get("q"), "accurate".equals(q.get("type")), q.get("units")));
		else if (!path.equals("/data/2.5/weather") && !path.equals("/data/2.5/forecast/daily"))
			notFound(exchange, "not found");
		else if ((city = findCity(q)) == null)
			notFound(exchange, "city not found");
		else if (path.equals("/data/2.5/weather"))
			send(exchange, 200, current(city, q.get("units")));
		else
			send(exchange, 200, daily(city, q.get("units"), q.get("cnt")));
	}

	/** request: {"method":"ergomotion/get_serial_number","params":[serial]}. */
	private void serial(HttpExchange exchange, String requestJson) throws IOException {
		if (requestJson == null) {
			badRequest(exchange, "missing request");
			return;
		}
		String serial;
		try {
			JsonObject request = JsonParser.parseString(requestJson).getAsJsonObject();
			String method = request.get("method").getAsString();
			if (!SERIAL_METHOD.equals(method)) {
				badRequest(exchange, "unknown method: " + method);
				return;
			}
			serial = String.valueOf(request.getAsJsonArray("params").get(0).getAsInt());
		} catch (RuntimeException e) {
			// malformed request, or missing method or params
			badRequest(exchange, "bad request: " + e);
			return;
		}
		JsonArray response = new JsonArray();
		if (serials.has(serial)) {
			JsonObject item = new JsonObject();
			item.addProperty("designation", serials.get(serial).getAsString());
			response.add(item);
		}
		JsonObject reply = new JsonObject();
		reply.add("response", response);
		send(exchange, 200, reply);
	}

	/** The city named by id, else the one nearest to lat/lon; null if none or the values are missing or bad. */
	private JsonObject findCity(Map<String, String> q) {
		try {
			if (q.containsKey("id")) {
				long id = Long.parseLong(q.get("id"));
				for (JsonElement e : cities)
					if (e.getAsJsonObject().get("id").getAsLong() == id)
						return e.getAsJsonObject();
				return null;
			}
			if (!q.containsKey("lat") || !q.containsKey("lon"))
				return null;
			double lat = Double.parseDouble(q.get("lat"));
			double lon = Double.parseDouble(q.get("lon"));
			JsonObject nearest = null;
			double best = Double.MAX_VALUE;
			for (JsonElement e : cities) {
				JsonObject city = e.getAsJsonObject();
				double d = distance(lat, lon, city.get("lat").getAsDouble(), city.get("lon").getAsDouble());
				if (d < best) {
					best = d;
					nearest = city;
				}
			}
			return nearest;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle central angle (haversine); proportional to the distance. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** id, name, coord, weather and main.temp (first day), as current weather and find list a city. */
	private static JsonObject summary(JsonObject city, String units, long now) {
		JsonObject day = city.getAsJsonArray("days").get(0).getAsJsonObject();
		JsonObject main = new JsonObject();
		main.addProperty("temp", convert(day.get("temp").getAsDouble(), units));
		JsonObject coord = new JsonObject();
		coord.add("lat", city.get("lat"));
		coord.add("lon", city.get("lon"));
		JsonObject item = new JsonObject();
		item.addProperty("id", city.get("id").getAsLong());
		item.addProperty("name", city.get("name").getAsString());
		item.add("coord", coord);
		item.add("weather", weather(day, dayOrNight(now, city.get("lon").getAsDouble())));
		item.add("main", main);
		return item;
	}

	/**
	 * The reply holds only cod, id, name, coord, weather, main.temp and dt; OpenWeatherMap's
	 * current weather also gives fields such as wind, clouds and sys, and main.humidity and
	 * main.pressure.
	 */
	private static JsonObject current(JsonObject city, String units) {
		long now = System.currentTimeMillis() / 1000;
		JsonObject reply = new JsonObject();
		reply.addProperty("cod", 200);
		for (Map.Entry<String, JsonElement> e : summary(city, units, now).entrySet())
			reply.add(e.getKey(), e.getValue());
		reply.addProperty("dt", now);
		return reply;
	}

	private static JsonObject daily(JsonObject city, String units, String cntParam) {
		JsonArray days = city.getAsJsonArray("days");
		int cnt;
		try {
			cnt = cntParam == null ? 5 : Integer.parseInt(cntParam);
		} catch (NumberFormatException e) {
			cnt = 5;
		}
		cnt = Math.max(1, Math.min(cnt, days.size()));
		long now = System.currentTimeMillis() / 1000;
		long noon = now - now % DAY_SECONDS + DAY_SECONDS / 2;
		JsonArray list = new JsonArray();
		for (int i = 0; i < cnt; i++) {
			JsonObject day = days.get(i).getAsJsonObject();
			// Only day, min and max are given; OpenWeatherMap's daily forecast also has night, eve
			// and morn temperatures and each day's pressure and humidity.
			JsonObject temp = new JsonObject();
			temp.addProperty("day", convert(day.get("temp").getAsDouble(), units));
			temp.addProperty("min", convert(day.get("min").getAsDouble(), units));
			temp.addProperty("max", convert(day.get("max").getAsDouble(), units));
			JsonObject item = new JsonObject();
			item.addProperty("dt", noon + i * DAY_SECONDS);
			item.add("temp", temp);
			item.add("weather", weather(day, "d"));
			list.add(item);
		}
		JsonObject cityInfo = new JsonObject();
		cityInfo.addProperty("id", city.get("id").getAsLong());
		cityInfo.addProperty("name", city.get("name").getAsString());
		JsonObject reply = new JsonObject();
		reply.addProperty("cod", "200");
		reply.add("city", cityInfo);
		reply.addProperty("cnt", cnt);
		reply.add("list", list);
		return reply;
	}

	/** Cities whose name contains the query (like) or equals it (accurate), ignoring case. */
	private JsonObject find(String query, boolean accurate, String units) {
		JsonArray list = new JsonArray();
		long now = System.currentTimeMillis() / 1000;
		String wanted = query == null ? null : query.toLowerCase(Locale.ROOT);
		for (JsonElement e : cities) {
			JsonObject city = e.getAsJsonObject();
			String name = city.get("name").getAsString().toLowerCase(Locale.ROOT);
			if (wanted != null && (accurate ? name.equals(wanted) : name.contains(wanted)))
				list.add(summary(city, units, now));
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("cod", "200");
		reply.addProperty("count", list.size());
		reply.add("list", list);
		return reply;
	}

	private static JsonArray weather(JsonObject day, String dayOrNight) {
		JsonObject w = new JsonObject();
		w.addProperty("id", day.get("id").getAsInt());
		w.addProperty("main", day.get("main").getAsString());
		// The description is just main in lower case, whereas OpenWeatherMap sends its own
		// wording, such as clear sky for Clear.
		w.addProperty("description", day.get("main").getAsString().toLowerCase(Locale.ROOT));
		w.addProperty("icon", day.get("icon").getAsString() + dayOrNight);
		JsonArray array = new JsonArray();
		array.add(w);
		return array;
	}

	/** "d" when the local solar hour (UTC hour + lon/15) is in [6, 18), else "n". */
	private static String dayOrNight(long epochSeconds, double lon) {
		double hour = (epochSeconds % DAY_SECONDS) / 3600.0 + lon / 15;
		hour = ((hour % 24) + 24) % 24;
		return hour >= 6 && hour < 18 ? "d" : "n";
	}

	/** Celsius to metric (C), imperial (F) or, for anything else, Kelvin; two decimals. */
	private static double convert(double celsius, String units) {
		double value = "metric".equals(units) ? celsius
				: "imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15;
		return Math.round(value * 100) / 100.0;
	}

	/** Query parameters, URL-decoded; a bad escape throws IllegalArgumentException. */
	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (rawQuery == null)
			return q;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return q;
	}

	private static void badRequest(HttpExchange exchange, String message) throws IOException {
		JsonObject reply = new JsonObject();
		reply.addProperty("error", message);
		send(exchange, 400, reply);
	}

	private static void notFound(HttpExchange exchange, String message) throws IOException {
		JsonObject reply = new JsonObject();
		reply.addProperty("cod", "404");
		reply.addProperty("message", message);
		send(exchange, 404, reply);
	}

	private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
		byte[] bytes = new Gson().toJson(body).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}
}
