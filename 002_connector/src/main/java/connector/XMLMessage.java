/*
 * Wraps one JSON request read through XMLLoader and keeps its name in the static XML_NAME, under
 * which SavePrescription saves the answer. A request needs a document when a PDF of the same name
 * lies beside it; insertDocumentAndHash adds that PDF to the JSON body as Base64 with its SHA-256
 * hash. getElementText reads the settings out of setup.xml with a SAX parser.
 */
package connector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLMessage {

    public static String XML_NAME;

    private String message;
    private boolean documentRequired;

    public XMLMessage(String name, String text) {
        XML_NAME = name;
        message = text;
        documentRequired = new File(Identity.COMMUNICATE_FILE + "\\" + name + ".pdf").exists();
    }

    public String getMessage() {
        return message;
    }

    public boolean getDocumentRequired() {
        return documentRequired;
    }

    /**
     * Adds the fields dokument (the PDF in Base64) and hash (its SHA-256 in hex) to the end of the
     * JSON object.
     */
    public static String insertDocumentAndHash(String message, byte[] document) {
        String json = message.trim();
        return json.substring(0, json.length() - 1) + ",\"dokument\":\"" + Base.encode(document)
                + "\",\"hash\":\"" + DigestUtils.sha256Hex(document) + "\"}";
    }

    /**
     * Carries the result out of the anonymous handler; getElementText resets it on every call.
     */
    private static String ELEMENT_TEXT = "";

    /**
     * Returns the first text chunk after the start tag of a matching element, or "" if none is
     * found. A later match overwrites an earlier one, so the last matching element wins. If the
     * matching element starts with child elements, the whitespace before its first child is what
     * gets captured.
     */
    public static String getElementText(String element, String xml) {
        ELEMENT_TEXT = "";
        final String hElement = element;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {
                boolean searchElement = false;

                @Override
                public void startElement(String uri, String localName,
                        String qName, Attributes attributes) throws SAXException {
                    // Matches the local name ignoring case and namespace, so "PKP" and "pkp" in
                    // any namespace both count.
                    if (localName.equalsIgnoreCase(hElement)) {
                        searchElement = true;
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    if (searchElement) {
                        // Only one characters callback is kept per match, and the flag is cleared
                        // so that text in later, non-matching elements is ignored.
                        ELEMENT_TEXT = new String(ch, start, length);
                        searchElement = false;
                    }
                }
            };
            saxParser.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))), handler);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            FullReplyDialog.printSystemError("Chyba při hledání " + element + " elementu XML - opakujte akci", e.toString(), false);
        }
        // On a parse error the value found before the error is returned, or "" if nothing was
        // found by then.
        return ELEMENT_TEXT;
    }
}
