// Stand-in for the three web services the app calls, which are gone: the network check at
// www.google.com, the geo.places query (query.yahooapis.com) and the forecast feed
// (weather.yahooapis.com). The app's URLs stay as they are: the JVM's proxy setting
// (http.proxyHost, http.proxyPort) sends them here. The places, each with its condition and
// temperature in °F now, are the rows of places.tsv beside this file.
// Run it alone from the project's root: java stubs/web/standin/WebStandIn.java [port]  (default 18089)

package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebStandIn {

	private static final Pattern TEXT = Pattern.compile("text=\"([^\"]*)\"");
	private static final Pattern WOEID = Pattern.compile("[?&]w=([^&]*)");
	private static final Pattern UNIT = Pattern.compile("[?&]u=([^&]*)");

	private final List<String[]> places = new ArrayList<String[]>();
	private final ServerSocket server;

	public WebStandIn(int port) throws IOException {
		for (String row : Files.readAllLines(Paths.get("stubs/web/standin/places.tsv"), StandardCharsets.UTF_8)) {
			if (!row.startsWith("#") && !row.trim().isEmpty()) {
				places.add(row.split("\t"));
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server.setReuseAddress(true);
	}

	public static void main(String[] args) throws IOException {
		new WebStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18089).serve();
	}

	/** Serves on a background thread; null when the port is taken, by a stand-in already running. */
	public static WebStandIn start(int port) {
		try {
			final WebStandIn standIn = new WebStandIn(port);
			Thread thread = new Thread(standIn::serve, "WebStandIn");
			thread.setDaemon(true);
			thread.start();
			return standIn;
		} catch (IOException e) {
			return null;
		}
	}

	public void stop() throws IOException {
		server.close();
	}

	void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				answer(socket);
			} catch (IOException e) {
				// a closed server ends the loop; a broken connection only ends its answer
			}
		}
	}

	// The request line is read as it comes, double quotes and all.
	private void answer(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String requestLine = in.readLine();
		if (requestLine == null) {
			return;
		}
		String host = "";
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
			if (header.toLowerCase().startsWith("host:")) {
				host = header.substring(5).trim();
			}
		}
		String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
		String url = decode(target.startsWith("/") ? "http://" + host + target : target);

		int status = 200;
		String body;
		if (url.startsWith("http://www.google.com")) {
			body = "<html><body>ok</body></html>";
		} else if (url.startsWith("http://query.yahooapis.com/v1/public/yql")) {
			body = places(url);
		} else if (url.startsWith("http://weather.yahooapis.com/forecastrss")) {
			body = forecast(url);
		} else {
			status = 404;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
				+ "Content-Type: text/xml; charset=UTF-8\r\n"
				+ "Content-Length: " + bytes.length + "\r\n"
				+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	// The first place whose name occurs in the text asked for.
	private String places(String url) {
		Matcher text = TEXT.matcher(url);
		StringBuilder results = new StringBuilder();
		if (text.find()) {
			for (String[] place : places) {
				if (text.group(1).toLowerCase().contains(place[1].toLowerCase())) {
					results.append("<place><locality1 woeid=\"").append(place[0]).append("\">")
							.append(place[1]).append("</locality1></place>");
					break;
				}
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><query><results>" + results
				+ "</results></query>";
	}

	// The condition now for the woeid, the temperature in the unit u asks for.
	private String forecast(String url) {
		String woeid = group(WOEID, url);
		String condition = "";
		for (String[] place : places) {
			if (place[0].equals(woeid)) {
				long temp = Long.parseLong(place[3]);
				if ("c".equals(group(UNIT, url))) {
					temp = Math.round((temp - 32) * 5 / 9.0);
				}
				condition = "<yweather:condition text=\"" + place[2] + "\" temp=\"" + temp + "\"/>";
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" "
				+ "xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel><item>"
				+ condition + "</item></channel></rss>";
	}

	private static String group(Pattern pattern, String url) {
		Matcher matcher = pattern.matcher(url);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static String decode(String target) {
		try {
			return URLDecoder.decode(target.replace("+", "%2B"), "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return target;
		}
	}
}
