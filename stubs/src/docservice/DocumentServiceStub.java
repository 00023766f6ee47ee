package docservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Premset document service, which can't be had here: its
 * document list (DocumentServiceV001), its incremental updates
 * (IncrementalDocumentServiceImplService) and its files
 * (BinaryDataServiceV001), answered in SOAP from the documents of a folder.
 * <p>
 * The folder holds index.txt, one document a line, tab separated: doc id,
 * title, type id, type label, reference, date (yyyy-MM-dd), file id; and the
 * files &lt;fileId&gt;.pdf. It listens on loopback; the app reaches it
 * through the JDK's http.proxyHost / http.proxyPort settings.
 */
public class DocumentServiceStub {

    private static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<soap:Body><ns2:%1$sResponse xmlns:ns2=\"http://service.docs.example/\">%2$s</ns2:%1$sResponse>"
            + "</soap:Body></soap:Envelope>";

    private final File folder;
    private final HttpServer server;

    public DocumentServiceStub(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String answer = null;
        if (path.endsWith("/DocumentServiceV001")) {
            answer = String.format(ENVELOPE, "getDocumentList", documents(request, null, "return", ""));
        } else if (path.endsWith("/IncrementalDocumentServiceImplService")) {
            List<String[]> since = page(request, value(request, "date"));
            answer = String.format(ENVELOPE, "getDocumentUpdates", "<return nrTotalResult=\"" + since.size()
                    + "\">" + documents(request, value(request, "date"), "doc", "oid") + "</return>");
        } else if (path.endsWith("/BinaryDataServiceV001")) {
            File file = new File(folder, value(request, "fileId") + ".pdf");
            if (file.isFile()) {
                answer = String.format(ENVELOPE, "getFile",
                        "<return>" + Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) + "</return>");
            }
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The documents of the requested range, each in the element named; with an id attribute when named. */
    private String documents(String request, String since, String element, String idAttribute) throws IOException {
        StringBuilder xml = new StringBuilder();
        for (String[] doc : page(request, since)) {
            xml.append('<').append(element);
            if (!idAttribute.isEmpty()) {
                xml.append(' ').append(idAttribute).append("=\"").append(doc[0]).append('"');
            }
            xml.append("><docId>").append(doc[0]).append("</docId><title>").append(escape(doc[1]))
                    .append("</title><reference>").append(escape(doc[4])).append("</reference><documentDate>")
                    .append(doc[5]).append("</documentDate><documentType id=\"").append(doc[2])
                    .append("\" translation=\"").append(escape(doc[3])).append("\"/><file><id>").append(doc[6])
                    .append("</id><size>").append(new File(folder, doc[6] + ".pdf").length())
                    .append("</size></file></").append(element).append('>');
        }
        return xml.toString();
    }

    /** Lines first to first + count - 1 of the index, of those dated on or after since (when given). */
    private List<String[]> page(String request, String since) throws IOException {
        List<String[]> docs = new ArrayList<>();
        for (String line : Files.readAllLines(new File(folder, "index.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] doc = line.split("\t");
            if (doc.length == 7 && (since == null || doc[5].compareTo(since) >= 0)) {
                docs.add(doc);
            }
        }
        int first = Math.min(Integer.parseInt(value(request, "first")), docs.size());
        int count = Integer.parseInt(value(request, "count"));
        return docs.subList(first, Math.min(first + count, docs.size()));
    }

    private static String value(String request, String element) {
        Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(request);
        return m.find() ? m.group(1) : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Serves a folder: DocumentServiceStub FOLDER PORT */
    public static void main(String[] args) throws IOException {
        DocumentServiceStub stub = new DocumentServiceStub(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Document service stand-in on 127.0.0.1:" + stub.getPort());
    }
}
