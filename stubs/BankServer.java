/*
 * Stand-in for the bank's server, for trying and testing the MIDlet on this machine; not the real
 * server. Serves, under any base path: <base>/pub, the public info from stubs/pub.txt; <base>/res/
 * <folder>/logo.png, the placeholder stubs/logo.png; <base>/midp, the masked transactions, each
 * answered with SID, RES and MSG computed from the product and the values entered.
 * Start from the project's root: java stubs/BankServer.java 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BankServer {

    private static final Path DIR = Paths.get("stubs");
    private static final List<String> pub = new ArrayList<>();
    private static final Map<String, String> productNames = new HashMap<>();
    private static final Map<String, List<Boolean>> displayOnly = new HashMap<>();
    private static final Map<String, Integer> sessions = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        Map<String, String> table = new HashMap<>();
        for (String line : Files.readAllLines(DIR.resolve("pub.txt"), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 1) {
                continue;
            }
            pub.add(line);
            table.put(line.substring(0, eq), line.substring(eq + 1));
        }
        // A product block starts at a multiple of 100: name at +0, product code at +2, details at
        // +5 to +10, whose {...} items are the form's fields in order; {#...} ones only display.
        for (Map.Entry<String, String> e : table.entrySet()) {
            int key = Integer.parseInt(e.getKey());
            if (key % 100 == 2 && table.containsKey(String.valueOf(key - 2))) {
                productNames.put(e.getValue(), table.get(String.valueOf(key - 2)).replace('|', ' '));
                StringBuilder details = new StringBuilder();
                for (int d = key + 3; d <= key + 8; d++) {
                    details.append(table.getOrDefault(String.valueOf(d), ""));
                }
                List<Boolean> kinds = new ArrayList<>();
                for (Matcher m = Pattern.compile("\\{(.?)").matcher(details); m.find(); ) {
                    kinds.add(m.group(1).equals("#"));
                }
                displayOnly.put(e.getValue(), kinds);
            }
        }

        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BankServer::serve);
        server.start();
        System.out.println("Stand-in bank server on http://localhost:" + port + "/matm-fe");
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] out;
        String type = "application/octet-stream";
        if (path.endsWith("/pub")) {
            out = String.join("&", pub).getBytes(StandardCharsets.ISO_8859_1);
        } else if (path.contains("/res/") && path.endsWith("/logo.png")) {
            out = Files.readAllBytes(DIR.resolve("logo.png"));
            type = "image/png";
        } else if (path.endsWith("/midp")) {
            String request = new String(mask(body), StandardCharsets.ISO_8859_1);
            out = mask(answer(parse(request)).getBytes(StandardCharsets.ISO_8859_1));
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The MIDlet's masking: byte i of n is XORed with n - i; masking twice restores the bytes. */
    private static byte[] mask(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= (byte) (bytes.length - i);
        }
        return bytes;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return fields;
    }

    private static synchronized String answer(Map<String, String> fields) {
        String sid = fields.get("SID");
        if (sid == null || !sessions.containsKey(sid)) {
            sid = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        }
        int count = sessions.merge(sid, 1, Integer::sum);

        String res = "0";
        String msg;
        String name = productNames.get(fields.get("PRD"));
        List<Boolean> kinds = displayOnly.getOrDefault(fields.get("PRD"), new ArrayList<>());
        List<String> values = new ArrayList<>();
        for (int i = 0; fields.containsKey("FLD" + i); i++) {
            if (i >= kinds.size() || !kinds.get(i)) {
                values.add(fields.get("FLD" + i));
            }
        }
        if (name == null) {
            res = "2";
            msg = "Produto desconhecido: " + fields.get("PRD");
        } else if (values.contains("")) {
            res = "1";
            msg = name + "|Falta preencher o campo " + (values.indexOf("") + 1) + ".";
        } else {
            msg = name + ": pedido aceite.|Valores: " + String.join(", ", values)
                    + "|Pedido " + count + " desta sessão.";
        }
        return "SID=" + sid + "&RES=" + res + "&MSG=" + msg;
    }
}
