package com.ixnerio.pavdharia;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server on 127.0.0.1 for the app's own URLs: it becomes the JVM's HTTP proxy, so a
 * request for any http URL is answered here by its path. Close it to restore the proxy setting.
 */
final class WebServer implements AutoCloseable {
  private final HttpServer server;
  /**
   * Maps a path to {status, content type, body}.
   */
  private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
  /** How many requests came in, for tests that show the network was not touched. */
  volatile int requests;
  /** Runs on the server's thread as each request comes in. */
  volatile Runnable onRequest;

  WebServer() throws IOException {
    // Port 0 takes any free port; backlog 0 leaves the queue length to the system.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      requests++;
      if (onRequest != null) {
        onRequest.run();
      }
      Object[] page = pages.get(exchange.getRequestURI().getPath());
      // An unknown path gets a 404 with no body and no content type.
      int status = page == null ? 404 : (Integer) page[0];
      byte[] body = page == null ? new byte[0] : (byte[]) page[2];
      if (page != null) {
        exchange.getResponseHeaders().set("Content-Type", (String) page[1]);
      }
      // -1 sends no body; 0 would mean a chunked body of unknown length.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // Only http URLs go through this proxy; https ones do not.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
  }

  /** Answers requests for the path with this status, content type and body. */
  WebServer serve(String path, int status, String contentType, byte[] body) {
    pages.put(path, new Object[] {status, contentType, body});
    return this;
  }

  WebServer serve(String path, String contentType, String body) {
    return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void close() {
    // These are cleared, not set back, so a proxy set before the server started is gone too.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.stop(0);
  }
}
