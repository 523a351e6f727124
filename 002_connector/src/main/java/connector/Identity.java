/*
 * Reads the connector settings from the setup XML on each construction and exposes them through
 * getters, decrypting the certificate password on the way, so PasswCrypto.KEY_STORE_PASSW must
 * already be set. The static NAME_SW and COMMUNICATE_FILE are overwritten by every new instance
 * and read elsewhere, for example as the dialog title.
 */
package connector;

public class Identity {
     
    public static final String HARD_CODED_PASSW = "ordin";
    
    public static String NAME_SW = "";
    public static String COMMUNICATE_FILE;
    private String loginUID;
    /**
     * Always this fixed constant, never read from the XML; Connector compares the command-line
     * password with it.
     */
    private String passwStore = HARD_CODED_PASSW;
    private String nameSSLCert;
    private String passwSSLCert;
    private String fileSSLCert;
    private String broker;
    private String brokerToken;
    
    public Identity() {
        // nacist XML soubor
        String xml = XMLLoader.loadXML("setup");
        loginUID = XMLMessage.getElementText("loginUID", xml);
        NAME_SW = XMLMessage.getElementText("nameSW", xml);
        COMMUNICATE_FILE = XMLMessage.getElementText("communicateFile", xml);
        nameSSLCert = XMLMessage.getElementText("nameSSLCert", xml);
        // desifrovat heslo certifikatu
        passwSSLCert = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwSSLCert", xml));
        fileSSLCert = XMLMessage.getElementText("fileSSLCert", xml);
        broker = XMLMessage.getElementText("brokerUrl", xml);
        brokerToken = XMLMessage.getElementText("brokerTokenUrl", xml);
    }

    public String getLoginUID() {
        return loginUID;
    }

    public String getPasswStore() {
        return passwStore;
    }

    public String getNameSSLCert() {
        return nameSSLCert;
    }

    public String getPasswSSLCert() {
        return passwSSLCert;
    }

    public String getFileSSLCert() {
        return fileSSLCert;
    }

    public String getBroker() {
        return broker;
    }
    
    public String getBrokerToken() {
        return brokerToken;
    }
    
}
