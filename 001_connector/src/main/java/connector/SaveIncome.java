/*
 * Writes small result files, named from the message's XML name, into the directory held in
 * Identity.COMMUNICATE_FILE. ulozUdaje stores the fik attribute of Potvrzeni with the Bkp value in
 * name_u.xml and removes any earlier name_u!.xml; ulozUdajePriVypadkuSpojeni stores the pkp
 * element text with Bkp in name_u!.xml. Each output is an Udaje document with two children written
 * by a Transformer, and configuration or transform errors become non-repeatable system errors.
 */
package connector;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SaveIncome {
    public static void ulozUdaje(XMLMessage message){      
        // For XML name A1 the files are A1_u.xml and A1_u!.xml in that directory.
        File dataFile = new File(Identity.COMMUNICATE_FILE + "/" + message.getXMLName() + "_u.xml");
        File pkpFile = new File(Identity.COMMUNICATE_FILE + "/" + message.getXMLName() + "_u!.xml");
        String fik = XMLMessage.getAttributeText("fik","Potvrzeni", message.getMessage());
        // Both files are removed first, so a confirmed result never sits beside an older
        // connection-failure file; delete results are ignored.
        if(dataFile.exists()){
            dataFile.delete();
        }
        if(pkpFile.exists()){
            pkpFile.delete();
        }
        try {       
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("Udaje");
            doc.appendChild(rootElement);
            Element destination = doc.createElement("Fik");
            // The document becomes Udaje with child Fik, then Bkp.
            destination.appendChild(doc.createTextNode(fik));
            rootElement.appendChild(destination);
            Element bkpElement = doc.createElement("Bkp");
            bkpElement.appendChild(doc.createTextNode(message.getBkp()));
            rootElement.appendChild(bkpElement);  
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A Transformer with no output properties copies the DOM unchanged; a StreamResult on
            // a File writes or overwrites that path.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(dataFile);
            transformer.transform(source, result);        
        } catch (ParserConfigurationException pce) {
            // Passed with repeat false, so if no dialog came before, this error becomes the only
            // one of the run.
            FullReplyDialog.printSystemError("Nebyly uloženy udaje tržby - volejte správce", pce.toString(), false);
        } catch (TransformerException tfe) { 
            FullReplyDialog.printSystemError("Nebyly uloženy udaje tržby - volejte správce", tfe.toString(), false);
        }      
    }   
    
    public static void ulozUdajePriVypadkuSpojeni(XMLMessage message){      
        File dataFile = new File(Identity.COMMUNICATE_FILE + "/" + message.getXMLName() + "_u!.xml");
        // The pkp element text from the sent message goes into the Pkp child.
        String fik = XMLMessage.getElementText("pkp", message.getMessage());
        // Only the _u! file is replaced here; an existing _u.xml is left untouched.
        if(dataFile.exists()){
            dataFile.delete();
        }
        try {       
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("Udaje");
            doc.appendChild(rootElement);
            Element destination = doc.createElement("Pkp");
            destination.appendChild(doc.createTextNode(fik));
            rootElement.appendChild(destination);
            Element bkpElement = doc.createElement("Bkp");
            bkpElement.appendChild(doc.createTextNode(message.getBkp()));
            rootElement.appendChild(bkpElement);  
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(dataFile);
            transformer.transform(source, result);        
        } catch (ParserConfigurationException pce) {
            FullReplyDialog.printSystemError("Nebyly uloženy udaje tržby při výpadku spojení - volejte správce", pce.toString(), false);
        } catch (TransformerException tfe) { 
            FullReplyDialog.printSystemError("Nebyly uloženy udaje tržby při výpadku spojení - volejte správce", tfe.toString(), false);
        }      
    }
}
