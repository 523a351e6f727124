/*
 * Wraps one XML message, either an outgoing one read through XMLLoader or an incoming answer, and
 * gets at its contents with SAX and DOM parsers. An outgoing message is valid when it parses as
 * XML; it needs the doctor's signature when it creates or changes a document (root element
 * Zalozeni... or Zmena...). Its name stays in the static XML_NAME, under which SavePrescription
 * saves the answer. An answer is a fault when it holds a Chyba element and a warning when it holds
 * Varovani; the element's Kod attribute and text are the fault number and description.
 */
package connector;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLMessage {

    public static String XML_NAME;

    private String message;
    private boolean valid;
    private boolean signatureRequired;
    private String rootElement;
    private boolean fault = false;
    private boolean warning = false;
    private String faultNumber;
    private String faultDescription;

    /**
     * Builds an outgoing message; the endpoint suffix chooses only the address it is sent to.
     */
    public XMLMessage(String name, String xml, String endpointSuffix) {
        XML_NAME = name;
        message = xml;
        valid = validateXML();
        if (valid) {
            getFirstElement(xml);
            signatureRequired = rootElement.startsWith("Zalozeni") || rootElement.startsWith("Zmena");
        }
    }

    /**
     * Builds an answer of the last outgoing message.
     */
    public XMLMessage(String xml) {
        message = xml;
        getFirstElement(xml);
        fault = elementExist("Chyba");
        warning = !fault && elementExist("Varovani");
        if (fault || warning) {
            String element = fault ? "Chyba" : "Varovani";
            faultNumber = getAttributeText("Kod", element, message);
            faultDescription = getElementText(element, message);
        }
    }

    public boolean getFault() {
        return fault;
    }

    public boolean getWarning() {
        return warning;
    }

    public String getRootElement() {
        return rootElement;
    }

    public String getMessage() {
        return message;
    }

    public String getFaultNumber() {
        return faultNumber;
    }

    public String getFaultDescription() {
        return faultDescription;
    }

    public boolean getValid() {
        return valid;
    }

    public boolean getSignatureRequired() {
        return signatureRequired;
    }

    /**
     * Stores the local name of the first element outside the SOAP envelope in rootElement, then throws a local exception
     * from the handler to stop parsing at once instead of reading the rest of the document.
     */
    private void getFirstElement(String xml) {
        // Thrown to stop parsing after the first element
        class MySAXBreakException extends SAXException {
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {

                @Override
                public void startElement(String uri, String localName,
                        String qName, Attributes attributes) throws SAXException {
                    // The localName here is non-empty because the factory is namespace-aware. The
                    // SOAP Envelope, Header and Body around an answer are skipped.
                    if (!uri.equals("http://schemas.xmlsoap.org/soap/envelope/")) {
                        rootElement = localName;
                        throw new MySAXBreakException();
                    }
                }
            };
            saxParser.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))), handler);
        } catch (MySAXBreakException e) {
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            FullReplyDialog.printSystemError("Chyba při hledání root elementu XML - opakujte akci", ex.toString(), false);
        }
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

    private static boolean ELEMENT_EXIST = false;

    /**
     * Parses this instance's message, not an argument, and stops at the first element whose local
     * name matches ignoring case, via the same break-exception approach as getFirstElement.
     */
    public boolean elementExist(String element) {
        ELEMENT_EXIST = false;
        final String hElement = element;
        // Thrown to stop parsing once the element is found
        class MySAXBreakException extends SAXException {
        }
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
                    if (localName.equalsIgnoreCase(hElement)) {
                        searchElement = true;
                        ELEMENT_EXIST = searchElement;
                        throw new MySAXBreakException();
                    }
                }

            };
            // A match is signalled by the local exception caught below, so ELEMENT_EXIST stays
            // true only on that path.
            saxParser.parse(new InputSource(new ByteArrayInputStream(message.getBytes("utf-8"))), handler);
        } catch (MySAXBreakException e) {
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            FullReplyDialog.printSystemError("Chyba při hledání " + element + " elementu XML - opakujte akci", ex.toString(), false);
        }
        return ELEMENT_EXIST;
    }

    private static String ATTRIBUT_TEXT = "";

    /**
     * Returns the named attribute of the last element whose local name matches ignoring case; SAX
     * Attributes.getValue gives null when that element lacks the attribute.
     */
    public static String getAttributeText(String attribut, String element, String xml) {
        final String hElement = element;
        final String hAttribut = attribut;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            DefaultHandler handler = new DefaultHandler() {

                @Override
                public void startElement(String uri, String localName,
                        String qName, Attributes attributes) throws SAXException {
                    if (localName.equalsIgnoreCase(hElement)) {
                        ATTRIBUT_TEXT = attributes.getValue(hAttribut);
                    }
                }
            };
            saxParser.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))), handler);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            FullReplyDialog.printSystemError("System: Chyba při hledání chybového elementu XML - opakujte akci", e.toString(), false);
        }
        return ATTRIBUT_TEXT;
    }

    private boolean validateXML() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(message.getBytes("utf-8"))));
            return true;
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Chyba při kontrole správnosti XML - vytvořte nový XML soubor",
                    "Důvod: " + e.getLocalizedMessage(), false);
            return false;
        }
    }
}
