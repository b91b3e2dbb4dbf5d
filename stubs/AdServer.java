/*
 * A plain stand-in for the SDK's servers, for tests only: the ads' icons on port 80, and the ad server
 * (https://adserver.example/anti.php) and the click servers (https://notify-cdn.example/anticn.php,
 * https://banner-cdn.example/anticb.php) on port 443. stubs/hosts points those names at 127.0.0.1.
 * Run with: java stubs/AdServer.java <ads.tsv> <keystore.p12> <password>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

	// The SDK's key string; AES-128 takes its first 16 bytes, zero-padded
	static final String KEY = "PLACEHOLDER_ENCRYPTION_KEY";
	static final long DELAY_TIME = 60 * 60 * 1000;

	static List<String[]> ads;
	static final Map<String, Integer> served = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		ads = Files.readAllLines(Path.of(args[0])).stream()
				.filter(line -> !line.startsWith("#") && !line.isBlank())
				.map(line -> line.split("\t")).collect(Collectors.toList());

		HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
		http.createContext("/icon/", AdServer::icon);
		http.start();

		char[] password = args[2].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/anti.php", AdServer::ad);
		https.createContext("/anticn.php", AdServer::click);
		https.createContext("/anticb.php", AdServer::click);
		https.start();
		System.out.println("AdServer: listening on 80 and 443");
	}

	/** Answers each device with the next ad it has not been served yet. */
	static void ad(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		String imei = form.get("imei");
		String answer;
		if (imei == null || imei.isEmpty() || imei.equals("invalid")) {
			answer = answer(false, "no valid device id");
		} else {
			int next = served.merge(imei, 1, Integer::sum) - 1;
			answer = answer(true, next < ads.size() ? adJson(ads.get(next)) : "");
		}
		System.out.println("AdServer: " + form + " -> " + answer);
		reply(exchange, "text/plain", encrypt(answer).getBytes(StandardCharsets.US_ASCII));
	}

	/** /icon/RRGGBB.png: a small PNG of that one colour. */
	static void icon(HttpExchange exchange) throws IOException {
		String name = Path.of(exchange.getRequestURI().getPath()).getFileName().toString();
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(Integer.parseInt(name.replace(".png", ""), 16)));
		graphics.fillRect(0, 0, 48, 48);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		reply(exchange, "image/png", png.toByteArray());
	}

	static void click(HttpExchange exchange) throws IOException {
		System.out.println("AdServer: click " + exchange.getRequestURI() + " " + form(exchange));
		reply(exchange, "text/plain", "OK".getBytes(StandardCharsets.US_ASCII));
	}

	static String answer(boolean success, String result) {
		return "{\"success\":" + success + ",\"delayTime\":\"" + DELAY_TIME + "\",\"result\":" + quote(result) + "}";
	}

	static String adJson(String[] ad) {
		return "{\"title\":" + quote(ad[0]) + ",\"description\":" + quote(ad[1])
				+ ",\"iconlink\":" + quote("http://adserver.example/icon/" + ad[2] + ".png")
				+ ",\"marketlink\":" + quote("market://details?id=" + ad[3]) + "}";
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String encrypt(String clear) {
		try {
			byte[] key = Arrays.copyOf(KEY.getBytes(StandardCharsets.US_ASCII), 16);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2)
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
