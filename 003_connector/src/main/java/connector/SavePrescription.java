/*
 * Saves the answers of SUKL in the communication directory as <name>_resp.xml, and keeps each
 * created or changed document as doklady/<ID_Dokladu>.xml until it is cancelled.
 */
package connector;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class SavePrescription {

    /**
     * Metoda ulozi odpoved od SUKL do komunikacniho adresare
     * @param message 
     */
    public static void ulozOdpovedSuklu(XMLMessage message) {
        uloz(new File(Identity.COMMUNICATE_FILE + File.separator + XMLMessage.XML_NAME + "_resp.xml"), message.getMessage());
    }

    /**
     * Metoda ulozi udaje zalozeneho nebo zmeneneho dokladu do adresare doklady
     * @param message odpoved SUKL
     */
    public static void ulozUdaje(XMLMessage message) {
        File doklady = new File(Identity.COMMUNICATE_FILE + File.separator + "doklady");
        doklady.mkdirs();
        String id = XMLMessage.getElementText("ID_Dokladu", message.getMessage());
        uloz(new File(doklady, id + ".xml"), "<Doklad><ID_Dokladu>" + id + "</ID_Dokladu><Zprava>" + XMLMessage.XML_NAME
                + "</Zprava><Odpoved>" + message.getRootElement() + "</Odpoved><Prijato>"
                + XMLMessage.getElementText("Prijato", message.getMessage()) + "</Prijato></Doklad>");
    }

    /**
     * Metoda vymaze udaje zruseneho dokladu
     * @param message odpoved SUKL
     */
    public static void vymazUdaje(XMLMessage message) {
        new File(Identity.COMMUNICATE_FILE + File.separator + "doklady" + File.separator
                + XMLMessage.getElementText("ID_Dokladu", message.getMessage()) + ".xml").delete();
    }

    private static void uloz(File file, String text) {
        Writer out = null;
        try {
            if (file.exists()) {
                file.delete();
            }
    
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
            out.append(text);
            
            out.flush();
            out.close();
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při ukládání zprávy od SUKL - volejte správce", ex.toString(), false);
        }  finally {
           if (out != null) {
               try {
                  out.close();
               } catch (IOException ex) {
                    FullReplyDialog.printSystemError("Chyba při zavírání writeru do souboru - volejte správce", ex.toString(), false);
               }
           }
        }
    }
}
