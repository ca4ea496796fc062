/*
 * Stand-in for the device (CPE): not the device itself, only enough of it to take the
 * connection requests that DummyCpeConnector sends. It is not built into the war.
 *
 *   java stubs/CpeStandIn.java [port]      (default 7547)
 *
 * Listens on 127.0.0.1:port for HTTP and UDP. An HTTP GET with Basic credentials cpe/cpe
 * gets 200, any other gets 401 with a Basic challenge. Each request and datagram is printed.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Binds UDP and HTTP on the same loopback port; the UDP reader is a daemon thread, so the HTTP
 * server's threads are what keep the process running after main returns.
 */
public class CpeStandIn {
    private static final String USER = "cpe";
    private static final String PASS = "cpe";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7547;
        InetAddress host = InetAddress.getLoopbackAddress();

        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(host, port));
        Thread udpThread = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    udp.receive(packet);
                } catch (IOException e) {
                    return;
                }
                System.out.println("UDP from " + packet.getSocketAddress() + ": "
                        + new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim());
            }
        });
        udpThread.setDaemon(true);
        udpThread.start();

        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", CpeStandIn::handle);
        http.start();
        System.out.println("CPE stand-in listening on " + host.getHostAddress() + ":" + port + " (HTTP and UDP)");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String user = null;
        boolean authorized = false;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            user = credentials[0];
            authorized = credentials.length == 2 && USER.equals(credentials[0]) && PASS.equals(credentials[1]);
        }
        int status = authorized ? 200 : 401;
        if (!authorized) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"cpe\"");
        }
        System.out.println("HTTP " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " user=" + user + " status=" + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
