// Stand-in for the site's image.php, which can't be had here: a small working replacement that takes
// ImageUpload's form post (image: Base64 of a JPEG, parms), stores the picture in a folder under a
// name made from parms and answers "ok", or "error" (still HTTP 200) for no JPEG or no usable parms.
package site;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class ImagePhp {
	private ImagePhp() {
	}

	/** listens at the address of imageUrl, e.g. url_appTools + "image.php" */
	public static HttpServer start(String imageUrl, File folder) throws IOException {
		URI uri = URI.create(imageUrl);
		HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
				String[] pair = field.split("=", 2);
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			byte[] image;
			try {
				image = Base64.getMimeDecoder().decode(form.getOrDefault("image", ""));
			} catch (IllegalArgumentException e) {
				image = new byte[0];
			}
			String name = form.getOrDefault("parms", "").replaceAll("[^A-Za-z0-9_-]", "");
			String reply = "error";
			if (!name.isEmpty() && image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8) {
				Files.write(new File(folder, name + ".jpg").toPath(), image);
				reply = "ok";
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
