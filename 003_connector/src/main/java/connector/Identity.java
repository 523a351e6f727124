/*
 * Holds the connector settings read from the setup XML. These are the clinic code, the service
 * login, the CA alias, the SSL certificate details, the broker values for the RECEPT, POUKAZ and
 * OCKOVANI service types, and a prepared authorization value. The constructor reads everything at
 * once and decrypts passwordUID, aliasCACert and passwSSLCert through PasswCrypto. Connector sets
 * PasswCrypto.KEY_STORE_PASSW before each construction.
 */
package connector;

public class Identity {

    public static final String HARD_CODED_PASSW = "ordin";
    /**
     * NAME_SW and COMMUNICATE_FILE are static and overwritten by every constructed Identity, so
     * they hold the values of the last one loaded.
     */
    public static String NAME_SW = "";
    public static String COMMUNICATE_FILE;
    
    private String codeClinic;
    private String loginUID, passwordUID;
    /**
     * Not read from setup and never changed, so Connector's password check compares against this
     * constant.
     */
    private String passwStore = HARD_CODED_PASSW;
    private String aliasCACert;
    private String nameSSLCert, passwSSLCert, fileSSLCert;
    private String broker, brokerPoukaz, brokerOckovani;
    private String authorization;

    public Identity() {
        // Load elements from setup file
        String xml = XMLLoader.loadXML("setup");
        codeClinic = XMLMessage.getElementText("kodPracoviste", xml);
        loginUID = XMLMessage.getElementText("loginUID", xml);
        passwordUID = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwordUID", xml));
        NAME_SW = XMLMessage.getElementText("nameSW", xml);
        COMMUNICATE_FILE = XMLMessage.getElementText("communicateFile", xml);
        aliasCACert = PasswCrypto.decryptPassw(XMLMessage.getElementText("aliasCACert", xml));
        nameSSLCert = XMLMessage.getElementText("nameSSLCert", xml);
        passwSSLCert = PasswCrypto.decryptPassw(XMLMessage.getElementText("passwSSLCert", xml));
        fileSSLCert = XMLMessage.getElementText("fileSSLCert", xml);
        // Each broker is read from the element named by the service type's getSettingsElement.
        broker = XMLMessage.getElementText(ServiceType.RECEPT.getSettingsElement(), xml);
        brokerPoukaz = XMLMessage.getElementText(ServiceType.POUKAZ.getSettingsElement(), xml);
        brokerOckovani = XMLMessage.getElementText(ServiceType.OCKOVANI.getSettingsElement(), xml);
        // "BASIC " followed by Base.encode of login and password joined by a colon, e.g. login L
        // and password P encode "L:P".
        authorization = "BASIC " + Base.encode(loginUID + ":" + passwordUID);
    }

    public String getCodeClinic() {
        return codeClinic;
    }

    public String getLoginUID() {
        return loginUID;
    }

    public String getPasswordUID() {
        return passwordUID;
    }

    public String getPasswStore() {
        return passwStore;
    }

    public String getAliasCACert() {
        return aliasCACert;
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

    public String getBrokerPoukaz() {
        return brokerPoukaz;
    }

    public String getBrokerOckovani() {
        return brokerOckovani;
    }

    public String getAuthorization() {
        return authorization;
    }
    
}
