package standin;

import app.alraRen.ConfigAPI;
import app.alraRen.McryptData;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the reseller's back end, which cannot be had: its API on the ConfigAPI endpoints
 * and its VPN server, both on localhost. The server list comes from servers.json beside this file.
 * The PIN check and the VPN login stand for a licence server: they refuse every PIN.
 * Run from the project folder: java -cp target/classes standin.StandInBackend [endpoint index...]
 */
public class StandInBackend {
    public static final int VPN_PORT = 14443;
    private static final String SERVERS = "stubs/standin/servers.json";
    private static final String VALIDITY = "This PIN has no active subscription";
    private static final String REFUSAL = "Authentication failed: PIN not accepted";

    private final List<HttpServer> apis = new ArrayList<>();
    private ServerSocket vpn;

    /**
     * Serves the API on the given indexes of ConfigAPI.serverEndpoints, and the VPN server too
     * when asked.
     */
    public static StandInBackend start(boolean vpnServer, int... endpoints) throws IOException {
        StandInBackend backend = new StandInBackend();
        InetAddress localhost = InetAddress.getLoopbackAddress();
        for (int index : endpoints) {
            int port = URI.create(ConfigAPI.serverEndpoints[index]).getPort();
            HttpServer api = HttpServer.create(new InetSocketAddress(localhost, port), 0);
            api.createContext("/", backend::answer);
            api.start();
            backend.apis.add(api);
        }
        if (vpnServer) {
            backend.vpn = new ServerSocket(VPN_PORT, 50, localhost);
            new Thread(backend::acceptLogins, "stand-in VPN server").start();
        }
        return backend;
    }

    public void stop() throws IOException {
        for (HttpServer api : apis) {
            api.stop(0);
        }
        if (vpn != null) {
            vpn.close();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        // "//v1/..." would parse as an authority, so the path is taken from the raw target
        String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
        String api = "/" + ConfigAPI.API_VERSION + "/";
        int status = 200;
        String body;
        if (!ConfigAPI.API_KEY.equals(exchange.getRequestHeaders().getFirst("token"))) {
            status = 401;
            body = "{\"error\":\"invalid token\"}";
        } else if (path.equals(api + ConfigAPI.serverList)) {
            String servers = new String(Files.readAllBytes(Paths.get(SERVERS)), StandardCharsets.UTF_8);
            body = new McryptData(ConfigAPI.SECRET_KEY).encrypt(servers);
        } else if (path.startsWith(api + ConfigAPI.userValidity)) {
            body = "{\"data\":[{\"status\":\"false\",\"message\":\"" + VALIDITY + "\"}]}";
        } else if (path.startsWith(api + ConfigAPI.duration)) {
            body = "{\"data\":[{\"duration\":\"-0 days\"}]}";
        } else {
            status = 404;
            body = "{\"error\":\"not found\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void acceptLogins() {
        try {
            while (true) {
                Socket client = vpn.accept();
                new Thread(() -> refuse(client), "stand-in VPN login").start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void refuse(Socket client) {
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                out.println(line.startsWith("LOGIN ") ? "REFUSED " + REFUSAL : "ERROR not logged in");
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    public static void main(String[] args) throws IOException {
        int[] endpoints = new int[args.length == 0 ? ConfigAPI.serverEndpoints.length : args.length];
        for (int i = 0; i < endpoints.length; i++) {
            endpoints[i] = args.length == 0 ? i : Integer.parseInt(args[i]);
        }
        start(true, endpoints);
        System.out.println("Stand-in back end: API endpoints " + java.util.Arrays.toString(endpoints)
                + ", VPN server on localhost:" + VPN_PORT);
    }
}
