/*
 * Stand-in for the update gateway the client reaches over HTTP (through its WAP gateway
 * setting): SvnUrlUpServlet names the game server to use, VerUpServlet compares the client's
 * version with the one on offer. Each answer is one Hashtable in the client's codec.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class Gateway {
    private final HttpServer server;
    private final String gameServer;
    private final String offeredVersion;

    public Gateway(int port, String gameServer, String offeredVersion) throws IOException {
        this.gameServer = gameServer;
        this.offeredVersion = offeredVersion;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/md/SvnUrlUpServlet", x -> reply(x, new Codec.Msg("svurl")
                .with("url", this.gameServer).with("last", Boolean.TRUE)));
        server.createContext("/md/VerUpServlet", x -> reply(x, versionCheck(param(x, "Ver"))));
        server.start();
    }

    Codec.Msg versionCheck(String clientVersion) {
        if (clientVersion == null) {
            return new Codec.Msg("verUp").with("subCmd", "err").with("msg", "缺少版本号");
        }
        if (compare(offeredVersion, clientVersion) > 0) {
            return new Codec.Msg("verUp").with("subCmd", "ok")
                    .with("url", "http://" + gameServer.split(":")[0] + "/md/momo" + offeredVersion + ".jad");
        }
        return new Codec.Msg("verUp").with("subCmd", "err").with("msg", "当前已是最新版本" + clientVersion);
    }

    /** Compares dotted version numbers part by part. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private static String param(HttpExchange x, String name) {
        String query = x.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("[&,]")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static void reply(HttpExchange x, Codec.Msg msg) throws IOException {
        byte[] body = Codec.encode(msg);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    public void close() {
        server.stop(0);
    }
}
