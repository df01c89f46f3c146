/*
 * Small working replacement for a Leonardo flight server, which can't be had here. JDK only, not
 * part of the app's build. Start it with
 *
 *     java stubs/leonardo/LeonardoServer.java PORT [FOLDER [KEYSTORE]]
 *
 * It listens for HTTPS on 127.0.0.1:PORT and takes the url-encoded form that LeonardoUploadActivity
 * posts (type 127.0.0.1:PORT/flight_submit.php in the app's URL field). Its key and self-signed
 * certificate for 127.0.0.1 are kept in KEYSTORE (PKCS12, password "leonardo", default
 * "leonardo.p12"), which the JDK's keytool makes when it is missing; the app's side trusts the
 * server through that file as its trust store. A form without user name or
 * password, or whose IGC text holds no B fix, gets a page starting "FAILED". Otherwise the IGC
 * text is kept as FOLDER/<igcfn>.igc (FOLDER defaults to "flights") and the answer names the
 * flight, the pilot, the class, the number of B fixes and the first and last fix times.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LeonardoServer {

    private static final char[] PASSWORD = "leonardo".toCharArray();

    public static void main(String[] args) throws Exception {
        int iPort = Integer.parseInt(args[0]);
        Path folder = Paths.get(args.length > 1 ? args[1] : "flights");
        Path keystore = Paths.get(args.length > 2 ? args[2] : "leonardo.p12");
        Files.createDirectories(folder);
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "leonardo", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> Answer(exchange, folder));
        server.start();
        System.out.println("Leonardo replacement on https://127.0.0.1:" + iPort + ", flights kept in " + folder.toAbsolutePath());
    }

    private static void Answer(HttpExchange exchange, Path folder) throws IOException {
        // The app's form entity is encoded as ISO-8859-1.
        String strBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<String, String>();
        for (String strPair : strBody.split("&")) {
            int iEquals = strPair.indexOf('=');
            if (iEquals > 0) {
                form.put(URLDecoder.decode(strPair.substring(0, iEquals), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(strPair.substring(iEquals + 1), StandardCharsets.ISO_8859_1));
            }
        }
        String strIgc = form.getOrDefault("IGCigcIGC", "");
        List<String> fixes = new ArrayList<String>();
        for (String strLine : strIgc.split("\r?\n")) {
            if (strLine.matches("B[0-9]{6}.*")) {
                fixes.add(strLine.substring(1, 3) + ":" + strLine.substring(3, 5) + ":" + strLine.substring(5, 7));
            }
        }

        String strAnswer;
        // Any user name and password that are not empty are accepted here, while a real Leonardo
        // server checks them against its registered users.
        if (form.getOrDefault("user", "").isEmpty() || form.getOrDefault("pass", "").isEmpty()) {
            strAnswer = "FAILED: user name and password are needed";
        } else if (fixes.isEmpty()) {
            strAnswer = "FAILED: the IGC file holds no B fix";
        } else {
            String strName = new File(form.getOrDefault("igcfn", "flight")).getName();
            Files.write(folder.resolve(strName + ".igc"), strIgc.getBytes(StandardCharsets.ISO_8859_1));
            strAnswer = "<html><body><h3>Flight received</h3>"
                    + "<p>Flight: " + Html(strName) + "</p>"
                    + "<p>Pilot: " + Html(form.getOrDefault("OLCvnolc", "") + " " + form.getOrDefault("na", "")) + "</p>"
                    + "<p>Class: " + Html(form.getOrDefault("Klasse", "")) + "</p>"
                    + "<p>B fixes: " + fixes.size() + "</p>"
                    + "<p>First fix: " + fixes.get(0) + " UTC, last fix: " + fixes.get(fixes.size() - 1) + " UTC</p>"
                    + "</body></html>";
        }
        byte[] answer = strAnswer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String Html(String strText) {
        return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
