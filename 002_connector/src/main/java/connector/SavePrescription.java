/*
 * Writes text received from MZCR as UTF-8 files in the directory held in
 * Identity.COMMUNICATE_FILE, deleting any file of the same name first so the content is fully
 * replaced. ulozOdpoved saves the response as XMLMessage.XML_NAME plus "_resp.xml" and then ends
 * the JVM whether or not the write worked. ulozToken saves token.txt and returns normally. Both
 * report write or close failures through FullReplyDialog.printSystemError.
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
     * Metoda ulozi odpoved od MZCR do komunikacniho adresare a ukonci aplikaci
     * @param message 
     */
    public static void ulozOdpoved(String message) {

        Writer out = null;
        try {
            // COMMUNICATE_FILE is treated as a directory, so with XML_NAME "rp1" the path becomes
            // COMMUNICATE_FILE/rp1_resp.xml.
            File file = new File(Identity.COMMUNICATE_FILE+File.separator+XMLMessage.XML_NAME + "_resp.xml");
    
            if (file.exists()) {
                file.delete();
            }
    
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
            out.append(message);
            
            out.flush();
            // The second close in finally has no effect on an already closed BufferedWriter; it
            // only matters when append or flush threw first.
            out.close();
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při ukládání zprávy od MZCR - volejte správce", ex.toString(), false);
        }  finally {
           if (out != null) {
               try {
                  out.close();
               } catch (IOException ex) {
                    FullReplyDialog.printSystemError("Chyba při zavírání writeru do souboru - volejte správce", ex.toString(), false);
               }
           }
            
           // Being inside finally, the exit runs after success and after any reported error alike,
           // so callers never regain control.
           System.exit(0);
        }
    } 
    
    /**
     * Same delete-then-write steps as ulozOdpoved, but the file name is fixed and the application
     * keeps running afterwards.
     */
    public static void ulozToken(String token) {

        Writer out = null;
        try {
            File file = new File(Identity.COMMUNICATE_FILE+File.separator+"token.txt");
    
            if (file.exists()) {
                file.delete();
            }
    
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
            out.append(token);
            
            out.flush();
            out.close();
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při ukládání tokenu - volejte správce", ex.toString(), false);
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
