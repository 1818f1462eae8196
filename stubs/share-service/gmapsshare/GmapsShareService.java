/*
 * A small working replacement for the share web service that the app asks for the coordinates of
 * text shared from a maps app (that service can't be had here). Written for this project.
 * GET /gmapslatlongservice/index.php?text=... finds the coordinates that the shared maps address
 * carries (q=LAT,LNG, ll=LAT,LNG or @LAT,LNG) and answers latlng:{lat:LAT,lng:LNG}; text with no
 * coordinates gets "error:no coordinates found".
 * Run: java stubs/share-service/gmapsshare/GmapsShareService.java PORT
 */
package gmapsshare;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GmapsShareService {

	private static final Pattern COORDINATES = Pattern.compile(
			"(?:[?&]q=|[?&]ll=|@)(-?\\d{1,3}(?:\\.\\d+)?),(-?\\d{1,3}(?:\\.\\d+)?)");

	/** The answer for the shared text. */
	public static String answer(String text) {
		Matcher m = COORDINATES.matcher(text);
		if (!m.find()) {
			return "error:no coordinates found";
		}
		return "latlng:{lat:" + Double.parseDouble(m.group(1)) + ",lng:" + Double.parseDouble(m.group(2)) + "}";
	}

	/** Starts the service on the loopback address; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/gmapslatlongservice/index.php", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			int at = query == null ? -1 : query.indexOf("text=");
			String text = at < 0 ? "" : URLDecoder.decode(query.substring(at + 5), StandardCharsets.UTF_8);
			byte[] body = answer(text).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("Share service on http://127.0.0.1:" + server.getAddress().getPort()
				+ "/gmapslatlongservice/index.php");
	}
}
