// Stand-in for the Keycloak server (a sign-in service, not rebuilt): answers discovery for any realm.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

/**
 * Answers any path with minimal discovery JSON, lacking jwks_uri; Keycloak itself returns 404 for
 * unknown realms.
 */
public class KeycloakStub {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replace("/.well-known/openid-configuration", "");
            String issuer = "http://localhost:" + args[0] + path;
            byte[] body = ("{\"issuer\":\"" + issuer + "\",\"authorization_endpoint\":\"" + issuer
                    + "/auth\",\"end_session_endpoint\":\"" + issuer + "/logout\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Keycloak stand-in on port " + args[0]);
    }
}
