/*
 * Reads the setup XML on each construction, decrypting the store and CA certificate passwords
 * through PasswCrypto and keeping the other settings as plain text. NAME_SW and COMMUNICATE_FILE
 * are static and overwritten by every construction; FullReplyDialog and SaveIncome read them, so
 * an Identity must be built before those run.
 */
package connector;

public class Identity {
    /**
     * Starts empty so dialogs shown before any Identity keep their default title.
     */
    public static String NAME_SW = "";
    public static String COMMUNICATE_FILE;
    private  String passwStore; 
    private  String nameCACert; 
    private  String passwCACert;  
    private  String fileCACert;
    private  String broker;
    
    public Identity(){
        String xml = XMLLoader.loadXML("setup");
        NAME_SW = XMLMessage.getElementText("nameSW", xml);
        COMMUNICATE_FILE = XMLMessage.getElementText("communicateFile",xml);
        passwStore = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwStore",xml));        
        nameCACert = XMLMessage.getElementText("nameCACert",xml);
        passwCACert = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwCACert",xml));
        fileCACert = XMLMessage.getElementText("fileCACert",xml);
        broker = XMLMessage.getElementText("broker",xml);
    }
    
    public String getPasswStore(){
        return passwStore;
    }
    
    public String getNameCACert(){
        return nameCACert;
    }
    
    public String getPasswCACert(){
        return passwCACert;
    }
    
    public String getFileCACert(){
        return fileCACert;
    }

    public String getBroker(){
        return broker;
    }
}
