/*
 * Stand-in for the promotion server that com.fenvinix.lps.LPS_Info, LPS_Banner and Simon_Joystick
 * talk to (it cannot be had). It answers LPS_Info's endpoints with the JSON fields the code reads,
 * from one fixed set of promotion settings, keeps the page-view and close logs it is sent, and
 * serves plain one-colour PNGs for the banner and the joystick frames. The code's host name stays:
 * a hosts file (-Djdk.net.hosts.file=src/test/resources/hosts) points it at 127.0.0.1, where this
 * listens on port 80.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class PromotionServer {

	public static final String HOST = "http://apps.gameserver.example";
	/** Banners are kept in one folder for each width: 280, 350 and 620. */
	public static final String BANNER_IMAGES = HOST + "/lps/img/";
	public static final String BANNER_LINK = HOST + "/lps/page.jsp?ad_id=7";
	public static final String JOYSTICK_FRAMES = HOST + "/lps/joy/frame";
	public static final String JOYSTICK_LINK = HOST + "/lps/joystick.jsp";

	/** The page-view and close logs received, each as its form fields. */
	public final List<Map<String, String>> logs = new ArrayList<Map<String, String>>();

	private final HttpServer server;

	public PromotionServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/lps/", exchange -> {
			try {
				answer(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> form = form(exchange.getRequestBody());
		String json;
		if (name.endsWith(".png")) {
			// a banner is an orange bar as wide as its folder; joystick frame N is a box whose colour
			// changes with N
			if (path.startsWith("/lps/img/")) {
				int width = Integer.parseInt(path.split("/")[3]);
				send(exchange, "image/png", png(width, width * 2 / 7, new Color(0xF08020)));
			} else {
				int n = Integer.parseInt(name.replaceAll("\\D", ""));
				send(exchange, "image/png", png(64, 64, Color.getHSBColor(n / 6f, 0.8f, 0.9f)));
			}
			return;
		} else if (name.equals("getLPSInfo.jsp")) {
			json = "{\"open_sec\":\"0\",\"x_open_sec\":\"1\",\"x_status\":\"1\",\"open_times\":\"60\","
					+ "\"open_status\":\"1\"}";
		} else if (name.equals("getLPSBanner.jsp")) {
			int width = Integer.parseInt(form.get("width"));
			json = "{\"URL\":\"" + BANNER_IMAGES + (width >= 720 ? 620 : width >= 400 ? 350 : 280)
					+ "/\",\"List\":[{\"http_url\":\"" + BANNER_LINK
					+ "\",\"img_file\":\"banner1.png\",\"ad_id\":\"7\"}]}";
		} else if (name.equals("getLPSJoystick.jsp")) {
			json = "{\"size\":\"3\",\"img_url\":\"" + JOYSTICK_FRAMES + "\",\"http_url\":\"" + JOYSTICK_LINK
					+ "\",\"sec\":\"200\"}";
		} else if (name.equals("getLPSCountryID.jsp")) {
			json = "{\"country_id\":\"" + ("tw".equals(form.get("Country")) ? "1" : "2") + "\"}";
		} else if (name.equals("getLPSMobileID.jsp")) {
			json = "{\"mobile_id\":\"" + Math.abs(String.valueOf(form.get("ua")).hashCode() % 1000) + "\"}";
		} else if (name.equals("getLPSVersionCode.jsp")) {
			json = "{\"ad_id\":\"7\",\"joy_id\":\"1\",\"lps_info_id\":\"1\"}";
		} else if (name.equals("getLPSUnityVersion.jsp")) {
			json = "{\"version\":\"1\"}";
		} else if (name.equals("sendLPSPageViewLog.jsp")) {
			synchronized (logs) {
				logs.add(form);
			}
			json = "{}";
		} else {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] png(int width, int height, Color color) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
