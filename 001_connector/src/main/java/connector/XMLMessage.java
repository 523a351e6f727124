/*
 * Wraps one XML message, either an outgoing one built from a template or an incoming reply, and
 * gets at its contents with SAX and DOM parsers. The outgoing constructor parses the XML into a
 * DOM, writes a fresh UUID, a pkp value (kept or computed through SignXML.signPKP) and a bkp value
 * derived from it, then serialises the document back, validates it against a schema file and
 * records its root element. It stores the name, root element and bkp in static fields, and the
 * reply constructor reads them back, so an outgoing message must be built before its reply. The
 * static lookups use static fields to carry results out of the SAX callbacks, so each call
 * overwrites the last call's result.
 */
package connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLMessage {

    /**
     * Shared between the two constructors: the outgoing one writes these and the reply one copies
     * them, so they hold whatever the most recently built outgoing message left.
     */
    private static String XML_NAME;
    private static String QUERY;
    private static String BKP;

    private String xmlName;
    private String uuid;
    private String type; //eet | lekar
    private String message;
    /**
     * True only when validateXML accepted the message after the identifiers were filled in;
     * replies never set it, so it stays false for them.
     */
    private boolean valid;
    /**
     * Local name of the first element the SAX parser meets, set by getFirstElement; it stays null
     * if parsing fails before any element starts.
     */
    private String rootElement;
    private String replyTo;
    /**
     * Set only by the reply constructor, when an element named Chyba occurs anywhere in the reply.
     */
    private boolean fault = false;
    private String faultNumber;
    private String faultDescription;
    private String bkp;

    /**
     * Builds an outgoing message, and the order of steps matters: the UUID must exist before
     * addUUIDaPKPaBKP writes it into the XML, bkp is copied only after that call has set the
     * static BKP, and validation runs on the rewritten message rather than the caller's template.
     */
    public XMLMessage(String name, String xml, Identity doctor) {
        xmlName = name;
        XML_NAME = name;
        uuid = createUUID();
        type = "lekar";
        message = xml;
        addUUIDaPKPaBKP(doctor);
        // If addUUIDaPKPaBKP failed before reaching its bkp step, BKP still holds the previous
        // message's value, or null if none was built yet.
        bkp = BKP;
        valid = validateXML();
        getFirstElement(xml);
        // Publishes the root element so that the next reply constructor can record it as replyTo.
        QUERY = rootElement;
    }

    /**
     * Builds a reply; xmlName, replyTo and bkp come from the statics of the last outgoing message,
     * and they are null if no outgoing message was built first.
     */
    public XMLMessage(String xml) {
        xmlName = XML_NAME;
        replyTo = QUERY;
        type = "eet";
        message = xml;
        bkp = BKP;
        getFirstElement(xml);
        // elementExist searches this.message, so message must be assigned before this check.
        if (elementExist("Chyba")) { // Byla zjištěna chyba
            // Both lookups match the element name case-insensitively, and the description is only
            // the first text chunk that follows the Chyba start tag.
            faultNumber = getAttributeText("Kod", "Chyba", message);
            faultDescription = getElementText("Chyba", message);
            fault = true;
        }
    }

    public String getType() {
        return type;
    }

    public String getUUID() {
        return uuid;
    }

    public boolean getFault() {
        return fault;
    }

    public String getRootElement() {
        return rootElement;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getMessage() {
        return message;
    }

    public String getXMLName() {
        return xmlName;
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

    public String getBkp() {
        return bkp;
    }

    /**
     * Upper-cases the random UUID so that the value written to the XML and the one returned by
     * getUUID are identical.
     */
    private String createUUID() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Edits the message through a DOM in three guarded steps (uuid, pkp, bkp). Each inner catch
     * reports its own error and throws a bare Exception. The outer catch reports a general error,
     * so message is replaced only when all steps and the serialisation succeed; otherwise the
     * template text stays as it was.
     */
    private void addUUIDaPKPaBKP(Identity doctor) {
        try {
            Document doc;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            // The message is encoded as UTF-8 bytes so that the parser decodes it the same way the
            // other methods in this class do.
            doc = dbf.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(message.getBytes("utf-8"))));

            try {
                // Takes the first Hlavicka element in any namespace; if there is none, or it has
                // no uuid_zpravy attribute, a NullPointerException sends control to the catch.
                NodeList list = doc.getElementsByTagNameNS("*", "Hlavicka");
                Node element = list.item(0);
                NamedNodeMap attrMap = element.getAttributes();
                Node attribute = attrMap.getNamedItem("uuid_zpravy");
                attribute.setTextContent(uuid);
            } catch (Exception ex) {
                FullReplyDialog.printSystemError("Chyba při vyplňování UUID XML - opakujte akci", ex.toString(), false);
                throw new Exception();
            }

            // pkp is read from the original message string, not from the DOM being edited. Those
            // are the same until the end of this method, because message is reassigned only after
            // serialisation.
            String pkp = getElementText("pkp", getMessage());

            if (pkp == null || pkp.trim().isEmpty()) { // Pokud pkp je prázdné, je spočteno
                try {
                    Node dataNode = doc.getElementsByTagNameNS("*", "Data").item(0);
                    // Joins six attributes of the first Data element with "|", e.g. values
                    // a,b,c,d,e,f give "a|b|c|d|e|f"; any missing attribute raises a
                    // NullPointerException and ends the pkp step.
                    String pkpSource = dataNode.getAttributes().getNamedItem("dic_popl").getNodeValue() + "|"
                            + dataNode.getAttributes().getNamedItem("id_provoz").getNodeValue() + "|"
                            + dataNode.getAttributes().getNamedItem("id_pokl").getNodeValue() + "|"
                            + dataNode.getAttributes().getNamedItem("porad_cis").getNodeValue() + "|"
                            + dataNode.getAttributes().getNamedItem("dat_trzby").getNodeValue() + "|"
                            + dataNode.getAttributes().getNamedItem("celk_trzba").getNodeValue();

                    // The computed value replaces the text of the first pkp element and is also
                    // what the bkp step below hashes.
                    pkp = SignXML.signPKP(pkpSource, doctor);

                    NodeList list = doc.getElementsByTagNameNS("*", "pkp");
                    Node element = list.item(0);
                    element.setTextContent(pkp);
                } catch (Exception ex) {
                    FullReplyDialog.printSystemError("Chyba při vyplňování PKP XML - opakujte akci", ex.toString(), false);
                    throw new Exception();
                }
            }

            try {
                // SHA-1 hex is 40 characters, upper-cased here, and it is computed over the bytes
                // returned by Base.decode for pkp.
                String bkpSource = DigestUtils.sha1Hex(Base.decode(pkp)).toUpperCase();
                StringBuilder bkpBuilder = new StringBuilder(bkpSource);
                char ch = '-';
                // The hyphens are inserted from the highest index down, so each insert leaves the
                // earlier positions unchanged: 40 characters become five groups of 8 split by
                // hyphens, 44 characters in all.
                bkpBuilder.insert(32, ch);
                bkpBuilder.insert(24, ch);
                bkpBuilder.insert(16, ch);
                bkpBuilder.insert(8, ch);
                String bkp = bkpBuilder.toString();

                NodeList list = doc.getElementsByTagNameNS("*", "bkp");
                Node element = list.item(0);
                element.setTextContent(bkp);
                // The static BKP is assigned only after the bkp element has been written, which is
                // what the constructors later copy.
                BKP = bkp;
            } catch (Exception ex) {
                FullReplyDialog.printSystemError("Chyba při vyplňování BKP XML - opakujte akci", ex.toString(), false);
                throw new Exception();
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();
            trans.transform(new DOMSource(doc), new StreamResult(os));
            // The serialised whole document replaces message, so every later parse in this class
            // sees the filled-in identifiers.
            message = os.toString("UTF-8");

        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při vyplňování identifikátorů XML - opakujte akci", ex.toString(), false);
        }
    }

    /**
     * Stores the local name of the first element in rootElement, then throws a local exception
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
                    // The localName here is non-empty because the factory is namespace-aware.
                    rootElement = localName;
                    throw new MySAXBreakException();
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
        boolean isValid = false;
        // The path is relative to the process working directory; without the file, the method
        // reports an error and the message counts as invalid.
        File schema1 = new File("./SystemXML/schema1.xsd"); // sablona xsd schematu
        if (schema1.exists()) {
            try {
                SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                Schema schema = factory.newSchema(schema1);
                Validator validator = schema.newValidator();
                validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                validator.validate(new StreamSource(new ByteArrayInputStream(message.getBytes("utf-8"))));
                // This line is reached only when validate returns without throwing, since any
                // schema violation raises a SAXException.
                isValid = true;
            } catch (SAXException e) {
                isValid = false;
                FullReplyDialog.printSystemError("Chyba při kontrole správnosti XML - vytvořte nový XML soubor",
                        "Důvod: " + e.getLocalizedMessage(), false);
            } catch (IOException ex) {
                isValid = false;
                FullReplyDialog.printSystemError("Chyba při hledání XML souboru - soubor neexistuje", ex.toString(), false);
            }
        } else {
            FullReplyDialog.printSystemError("Nenalezeno schéma pro kontrolu XML - volejte správce ", "Adresář ./SystemXML musí obsahovat schéma nschema1.xsd", false);
        }
        return isValid;
    }
}
