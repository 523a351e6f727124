/*
 * Reads an XML file into one string, taking it from the communication directory except for setup,
 * which comes from ./SystemXML; errors are reported through FullReplyDialog. nactiDoklady shows
 * the documents that SavePrescription.ulozUdaje keeps in the doklady folder of the communication
 * directory.
 */
package connector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

public class XMLLoader {
    
    // Loads xml from the source
    // Nacita z komunikacniho adresare, setup.xml ze slozky SystemXML
    public static String loadXML (String name) {
        // File with xml
        String xml = "";
        
        // The path is joined with a backslash separator; a name of setup in any letter case
        // switches to ./SystemXML/setup.xml instead.
        File file = new File(Identity.COMMUNICATE_FILE + "\\" + name + ".xml");
        if (name.equalsIgnoreCase("setup")) // Pro setup.xml
             file = new File("./SystemXML/" + name + ".xml");
        
        // If exists file
        if (file.exists()) {

            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
                String str;
                // Lines are joined with no separator, so line breaks are dropped: the lines <a>
                // and <b/></a> yield <a><b/></a>.
                while ((str = in.readLine()) != null) {
                    xml += str;
                }
                in.close();
                
            } catch (Exception ex) {
                FullReplyDialog.printSystemError("Chyba při načítání XML", ex.toString(), false);
            }
        } else {
            FullReplyDialog.printSystemError("Chyba při načítání XML", "Zadaný soubor " + file + " neexistuje.", false);
        }
        // Empty string when the file is missing; on a read error, the lines read before it.
        return xml; // return file with xml
    }

    // Vypise doklady ulozene v adresari doklady komunikacniho adresare
    public static void nactiDoklady() {
        String printout = "";
        File[] doklady = new File(Identity.COMMUNICATE_FILE + File.separator + "doklady").listFiles();
        if (doklady != null) {
            Arrays.sort(doklady);
            try {
                for (File doklad : doklady) {
                    printout += FullReplyDialog.printPrescription(new String(Files.readAllBytes(doklad.toPath()), "utf-8")) + "\n";
                }
            } catch (Exception ex) {
                FullReplyDialog.printSystemError("Chyba při načítání dokladů", ex.toString(), false);
            }
        }
        FullReplyDialog.printSystemReply(printout.isEmpty() ? "Nejsou uloženy žádné založené doklady" : printout);
    }
}
