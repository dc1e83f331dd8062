/*
 * Stand-in for the portal server (the property "portalserver" in properties/wfe.properties): answers
 * the two REST calls of util/RestUtil.java, GET <portalserver>/apps/rest/user/billing
 * (serverservice/PortalServerService.java) and POST <portalserver>/apps/rest/pdf/printv1
 * (task/PrintFormularTask.java), on localhost only.
 *
 * Billing answers unpaid (HTTP 402, {"status":2}) until a test's own call of setPaid switches it
 * to paid; no setting, argument or environment variable does that. Printing is refused while
 * unpaid and renders a PDF (ProtocolPdfRenderer) once paid.
 */
package de.cynomex.wfe.portal.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.cynomex.wfe.desktop.databeans.BillingCheckResult;
import de.cynomex.wfe.desktop.util.RestUtil;
import de.cynomex.wfe.portal.api.PrintDataDto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

public class PortalStandIn {

	private final HttpServer server;
	private final String credentials;
	private volatile BillingCheckResult paidResult;

	private PortalStandIn(String user, String password, int port) throws IOException {
		credentials = user + ":" + password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/apps/rest/user/billing", this::billing);
		server.createContext("/apps/rest/pdf/printv1", this::print);
		server.start();
	}

	/**
	 * Starts the stand-in on localhost; port 0 takes a free port (see getPort)
	 */
	public static PortalStandIn start(String user, String password, int port) throws IOException {
		return new PortalStandIn(user, password, port);
	}

	/**
	 * Arguments: user password. The port is the one of "portalserver" in
	 * ./properties/wfe.properties.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("Aufruf: PortalStandIn <Benutzer> <Passwort>");
			System.exit(2);
		}
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("properties/wfe.properties")) {
			properties.load(in);
		}
		int port = URI.create(properties.getProperty("portalserver")).getPort();
		start(args[0], args[1], port);
		System.out.println("Portal-Stand-in auf http://localhost:" + port + " (Abrechnung: nicht bezahlt)");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * Switches billing to paid with this answer (status, protocolsNotPermitted, ...); null is
	 * unpaid again. For tests only.
	 */
	public void setPaid(BillingCheckResult result) {
		paidResult = result;
	}

	public void stop() {
		server.stop(0);
	}

	private boolean authorized(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		try {
			byte[] decoded = Base64.getDecoder().decode(header.substring(6).trim());
			return credentials.equals(new String(decoded, StandardCharsets.ISO_8859_1));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private void billing(HttpExchange exchange) throws IOException {
		BillingCheckResult paid = paidResult;
		if (!"GET".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", new byte[0]);
		} else if (!authorized(exchange)) {
			send(exchange, 401, "text/plain", new byte[0]);
		} else if (paid == null) {
			send(exchange, 402, "application/json", "{\"status\":2}".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "application/json", RestUtil.GSON.toJson(paid).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void print(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", new byte[0]);
			return;
		}
		if (!authorized(exchange)) {
			send(exchange, 401, "text/plain", new byte[0]);
			return;
		}
		if (paidResult == null) {
			send(exchange, 402, "application/json", "{\"status\":2}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] pdf;
		try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
			PrintDataDto printData = RestUtil.GSON.fromJson(reader, PrintDataDto.class);
			pdf = ProtocolPdfRenderer.render(printData);
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "application/pdf", pdf);
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
