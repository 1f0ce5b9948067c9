// Stands in for the ISP's usage meter service (telemeter.telenet.be and services.telenet.be) and its
// proxy (proxy.pandora.be:8080), on 127.0.0.1 only; stubs/.curlrc points curl at it. The accounts
// and their daily use come from stubs/accounts.txt.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the accounts, then serves three listeners: any path on the plain HTTP port opens a session
 * and sets its ISPSESSION cookie, and the HTTPS port's login and histogram pages look that session
 * up. The histogram gives data only after that same session has posted a matching login and
 * password, and otherwise it returns the login page. The 8080 listener tunnels CONNECT requests on
 * a thread per client. start must run before stop, which closes all three listeners.
 */
public class TelenetServer {

    static final String LOGIN_PAGE = "<html><body>\n<form name=\"TelemeterLogin\" method=\"post\" action=\"/be.telenet.afe.isps.CTelemeter?LOGIN\">\n"
        + "<input name=\"isps_servlet_LoginId\"> <input type=\"password\" name=\"isps_servlet_CurrPassword\">\n</form>\n</body></html>\n";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    // login -> login, password, volume MB, then down/up MB a day
    static final Map<String, String[]> accounts = new HashMap<String, String[]>();
    // session cookie -> the login it is logged in as, "" before it is
    static final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    static HttpServer meter;
    static HttpsServer services;
    static ServerSocket proxy;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("meter stand-in on 127.0.0.1:18080 and :18443, proxy on 127.0.0.1:8080");
    }

    static void start() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/accounts.txt"))) {
            if (!line.startsWith("#")) {
                String[] account = line.trim().split(" +");
                accounts.put(account[0], account);
            }
        }
        meter = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        meter.createContext("/", TelenetServer::startSession);
        meter.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream store = new FileInputStream("stubs/telenet.p12")) {
            keys.load(store, "telenet".toCharArray());
        }
        KeyManagerFactory keyManager = KeyManagerFactory.getInstance("SunX509");
        keyManager.init(keys, "telenet".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManager.getKeyManagers(), null, null);
        services = HttpsServer.create(new InetSocketAddress("127.0.0.1", 18443), 0);
        services.setHttpsConfigurator(new HttpsConfigurator(tls));
        services.createContext("/be.telenet.afe.isps.CTelemeter", TelenetServer::login);
        services.createContext("/be/telenet/afe/isps/histogram/Histogram.jsp", TelenetServer::histogram);
        services.start();
        proxy = new ServerSocket(8080, 50, InetAddress.getByName("127.0.0.1"));
        Thread proxyLoop = new Thread(TelenetServer::acceptTunnels);
        proxyLoop.setDaemon(true);
        proxyLoop.start();
    }

    static void stop() throws IOException {
        meter.stop(0);
        services.stop(0);
        proxy.close();
    }

    // telemeter.telenet.be: a new session, its cookie for every telenet.be host, and the login page
    static void startSession(HttpExchange x) throws IOException {
        String id = UUID.randomUUID().toString();
        sessions.put(id, "");
        x.getResponseHeaders().add("Set-Cookie", "ISPSESSION=" + id + "; Domain=.telenet.be; Path=/");
        reply(x, LOGIN_PAGE);
    }

    // the login form: the status page for a session that logs in to an account, else the login page
    static void login(HttpExchange x) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String field : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        String id = session(x);
        String[] account = accounts.get(form.get("isps_servlet_LoginId"));
        if (id == null || account == null || !account[1].equals(form.get("isps_servlet_CurrPassword"))) {
            reply(x, LOGIN_PAGE);
            return;
        }
        sessions.put(id, account[0]);
        int volume = Integer.parseInt(account[2]);
        int down = 0;
        int up = 0;
        for (int i = 3; i < account.length; i++) {
            String[] day = account[i].split("/");
            down += Integer.parseInt(day[0]);
            up += Integer.parseInt(day[1]);
        }
        reply(x, "<html><body>\n"
            + "Download: <b><SCRIPT>document.writeln(" + down * 100 / volume + ");</SCRIPT>%</b>\n"
            + "Upload: <b><SCRIPT>document.writeln(" + up * 100 / (volume * 15 / 100) + ");</SCRIPT>%</b>\n"
            + "Volume of <b><SCRIPT>document.writeln(\"" + account[0] + "\")</SCRIPT></b> is <b><SCRIPT>document.writeln(" + volume + "/1024)</SCRIPT> GB</b>\n"
            + "Data till:\n" + LocalDate.now().format(DAY) + "\n</body></html>\n");
    }

    // the logged-in account's days: date, download MB and upload MB, a line each
    static void histogram(HttpExchange x) throws IOException {
        String id = session(x);
        String[] account = id == null ? null : accounts.get(sessions.get(id));
        if (account == null) {
            reply(x, LOGIN_PAGE);
            return;
        }
        StringBuilder page = new StringBuilder();
        LocalDate day = LocalDate.now().minusDays(account.length - 4);
        for (int i = 3; i < account.length; i++, day = day.plusDays(1)) {
            String[] use = account[i].split("/");
            page.append(day.format(DAY)).append('\n').append(use[0]).append('\n').append(use[1]).append('\n');
        }
        reply(x, page.toString());
    }

    static String session(HttpExchange x) {
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("ISPSESSION=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
        return m.find() && sessions.containsKey(m.group(1)) ? m.group(1) : null;
    }

    static void reply(HttpExchange x, String page) throws IOException {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", "text/html");
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    // proxy.pandora.be: answers CONNECT host:port with a byte tunnel to that address
    static void acceptTunnels() {
        try {
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    static void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            String[] request = head.toString().split(" ");
            if (!request[0].equals("CONNECT")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
                return;
            }
            int colon = request[1].lastIndexOf(':');
            try (Socket server = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)))) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                Thread back = new Thread(() -> {
                    try {
                        server.getInputStream().transferTo(client.getOutputStream());
                        client.shutdownOutput();
                    } catch (IOException gone) {
                    }
                });
                back.start();
                in.transferTo(server.getOutputStream());
                server.shutdownOutput();
                back.join();
            }
        } catch (IOException | InterruptedException gone) {
        }
    }
}
