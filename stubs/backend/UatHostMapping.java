// Stand-in for the host's name service: maps the operator's UAT host name to the backend stand-in on this machine, for this JVM only.
package backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * https://<host>/... from the app reaches 127.0.0.1:<port>: the JVM's ProxySelector sends that one
 * host through a CONNECT proxy here, which opens the tunnel to the stand-in's TLS port; the TLS
 * session is still with <host>, whose certificate (made by the stand-in) the JVM's default HTTPS
 * trust accepts besides the usual roots. Other hosts are left as they were.
 */
public final class UatHostMapping {
    private static final Map<String, Integer> PORTS = new ConcurrentHashMap<>();
    private static final Map<String, X509Certificate> CERTIFICATES = new ConcurrentHashMap<>();
    private static ServerSocket proxy;
    private static ProxySelector previousSelector;
    private static SSLSocketFactory previousFactory;

    private UatHostMapping() {
    }

    public static synchronized void install(String host, int port, X509Certificate certificate) throws Exception {
        PORTS.put(host, port);
        CERTIFICATES.put(host, certificate);
        if (proxy != null) {
            return;
        }
        proxy = new ServerSocket();
        proxy.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread acceptor = new Thread(() -> accept(proxy), "uat-host-mapping");
        acceptor.setDaemon(true);
        acceptor.start();
        previousSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new Selector(previousSelector, proxy.getLocalSocketAddress()));
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new Trust()}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public static synchronized void remove(String host) {
        PORTS.remove(host);
        CERTIFICATES.remove(host);
        if (PORTS.isEmpty() && proxy != null) {
            ProxySelector.setDefault(previousSelector);
            HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
            try {
                proxy.close();
            } catch (IOException ignored) {
            }
            proxy = null;
        }
    }

    private static void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread thread = new Thread(() -> tunnel(client), "uat-host-mapping-tunnel");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads "CONNECT host:443 HTTP/1.1" and its headers, then pipes bytes both ways. */
    private static void tunnel(Socket client) {
        try (Socket in = client) {
            InputStream input = in.getInputStream();
            String head = readHead(input);
            String[] parts = head.split("\r\n", 2)[0].split(" ");
            Integer port = null;
            // Only a CONNECT to a mapped name on port 443 is tunnelled, and anything else gets a
            // 403. A name-service entry would instead send every port and protocol for that name
            // to this machine.
            if (parts.length == 3 && parts[0].equals("CONNECT") && parts[1].endsWith(":443")) {
                port = PORTS.get(parts[1].substring(0, parts[1].length() - 4));
            }
            OutputStream output = in.getOutputStream();
            if (port == null) {
                output.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                output.flush();
                Thread back = new Thread(() -> pipe(upstream, in), "uat-host-mapping-back");
                back.setDaemon(true);
                back.start();
                pipe(in, upstream);
                back.join(5000);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static String readHead(InputStream input) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = input.read()) != -1 && head.length() < 8192) {
            head.append((char) c);
            if (head.length() >= 4 && head.substring(head.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        return head.toString();
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static final class Selector extends ProxySelector {
        private final ProxySelector previous;
        private final SocketAddress address;

        Selector(ProxySelector previous, SocketAddress address) {
            this.previous = previous;
            this.address = address;
        }

        @Override
        public List<Proxy> select(URI uri) {
            // The name is redirected only for clients that consult the JVM's default
            // ProxySelector, such as HttpsURLConnection. InetAddress lookups of the name still go
            // to the real name service, unlike a hosts-file entry.
            if (uri.getHost() != null && PORTS.containsKey(uri.getHost())) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }
            return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException failure) {
            if (previous != null && !PORTS.containsKey(uri.getHost())) {
                previous.connectFailed(uri, address, failure);
            }
        }
    }

    /** The platform's roots, plus the mapped hosts' own certificates. */
    private static final class Trust implements X509TrustManager {
        private final X509TrustManager platform;

        Trust() throws Exception {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                }
            }
            this.platform = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain.length > 0 && CERTIFICATES.containsValue(chain[0])) {
                return;
            }
            platform.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }
}
