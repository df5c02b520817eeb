/*
 * Stand-in for the app's remote API and its OAuth token server, which can't be had here. It runs
 * on the JDK's own HTTP server, keeps its tokens and marks in memory, and answers what the app
 * sends (README.md, "Stand-ins"):
 *   POST /oauth/token        password and refresh_token grants -> access_token, refresh_token
 *   HEAD /api/status         X-UC3M-ClientTimestamp echoed, X-UC3M-ServerTimestamp and, for a
 *                            client inside redPermitida, X-UC3M-INTERNAL-NET
 *   GET  /api/fichar         the token's user's aggregated info
 *   POST /api/fichar/CODIGO  records a mark of that type for the token's user, now
 *   GET  /version            the latest version text
 * Settings: stub.properties; users and marcaje types: usuarios.csv and tipos.csv beside it.
 * Run alone: java stubs/server/stub/StubServer.java [stubs/server/stub.properties]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class StubServer {

	private record Sesion(String login, long caduca) {}

	private record Marca(long timestamp, String[] tipo) {}

	private final Properties settings;
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final SecureRandom random = new SecureRandom();
	/** login -> login;password;idu;nombre;apellido1;apellido2 */
	private final Map<String, String[]> usuarios = new HashMap<>();
	/** codigo;nombre;principal;orden, in orden */
	private final List<String[]> tipos;
	private final Map<String, Sesion> accessTokens = new ConcurrentHashMap<>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private final Map<String, List<Marca>> marcas = new HashMap<>();

	private StubServer(Properties settings, Path datos) throws IOException {
		this.settings = settings;
		for (String[] usuario : leer(datos.resolve("usuarios.csv"))) {
			usuarios.put(usuario[0], usuario);
		}
		tipos = leer(datos.resolve("tipos.csv"));
		tipos.sort(Comparator.comparingInt(tipo -> Integer.parseInt(tipo[3])));
		http = HttpServer.create(new InetSocketAddress(Integer.parseInt(settings.getProperty("port"))), 0);
		http.setExecutor(executor);
		http.createContext("/oauth/token", this::token);
		http.createContext("/api/status", this::status);
		http.createContext("/api/fichar", this::fichar);
		http.createContext("/version", ex -> responder(ex, 200, settings.getProperty("ultimaVersion")));
	}

	public static StubServer start(Properties settings, Path datos) throws IOException {
		StubServer server = new StubServer(settings, datos);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		Path fichero = Paths.get(args.length > 0 ? args[0] : "stubs/server/stub.properties").toAbsolutePath();
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(fichero)) {
			settings.load(reader);
		}
		start(settings, fichero.getParent());
		System.out.println("Stand-in API and token server on port " + settings.getProperty("port"));
	}

	private static List<String[]> leer(Path fichero) throws IOException {
		return Files.readAllLines(fichero).stream()
				.filter(linea -> !linea.isBlank() && !linea.startsWith("#"))
				.map(linea -> linea.split(";"))
				.collect(Collectors.toList());
	}

	// == Token =====================================================================
	private void token(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String par : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] campo = par.split("=", 2);
			if (campo.length == 2) {
				form.put(URLDecoder.decode(campo[0], StandardCharsets.UTF_8), URLDecoder.decode(campo[1], StandardCharsets.UTF_8));
			}
		}
		if (!"POST".equals(ex.getRequestMethod()) || !settings.getProperty("clientId").equals(form.get("client_id"))) {
			responder(ex, 401, "{\"error\":\"invalid_client\"}");
			return;
		}
		String login = null;
		if ("password".equals(form.get("grant_type"))) {
			String[] usuario = usuarios.get(form.get("username"));
			if (usuario != null && usuario[1].equals(form.get("password"))) {
				login = usuario[0];
			}
		} else if ("refresh_token".equals(form.get("grant_type")) && form.get("refresh_token") != null) {
			login = refreshTokens.remove(form.get("refresh_token"));
		}
		if (login == null) {
			responder(ex, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		long duracion = Long.parseLong(settings.getProperty("duracionToken"));
		String access = new BigInteger(130, random).toString(32);
		String refresh = new BigInteger(130, random).toString(32);
		accessTokens.put(access, new Sesion(login, System.currentTimeMillis() + duracion * 1000));
		refreshTokens.put(refresh, login);
		responder(ex, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\",\"expires_in\":" + duracion
				+ ",\"refresh_token\":\"" + refresh + "\"}");
	}

	// == Status ====================================================================
	private void status(HttpExchange ex) throws IOException {
		String clientTimestamp = ex.getRequestHeaders().getFirst("X-UC3M-ClientTimestamp");
		if (clientTimestamp != null) {
			ex.getResponseHeaders().set("X-UC3M-ClientTimestamp", clientTimestamp);
		}
		ex.getResponseHeaders().set("X-UC3M-ServerTimestamp", String.valueOf(System.currentTimeMillis()));
		InetAddress cliente = ex.getRemoteAddress().getAddress();
		if (enRedPermitida(cliente)) {
			ex.getResponseHeaders().set("X-UC3M-INTERNAL-NET", cliente.getHostAddress());
		}
		ex.sendResponseHeaders(200, -1);
		ex.close();
	}

	private boolean enRedPermitida(InetAddress cliente) throws IOException {
		byte[] ip = cliente.getAddress();
		for (String cidr : settings.getProperty("redPermitida").split(",")) {
			String[] partes = cidr.trim().split("/");
			byte[] red = InetAddress.getByName(partes[0]).getAddress();
			int bits = Integer.parseInt(partes[1]);
			boolean dentro = red.length == ip.length;
			for (int i = 0; dentro && i < bits; i++) {
				int mascara = 0x80 >> (i % 8);
				dentro = (red[i / 8] & mascara) == (ip[i / 8] & mascara);
			}
			if (dentro) {
				return true;
			}
		}
		return false;
	}

	// == Data and clock-in =========================================================
	private void fichar(HttpExchange ex) throws IOException {
		String autorizacion = ex.getRequestHeaders().getFirst("Authorization");
		Sesion sesion = autorizacion == null ? null : accessTokens.get(autorizacion.replaceFirst("^Bearer ", ""));
		if (sesion == null || sesion.caduca() < System.currentTimeMillis()) {
			responder(ex, 401, "{\"error\":\"invalid_token\"}");
			return;
		}
		String path = ex.getRequestURI().getPath();
		if ("GET".equals(ex.getRequestMethod()) && path.equals("/api/fichar")) {
			responder(ex, 200, informacion(sesion.login()));
			return;
		}
		String codigo = path.substring(path.lastIndexOf('/') + 1);
		String[] tipo = tipos.stream().filter(t -> t[0].equals(codigo)).findFirst().orElse(null);
		if (!"POST".equals(ex.getRequestMethod()) || tipo == null) {
			responder(ex, 404, "{\"error\":\"tipo de marcaje desconocido\"}");
			return;
		}
		Marca marca = new Marca(System.currentTimeMillis(), tipo);
		synchronized (marcas) {
			marcas.computeIfAbsent(sesion.login(), login -> new ArrayList<>()).add(marca);
		}
		responder(ex, 200, json(marca));
	}

	private String informacion(String login) {
		List<Marca> propias;
		synchronized (marcas) {
			propias = new ArrayList<>(marcas.getOrDefault(login, new ArrayList<>()));
		}
		LocalDate hoy = LocalDate.now();
		String[] u = usuarios.get(login);
		return "{\"general\":{\"horaServidor\":{\"timestamp\":" + System.currentTimeMillis() + "},"
				+ "\"tiposMarcaje\":[" + tipos.stream().map(StubServer::json).collect(Collectors.joining(",")) + "]},"
				+ "\"personal\":{\"usuario\":{\"idu\":" + u[2] + ",\"nombre\":\"" + u[3] + "\",\"apellido1\":\"" + u[4]
				+ "\",\"apellido2\":\"" + u[5] + "\"},"
				+ "\"fichajesHoy\":[" + propias.stream().filter(m -> dia(m).equals(hoy)).map(StubServer::json)
						.collect(Collectors.joining(",")) + "],"
				+ "\"horasAcumuladas\":{\"mes\":\"" + saldo(propias, d -> d.withDayOfMonth(1).equals(hoy.withDayOfMonth(1)))
				+ "\",\"semestre\":\"" + saldo(propias, d -> d.getYear() == hoy.getYear()
						&& (d.getMonthValue() - 1) / 6 == (hoy.getMonthValue() - 1) / 6) + "\"}}}";
	}

	/**
	 * Each day with marks counts the time from its 1st mark to its 2nd, 3rd to 4th, and so on,
	 * less the daily quota; the sum is signed "HH:mm".
	 */
	private String saldo(List<Marca> propias, Predicate<LocalDate> periodo) {
		Map<LocalDate, List<Long>> dias = new TreeMap<>();
		for (Marca marca : propias) {
			LocalDate dia = dia(marca);
			if (periodo.test(dia)) {
				dias.computeIfAbsent(dia, d -> new ArrayList<>()).add(marca.timestamp());
			}
		}
		String[] cuota = settings.getProperty("cuotaDiaria").split(":");
		long cuotaMs = (Long.parseLong(cuota[0]) * 60 + Long.parseLong(cuota[1])) * 60000;
		long total = 0;
		for (List<Long> marcasDia : dias.values()) {
			marcasDia.sort(null);
			total -= cuotaMs;
			for (int i = 1; i < marcasDia.size(); i += 2) {
				total += marcasDia.get(i) - marcasDia.get(i - 1);
			}
		}
		long minutos = total / 60000;
		return (minutos < 0 ? "-" : "") + String.format("%02d:%02d", Math.abs(minutos) / 60, Math.abs(minutos) % 60);
	}

	private static LocalDate dia(Marca marca) {
		return Instant.ofEpochMilli(marca.timestamp()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static String json(String[] tipo) {
		return "{\"codigo\":\"" + tipo[0] + "\",\"nombre\":\"" + tipo[1] + "\",\"principal\":" + tipo[2]
				+ ",\"orden\":" + tipo[3] + "}";
	}

	private static String json(Marca marca) {
		return "{\"timestamp\":" + marca.timestamp() + ",\"tipo\":" + json(marca.tipo()) + "}";
	}

	private static void responder(HttpExchange ex, int codigo, String cuerpo) throws IOException {
		byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
