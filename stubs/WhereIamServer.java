/*
 * Stand-in for the app's web server, which can't be had: its endpoints existidcode.php,
 * registeravatar.php and sendposition.php, on the JDK alone. It holds in memory what it is sent
 * and prints each stored change as one line.
 *
 * Start: java stubs/WhereIamServer.java <port> <idCode>...   (the id codes that exist)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WhereIamServer {

	/** idCode: id, name, figureType, lat, lon */
	static final Map<String, String[]> users= new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {

		for (int i= 1; i < args.length; i++) users.put(args[i], new String[] {String.valueOf(i), "", "0", "", ""});

		HttpServer server= HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", WhereIamServer::answer);
		server.start();
		System.out.println("WhereIamServer auf Port " + args[0] + ", Id-Codes " + users.keySet());
	}

	static void answer(HttpExchange exchange) throws IOException {

		Map<String, String> form= new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] pair= field.split("=", 2);
			if (pair.length == 2) form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		String idCode= form.getOrDefault("idCode", "");
		String[] user= users.get(idCode);
		String path= exchange.getRequestURI().getPath();
		int status= 404;
		String body= "";

		if (path.equals("/WhereIamPHP/existidcode.php")) {
			if (user != null) {
				status= 202;
				body= "[\"" + user[0] + "\",\"" + user[1] + "\",\"" + user[2] + "\"]";
			}
		}
		else if (path.equals("/WhereIamPHP/registeravatar.php")) {
			status= 403;
			if ((user != null) && form.containsKey("name") && form.containsKey("figureType")) {
				status= 202;
				user[1]= form.get("name");
				user[2]= form.get("figureType");
				System.out.println("Avatar " + idCode + ": " + user[1] + ", " + user[2]);
			}
		}
		else if (path.equals("/WhereIamPHP/sendposition.php")) {
			status= 403;
			if ((user != null) && form.containsKey("lat") && form.containsKey("lon")) {
				status= 202;
				user[3]= form.get("lat");
				user[4]= form.get("lon");
				System.out.println("Position " + idCode + ": " + user[3] + ", " + user[4]);
			}
		}

		byte[] bytes= body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out= exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
