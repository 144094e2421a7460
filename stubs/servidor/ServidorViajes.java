// Stand-in for the trips server, which can't be had here: a small working one on the JDK's
// HttpServer, not compiled into the app. Run: java stubs/servidor/ServidorViajes.java 8765
// POST /viaje?conductor=TOKEN queues the body as a trip for that driver (201);
// GET /viaje with "Authorization: Bearer TOKEN" hands the driver's oldest trip and drops it (200),
// 204 when there is none, 401 with no token.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public final class ServidorViajes {
  private static final Map<String, Queue<String>> viajes = new HashMap<>();

  public static void main(String[] args) throws IOException {
    int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
    server.createContext("/viaje", ServidorViajes::atender);
    server.start();
    System.out.println("Servidor de viajes en http://localhost:" + puerto);
  }

  private static synchronized void atender(HttpExchange ex) throws IOException {
    String respuesta = null;
    int codigo;
    String query = ex.getRequestURI().getQuery();
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (ex.getRequestMethod().equals("POST") && query != null && query.startsWith("conductor=")) {
      String texto = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      viajes.computeIfAbsent(query.substring(10), k -> new ArrayDeque<>()).add(texto);
      codigo = 201;
    } else if (!ex.getRequestMethod().equals("GET")) {
      codigo = 400;
    } else if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
      codigo = 401;
    } else {
      respuesta = viajes.getOrDefault(auth.substring(7), new ArrayDeque<>()).poll();
      codigo = respuesta == null ? 204 : 200;
    }
    byte[] cuerpo = respuesta == null ? new byte[0] : respuesta.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(cuerpo); }
  }
}
