/*
 * Talks to the NAV Online Invoice v3 REST service. It builds the request documents (header, user
 * with password hash and request signature, software, then the operation part), posts them over
 * HTTP, optionally through a proxy, and reads the answers into maps of result values. It also holds
 * the helpers that read invoice files: the method from the file name, invoice numbers, appearance,
 * transaction ids, schema validation and the PDF hash of electronic invoices.
 * All members are static and the class has no usable instances.
 */
package com.renvidor.navonline;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NavRestHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavRestHandler.class);

    private static final String C_API_NS = "http://schemas.nav.gov.hu/OSA/3.0/api";
    private static final String C_COMMON_NS = "http://schemas.nav.gov.hu/NTCA/1.0/common";
    private static final String C_SERVICE_PATH = "/invoiceService/v3/";
    private static final String C_SHA3_512 = "SHA3-512";
    private static final DateTimeFormatter C_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter C_SIGNATURE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    private NavRestHandler() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Builds the tokenExchange request document
     * @param ifid two-character prefix of the request id
     * @param userkeydata technical user
     * @param softwaredata software data
     * @return request document
     * @throws ParserConfigurationException if no document can be created
     */
    public static Document getExchangeTokenDoc(String ifid, UserKeyData userkeydata, SoftwareData softwaredata) throws ParserConfigurationException {
        return newRequest("TokenExchangeRequest", ifid, userkeydata, softwaredata, "").getOwnerDocument();
    }

    /**
     * Posts the document to serviceUrl + path and returns the answer body, for error answers too
     * @param doc request document
     * @param serviceUrl URL of the service
     * @param path operation path, starting with /
     * @param proxyConfig proxy settings
     * @return answer body
     * @throws IOException if the connection fails
     * @throws TransformerException if the document cannot be serialized
     */
    public static String postMessage(Document doc, String serviceUrl, String path, ProxyConfig proxyConfig) throws IOException, TransformerException {
        final StringWriter writer = new StringWriter();
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(writer));

        final HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
        if (proxyConfig != null && proxyConfig.isHttpuseproxy()) {
            final HttpHost proxy = new HttpHost(proxyConfig.getHttpproxyhost(), Integer.parseInt(proxyConfig.getHttpproxyport()),
                                                proxyConfig.getHttpproxyprotocol());
            builder.setProxy(proxy);
            if (proxyConfig.isHttpuseproxyuser()) {
                final CredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy),
                        new UsernamePasswordCredentials(proxyConfig.getHttpproxyuser(), proxyConfig.getHttpproxypassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }

        final HttpPost post = new HttpPost(StringUtils.removeEnd(serviceUrl, "/") + path);
        post.setHeader("Accept", "application/xml");
        post.setEntity(new StringEntity(writer.toString(), ContentType.create("application/xml", StandardCharsets.UTF_8)));
        try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(post)) {
            LOGGER.debug("POST {}: {}", post.getURI(), response.getStatusLine());
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Parses XML text without namespace awareness
     * @param xml XML text
     * @return parsed document
     * @throws ParserConfigurationException if no parser can be created
     * @throws SAXException if the text is not well-formed XML
     * @throws IOException if reading fails
     */
    public static Document getDocumentFromXML(String xml) throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Chooses the operation from the file name
     * @return MODIFY, ANNUL, STORNO or QUERY when the matching pattern fits the name, else CREATE
     */
    public static String getMethodFromFileName(String fname, String modifypattern, String annulpattern, String stornopattern, String querypattern) {
        if (fname.matches(modifypattern)) {
            return "MODIFY";
        }
        if (fname.matches(annulpattern)) {
            return "ANNUL";
        }
        if (fname.matches(stornopattern)) {
            return "STORNO";
        }
        if (fname.matches(querypattern)) {
            return "QUERY";
        }
        return "CREATE";
    }

    public static String getTransctionIdFromXML(String rawxml) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        return evaluate(rawxml, "//transactionId").trim();
    }

    public static String getInvoiceNrFromXML(String rawxml) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        return evaluate(rawxml, "/InvoiceData/invoiceNumber");
    }

    public static String getInvoiceNrFromAnnulXML(String rawxml) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        return evaluate(rawxml, "/InvoiceAnnulment/annulmentReference");
    }

    /**
     * @return PAPER, ELECTRONIC, EDI or UNKNOWN as the invoice states it, "" when absent
     */
    public static String getInvoiceAppearanceFromXML(String rawxml) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        return evaluate(rawxml, "//invoiceAppearance");
    }

    /**
     * @return upper-case hex SHA3-512 of the file's bytes
     */
    public static String getInvoiceHashFromPDF(String path) throws IOException {
        return DigestUtils.sha3_512Hex(Files.readAllBytes(Paths.get(path))).toUpperCase();
    }

    /**
     * Validates the XML against the compiled schema; a violation throws with the validator's message
     * @return the message to record; msg itself when no schema was loaded
     */
    public static String validateXML(Schema schema, String path, String rawxml, String msg) throws SAXException, IOException {
        if (schema == null) {
            LOGGER.warn("No invoiceDataValidator schema loaded, not validated: {}", path);
            return msg;
        }
        schema.newValidator().validate(new StreamSource(new StringReader(rawxml)));
        LOGGER.info("XML is valid: {}", path);
        return "XML validated";
    }

    /**
     * Sends one invoice operation (CREATE, MODIFY or STORNO) with manageInvoice
     * @return funcCode, errorCode, message, requestId and transactionId of the answer
     */
    public static Map<String, String> sendXMLFile(NavExchangeToken navexchangetoken, String serviceUrl, String ifid, UserKeyData userkeydata,
                                                  SoftwareData softwaredata, String base64data, String method, ProxyConfig proxyConfig,
                                                  boolean isEInvoice, String invoiceHash) throws IOException, GeneralSecurityException,
                                                  ParserConfigurationException, SAXException, XPathExpressionException, TransformerException,
                                                  TokenParseException, DatatypeConfigurationException {
        // The service takes every exchange token once, so each send fetches a new one.
        final String token = navexchangetoken.getExchangeToken(serviceUrl, ifid, userkeydata, softwaredata, true, proxyConfig);
        final Element root = newRequest("ManageInvoiceRequest", ifid, userkeydata, softwaredata, operationHash(method, base64data));
        addElement(root, "exchangeToken", token);
        final Element operations = addElement(root, "invoiceOperations", null);
        addElement(operations, "compressedContent", "false");
        final Element operation = addElement(operations, "invoiceOperation", null);
        addElement(operation, "index", "1");
        addElement(operation, "invoiceOperation", method);
        addElement(operation, "invoiceData", base64data);
        if (isEInvoice) {
            addElement(operation, "electronicInvoiceHash", invoiceHash).setAttribute("cryptoType", C_SHA3_512);
        }
        return resultMap(callService(root, serviceUrl, "manageInvoice", proxyConfig), root);
    }

    /**
     * Sends one annulment with manageAnnulment
     * @return funcCode, errorCode, message, requestId and transactionId of the answer
     */
    public static Map<String, String> sendAnnulXMLFile(NavExchangeToken navexchangetoken, String serviceUrl, String ifid, UserKeyData userkeydata,
                                                       SoftwareData softwaredata, String base64data, String method, ProxyConfig proxyConfig)
                                                       throws IOException, GeneralSecurityException, ParserConfigurationException, SAXException,
                                                       XPathExpressionException, TransformerException, TokenParseException,
                                                       DatatypeConfigurationException {
        final String token = navexchangetoken.getExchangeToken(serviceUrl, ifid, userkeydata, softwaredata, true, proxyConfig);
        final Element root = newRequest("ManageAnnulmentRequest", ifid, userkeydata, softwaredata, operationHash(method, base64data));
        addElement(root, "exchangeToken", token);
        final Element operation = addElement(addElement(root, "annulmentOperations", null), "annulmentOperation", null);
        addElement(operation, "index", "1");
        addElement(operation, "annulmentOperation", method);
        addElement(operation, "invoiceAnnulment", base64data);
        return resultMap(callService(root, serviceUrl, "manageAnnulment", proxyConfig), root);
    }

    /**
     * Queries the status of a transaction with queryTransactionStatus
     * @return funcCode, errorCode, message, requestId, invoiceStatus and validationErrorCode; on an
     *         error answer invoiceStatus holds the funcCode and validationErrorCode the errorCode
     */
    public static Map<String, String> queryTransaction(String serviceUrl, String ifid, UserKeyData userkeydata, SoftwareData softwaredata,
                                                       String transactionId, String method, ProxyConfig proxyConfig) throws IOException,
                                                       ParserConfigurationException, SAXException, XPathExpressionException, TransformerException {
        final Element root = newRequest("QueryTransactionStatusRequest", ifid, userkeydata, softwaredata, "");
        addElement(root, "transactionId", transactionId);
        addElement(root, "returnOriginalRequest", "false");
        LOGGER.debug("{} transaction: {}", method, transactionId);
        final Document respdoc = callService(root, serviceUrl, "queryTransactionStatus", proxyConfig);
        final Map<String, String> retMap = resultMap(respdoc, root);
        final XPath xpath = XPathFactory.newInstance().newXPath();
        if (retMap.get(InvoiceSender.C_ERR_FUNCCODE).equals(InvoiceSender.C_RETCODE_OK)) {
            retMap.put("invoiceStatus", xpath.evaluate("/*/processingResults/processingResult/invoiceStatus", respdoc));
            retMap.put("validationErrorCode", xpath.evaluate("/*/processingResults/processingResult/*/validationErrorCode", respdoc));
        } else {
            retMap.put("invoiceStatus", retMap.get(InvoiceSender.C_ERR_FUNCCODE));
            retMap.put("validationErrorCode", retMap.get(InvoiceSender.C_ERR_CODE));
        }
        return retMap;
    }

    private static String evaluate(String rawxml, String expression) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
        return XPathFactory.newInstance().newXPath().evaluate(expression, getDocumentFromXML(rawxml));
    }

    private static String operationHash(String operation, String base64data) {
        return DigestUtils.sha3_512Hex(operation + base64data).toUpperCase();
    }

    /**
     * Creates the request root with header, user and software; the signature covers the request id,
     * the timestamp, the signature key and the operation hashes given.
     */
    private static Element newRequest(String rootName, String ifid, UserKeyData userkeydata, SoftwareData softwaredata,
                                      String operationHashes) throws ParserConfigurationException {
        final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        final Element root = doc.createElement(rootName);
        root.setAttribute("xmlns", C_API_NS);
        root.setAttribute("xmlns:common", C_COMMON_NS);
        doc.appendChild(root);

        final Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        final String requestId = ifid + now.toEpochMilli() + RandomStringUtils.randomAlphanumeric(8);
        final Element header = addElement(root, "common:header", null);
        addElement(header, "common:requestId", requestId);
        addElement(header, "common:timestamp", C_TIMESTAMP.format(now));
        addElement(header, "common:requestVersion", "3.0");
        addElement(header, "common:headerVersion", "1.0");

        final String signature = requestId + C_SIGNATURE_TIME.format(now) + userkeydata.getSignaturekey() + operationHashes;
        final Element user = addElement(root, "common:user", null);
        addElement(user, "common:login", userkeydata.getLogin());
        addElement(user, "common:passwordHash", DigestUtils.sha512Hex(userkeydata.getPassword()).toUpperCase()).setAttribute("cryptoType", "SHA-512");
        addElement(user, "common:taxNumber", userkeydata.getTaxnumber());
        addElement(user, "common:requestSignature", DigestUtils.sha3_512Hex(signature).toUpperCase()).setAttribute("cryptoType", C_SHA3_512);
        root.appendChild(softwaredata.getSoftware(doc));
        return root;
    }

    private static Element addElement(Element parent, String name, String value) {
        final Element element = parent.getOwnerDocument().createElement(name);
        if (value != null) {
            element.appendChild(parent.getOwnerDocument().createTextNode(value));
        }
        parent.appendChild(element);
        return element;
    }

    private static Document callService(Element root, String serviceUrl, String operation, ProxyConfig proxyConfig)
            throws IOException, TransformerException, ParserConfigurationException, SAXException {
        return getDocumentFromXML(postMessage(root.getOwnerDocument(), serviceUrl, C_SERVICE_PATH + operation, proxyConfig));
    }

    /**
     * Reads the common result values of an answer, with the request id that the request sent.
     */
    private static Map<String, String> resultMap(Document respdoc, Element root) throws XPathExpressionException {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        final Map<String, String> retMap = new HashMap<>();
        retMap.put(InvoiceSender.C_ERR_FUNCCODE, xpath.evaluate("/*/result/funcCode", respdoc));
        retMap.put(InvoiceSender.C_ERR_CODE, xpath.evaluate("/*/result/errorCode", respdoc));
        retMap.put(InvoiceSender.C_ERR_MESSAGE, xpath.evaluate("/*/result/message", respdoc));
        retMap.put("requestId", xpath.evaluate("/*/header/requestId", root));
        retMap.put("transactionId", xpath.evaluate("/*/transactionId", respdoc));
        return retMap;
    }
}
