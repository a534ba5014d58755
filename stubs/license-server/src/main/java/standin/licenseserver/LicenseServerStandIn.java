/*
 * Stand-in for the license server, a host that no registry serves. It always refuses: every
 * request, whatever its path, gets an answer in the server's JSON form whose status is a refusal,
 * so no seat and no lease is ever given. Start it on this machine and point the agent's setting
 * rebel.license.url at it (http://127.0.0.1:PORT/<uuid>).
 */
package standin.licenseserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LicenseServerStandIn {

  static final String REFUSAL = "{\"serverProtocolVersion\":\"1.1\","
      + "\"statusCode\":\"NO_SEATS_AVAILABLE\",\"statusMessage\":\"The license server refuses every request.\"}";

  private final HttpServer server;

  public LicenseServerStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", LicenseServerStandIn::refuse);
  }

  private static void refuse(HttpExchange exchange) throws IOException {
    exchange.getRequestBody().readAllBytes();
    byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public void start() {
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    LicenseServerStandIn standIn = new LicenseServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    standIn.start();
    System.out.println("License server stand-in (refuses every request) on http://127.0.0.1:" + standIn.getPort() + "/");
  }
}
