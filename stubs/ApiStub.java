/*
 * Stand-in for the app's server, not that server: the real one dispatches rides to drivers'
 * phones. This one answers what the app posts, on 127.0.0.1, from state set by hand per session.
 *
 *   java stubs/ApiStub.java <port>     (0: a free port, printed)
 *
 *   PUT /me     authorization: Bearer <session>, a JSON body: what {"action":"me"} returns for
 *               that session from now on (the session becomes known)
 *   DELETE /me  ends the session
 *   POST /api/call                      {"action":"me"}: that state; {"action":"push-token",
 *                                       "token":…}: the token is stored for the session
 *   POST /api/alerts/<id>/delivered     the id is recorded
 * An unknown session gets 401 on /api/. Each request prints one line: method, path, session, body.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiStub {
  private static final Pattern DELIVERED = Pattern.compile("/api/alerts/(\\d+)/delivered");

  /** session → the JSON that "me" answers */
  public final Map<String, String> state = new ConcurrentHashMap<>();
  /** session → the latest push token */
  public final Map<String, String> tokens = new ConcurrentHashMap<>();
  public final List<Long> delivered = new CopyOnWriteArrayList<>();
  /** the printed lines, each once its reply is sent */
  public final BlockingQueue<String> log = new LinkedBlockingQueue<>();
  private final HttpServer server;

  public ApiStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    ApiStub stub = new ApiStub(Integer.parseInt(args[0]));
    System.out.println("api: http://127.0.0.1:" + stub.port() + "/api/call");
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
    String auth = exchange.getRequestHeaders().getFirst("authorization");
    String session = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
    String line = method + " " + path + " " + session + " " + body;
    System.out.println(line);
    int code = 200;
    String reply = "{}";
    Matcher alert = DELIVERED.matcher(path);
    if (path.equals("/me") && method.equals("PUT")) state.put(session, body);
    else if (path.equals("/me") && method.equals("DELETE")) state.remove(session);
    else if (!path.startsWith("/api/") || !method.equals("POST")) code = 404;
    else if (!state.containsKey(session)) code = 401;
    else if (alert.matches()) delivered.add(Long.parseLong(alert.group(1)));
    else if (!path.equals("/api/call")) code = 404;
    else if ("me".equals(field(body, "action"))) reply = state.get(session);
    else if ("push-token".equals(field(body, "action"))) tokens.put(session, field(body, "token"));
    else code = 400;
    byte[] out = reply.getBytes(UTF_8);
    exchange.getResponseHeaders().set("content-type", "application/json");
    exchange.sendResponseHeaders(code, out.length);
    exchange.getResponseBody().write(out);
    exchange.close();
    log.add(line);
  }

  /** A string field of a flat JSON body; null when absent. */
  private static String field(String json, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }
}
