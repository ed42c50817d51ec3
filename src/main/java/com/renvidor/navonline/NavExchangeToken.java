/*
 * Caches a decrypted exchange token and its expiry, fetching a new token from the tokenExchange
 * service when needed. getExchangeToken decides whether to refresh. getNewExchangeToken builds and
 * posts the request through NavRestHandler, then hands the reply to parseTokenResponse.
 * parseTokenResponse checks the function code, decrypts the token with the user's exchange key and
 * records when its validity ends. The two fields are the only state, so one instance serves
 * repeated calls with the same credentials.
 */
package com.renvidor.navonline;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class NavExchangeToken implements Serializable {
    private static final long serialVersionUID = -8720949058885487428L;
    /**
     * Tokens count as expired this many seconds before validTo, so a token is not used just as it
     * runs out.
     */
    private static final int C_TOKENTRESHOLD = 30; // seconds of grace before token expire

    private Date validTo;
    /**
     * The empty string means no token has been fetched yet.
     */
    private String exchangeToken = "";
    /**
     * Getter for token valid to
     * @return token valid to
     */
    public Date getValidTo() {
        return validTo;
    }

    /**
     * Method to get exchangetoken. Checks automatically if valid token is present, if not calls for new
     * @param serviceUrl URL of NAV Online service
     * @param ifid ID used to build the token request
     * @param userkeydata UserKeyData object with user keys
     * @param softwaredata object with software data
     * @param singletokenmode true to request a new token on every call
     * @param proxyConfig proxy configuration
     * @return exchanged token
     * @throws ParserConfigurationException parserconfigerror
     * @throws XPathExpressionException if invalid xpath
     * @throws SAXException if sax exception
     * @throws IOException if IO failure
     * @throws TokenParseException if parse errors
     * @throws TransformerFactoryConfigurationError if transformer configuration fails
     * @throws TransformerException if transformation fails
     * @throws InvalidKeyException if the exchange key is invalid
     * @throws NoSuchAlgorithmException if AES is not available
     * @throws NoSuchPaddingException if the padding is not available
     * @throws IllegalBlockSizeException if decryption fails
     * @throws BadPaddingException if decryption fails
     * @throws DatatypeConfigurationException if validity date cannot be parsed
     */
    public String getExchangeToken(String serviceUrl, String ifid, UserKeyData userkeydata, SoftwareData softwaredata, boolean singletokenmode, ProxyConfig proxyConfig) throws ParserConfigurationException, XPathExpressionException, SAXException, IOException, TokenParseException, TransformerFactoryConfigurationError, TransformerException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, DatatypeConfigurationException {
        // Refreshes when forced, when no token is held, or when less than 30 seconds of validity
        // remain; the empty check comes before tokenExpired, which needs validTo to be set.
        if (singletokenmode || (exchangeToken.length()==0) || tokenExpired()) {
            getNewExchangeToken(serviceUrl,ifid, userkeydata,softwaredata, proxyConfig);
        }
        return exchangeToken;
    }

    private void setExhangeToken(String exchangeToken) {
        this.exchangeToken = exchangeToken;
    }

    private void setTokenValidityTo(String tokenValidityTo) throws DatatypeConfigurationException {
        DatatypeFactory dtf = DatatypeFactory.newInstance();
        // Parses an XML Schema dateTime string, honouring its zone offset, into a single instant.
        Calendar validToCalendar = dtf.newXMLGregorianCalendar(tokenValidityTo).toGregorianCalendar();
        this.validTo = validToCalendar.getTime();
    }

    private void parseTokenResponse(Document doc, String exchangeKey) throws XPathExpressionException, TokenParseException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, DatatypeConfigurationException {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();

        String funcCode = xpath.evaluate("/TokenExchangeResponse/result/funcCode", doc);
        // Any function code other than OK aborts before the token is touched, so the previous
        // token and expiry stay as they were; the answer's error code and message give the reason.
        if (!funcCode.equals("OK")) {
            throw new TokenParseException("TokenRequest code failure! " + xpath.evaluate("/*/result/errorCode", doc) + ": " + xpath.evaluate("/*/result/message", doc));
        }

        String encodedExchangeToken = xpath.evaluate("/TokenExchangeResponse/encodedExchangeToken", doc);
        // The raw bytes of the exchange key string form the AES key, so their count must be a
        // valid AES key size of 16, 24 or 32 bytes.
        byte[] keyBytes = exchangeKey.getBytes();
        Key keySpec = new SecretKeySpec(keyBytes, "AES");

        // Plain "AES" takes the provider's default mode and padding; the token arrives
        // Base64-encoded and is decrypted in one doFinal call.
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, keySpec);
        byte[] encryptedToken = Base64.decodeBase64(encodedExchangeToken);
        byte[] decValue = c.doFinal(encryptedToken);

        setExhangeToken(new String(decValue));
        setTokenValidityTo(xpath.evaluate("/TokenExchangeResponse/tokenValidityTo", doc));
    }

    private boolean tokenExpired() {
        // The zone does not change the instant being compared. The check is now plus 30 seconds
        // against validTo, so a token valid until 12:00:20 counts as expired at 11:59:55.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.add(Calendar.SECOND,C_TOKENTRESHOLD);
        Date timestamp = calendar.getTime();
        if (timestamp.compareTo(this.getValidTo())>0) {
            return true;
        } else {
            return false;
        }
    }

    private void getNewExchangeToken(String serviceUrl, String ifid, UserKeyData userkeydata, SoftwareData softwaredata, ProxyConfig proxyConfig) throws ParserConfigurationException, XPathExpressionException, SAXException, IOException, TokenParseException, TransformerFactoryConfigurationError, TransformerException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, DatatypeConfigurationException {
        // NavRestHandler handles the request document, the endpoint call and the response parsing;
        // only the user's exchange key is needed here to decrypt the reply.
        Document doc = NavRestHandler.getExchangeTokenDoc(ifid, userkeydata, softwaredata);
        String respString = NavRestHandler.postMessage(doc,serviceUrl,"/invoiceService/v3/tokenExchange", proxyConfig);
        Document respdoc = NavRestHandler.getDocumentFromXML(respString);
        parseTokenResponse(respdoc,userkeydata.getExchangekey());
    }

}
