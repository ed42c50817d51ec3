/*
 * STAND-IN, not the real service: a small JDK-only HTTP server that plays the NAV Online Invoice v3
 * service on localhost, since the real one cannot be reached here. It knows one technical user,
 * read from the same properties keys as UserKeyData, checks the user and the request signature,
 * issues encrypted exchange tokens, takes invoice and annulment operations and answers status
 * queries, all in memory. Requests sent to it as an HTTP proxy are answered the same way.
 *
 * Start: java stubs/nav/NavServiceStub.java [port] [properties]
 *        (defaults: 8089 and resources/InvoiceSender.properties)
 */
package nav;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NavServiceStub {
    private static final String C_API_NS = "http://schemas.nav.gov.hu/OSA/3.0/api";
    private static final String C_COMMON_NS = "http://schemas.nav.gov.hu/NTCA/1.0/common";
    private static final long C_TOKEN_VALIDITY_MS = 5 * 60 * 1000L;
    private static final DateTimeFormatter C_SIGNATURE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    /** Outcome of one transaction: per operation {index, status, reason, electronic invoice hash}; queried after the first query. */
    public static class Transaction {
        public final List<String[]> results = new ArrayList<>();
        public boolean queried = false;
    }

    private static class ServiceError extends Exception {
        private static final long serialVersionUID = 1L;
        private final String code;

        ServiceError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Properties user;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    public static void main(String[] args) throws IOException {
        final Properties props = new Properties();
        try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "resources/InvoiceSender.properties")) {
            props.load(in);
        }
        final NavServiceStub stub = new NavServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8089, props);
        System.out.println("NAV service stand-in listening on http://localhost:" + stub.getPort() + "/");
    }

    public NavServiceStub(int port, Properties user) throws IOException {
        this.user = user;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Map<String, Transaction> getTransactions() {
        return transactions;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        // Any path is accepted and only its last segment picks the operation, so direct and
        // proxied requests land here alike; the real service answers only under its own versioned
        // paths.
        final String operation = path.substring(path.lastIndexOf('/') + 1);
        String requestId = "";
        int status = 200;
        String body;
        try {
            final Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
            requestId = text(request, "/*/header/requestId");
            body = answer(operation, request, requestId);
        } catch (ServiceError e) {
            status = 400;
            body = error(requestId, e.code, e.getMessage());
        } catch (Exception e) {
            status = 400;
            body = error(requestId, "INVALID_REQUEST", e.toString());
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String operation, Document request, String requestId) throws Exception {
        if (!text(request, "/*/user/login").equals(user.getProperty("login"))
                || !text(request, "/*/user/passwordHash").equals(hash("SHA-512", user.getProperty("password")))
                || !text(request, "/*/user/taxNumber").equals(user.getProperty("taxnumber"))) {
            throw new ServiceError("INVALID_SECURITY_USER", "Invalid login, password or tax number");
        }
        final NodeList operations = (NodeList) xpath.evaluate("/*/invoiceOperations/invoiceOperation|/*/annulmentOperations/annulmentOperation",
                request, XPathConstants.NODESET);
        final StringBuilder signature = new StringBuilder(requestId);
        signature.append(C_SIGNATURE_TIME.format(Instant.parse(text(request, "/*/header/timestamp"))));
        signature.append(user.getProperty("signaturekey"));
        for (int i = 0; i < operations.getLength(); i++) {
            final Node op = operations.item(i);
            signature.append(hash("SHA3-512", text(op, "invoiceOperation|annulmentOperation") + text(op, "invoiceData|invoiceAnnulment")));
        }
        if (!text(request, "/*/user/requestSignature").equals(hash("SHA3-512", signature.toString()))) {
            throw new ServiceError("INVALID_REQUEST_SIGNATURE", "Request signature is invalid");
        }

        switch (operation) {
            case "tokenExchange":
                return tokenExchange(requestId);
            case "manageInvoice":
            case "manageAnnulment":
                return manage(operation, requestId, request, operations);
            case "queryTransactionStatus":
                return query(requestId, text(request, "/*/transactionId"));
            default:
                throw new ServiceError("INVALID_REQUEST", "Unknown operation: " + operation);
        }
    }

    private String tokenExchange(String requestId) throws Exception {
        final String token = UUID.randomUUID().toString().replace("-", "");
        final long now = System.currentTimeMillis();
        tokens.put(token, now + C_TOKEN_VALIDITY_MS);
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(user.getProperty("exchangekey").getBytes(StandardCharsets.UTF_8), "AES"));
        final String encoded = Base64.getEncoder().encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)));
        return response("TokenExchangeResponse", requestId, "<common:funcCode>OK</common:funcCode>",
                "<encodedExchangeToken>" + encoded + "</encodedExchangeToken>"
                + "<tokenValidityFrom>" + Instant.ofEpochMilli(now) + "</tokenValidityFrom>"
                + "<tokenValidityTo>" + Instant.ofEpochMilli(now + C_TOKEN_VALIDITY_MS) + "</tokenValidityTo>");
    }

    private String manage(String operation, String requestId, Document request, NodeList operations) throws Exception {
        final Long validTo = tokens.remove(text(request, "/*/exchangeToken"));
        if (validTo == null || validTo < System.currentTimeMillis()) {
            throw new ServiceError("INVALID_EXCHANGE_TOKEN", "Exchange token is unknown, used or expired");
        }
        final boolean annulment = operation.equals("manageAnnulment");
        final Transaction transaction = new Transaction();
        for (int i = 0; i < operations.getLength(); i++) {
            final Node op = operations.item(i);
            String status = "DONE";
            String reason = "";
            try {
                final byte[] data = Base64.getDecoder().decode(text(op, "invoiceData|invoiceAnnulment"));
                final Document invoice = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(new String(data, StandardCharsets.UTF_8))));
                final String required = annulment ? "annulmentReference" : "invoiceNumber";
                // Parses the decoded data and checks only that this one element is present, where
                // the real service validates the invoice against its published schema; here an
                // invoice broken in any other way comes back DONE.
                if (text(invoice, "/*/" + required).isEmpty()) {
                    status = "ABORTED";
                    reason = "Missing element: " + required;
                }
            } catch (Exception e) {
                status = "ABORTED";
                reason = e.getMessage();
            }
            transaction.results.add(new String[] {text(op, "index"), status, reason, text(op, "electronicInvoiceHash")});
        }
        final String transactionId = UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
        transactions.put(transactionId, transaction);
        final String root = annulment ? "ManageAnnulmentResponse" : "ManageInvoiceResponse";
        return response(root, requestId, "<common:funcCode>OK</common:funcCode>",
                "<transactionId>" + transactionId + "</transactionId>");
    }

    private String query(String requestId, String transactionId) throws ServiceError {
        final Transaction transaction = transactions.get(transactionId);
        if (transaction == null) {
            throw new ServiceError("INVALID_REQUEST", "Unknown transactionId: " + transactionId);
        }
        final StringBuilder results = new StringBuilder("<processingResults>");
        for (String[] result : transaction.results) {
            results.append("<processingResult><index>").append(result[0]).append("</index><invoiceStatus>");
            // Every operation reads PROCESSING on the first query and its stored status from the
            // second query on, a fixed order, while the real service finishes processing in its
            // own time.
            results.append(transaction.queried ? result[1] : "PROCESSING").append("</invoiceStatus>");
            if (transaction.queried && !result[2].isEmpty()) {
                results.append("<technicalValidationMessages><validationResultCode>ERROR</validationResultCode>")
                        .append("<validationErrorCode>SCHEMA_VIOLATION</validationErrorCode><message>")
                        .append(escape(result[2])).append("</message></technicalValidationMessages>");
            }
            results.append("</processingResult>");
        }
        transaction.queried = true;
        return response("QueryTransactionStatusResponse", requestId, "<common:funcCode>OK</common:funcCode>",
                results.append("</processingResults>").toString());
    }

    private static String error(String requestId, String code, String message) {
        return response("GeneralErrorResponse", requestId, "<common:funcCode>ERROR</common:funcCode><common:errorCode>" + code
                + "</common:errorCode><common:message>" + escape(message) + "</common:message>", "");
    }

    private static String response(String root, String requestId, String result, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"" + C_API_NS + "\" xmlns:common=\"" + C_COMMON_NS + "\">"
                + "<common:header><common:requestId>" + escape(requestId) + "</common:requestId><common:timestamp>" + Instant.now()
                + "</common:timestamp><common:requestVersion>3.0</common:requestVersion><common:headerVersion>1.0</common:headerVersion>"
                + "</common:header><common:result>" + result + "</common:result>" + content + "</" + root + ">";
    }

    private static String escape(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String text(Object node, String expression) throws Exception {
        return xpath.evaluate(expression, node).trim();
    }

    private static String hash(String algorithm, String value) throws Exception {
        final byte[] digest = MessageDigest.getInstance(algorithm).digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        return String.format("%0" + (digest.length * 2) + "X", new BigInteger(1, digest));
    }
}
