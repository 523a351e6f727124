/*
 * Command-line entry point that dispatches on the first argument to send an XML message, list
 * created documents, run first setup, change setup, or change the CA or SSL certificate. Every
 * command except setERecept first requires ./SystemXML/setup.xml and ./SystemXML/Store to exist
 * and then checks its exact argument count. Commands that take a password put it in
 * PasswCrypto.KEY_STORE_PASSW before building an Identity or calling ChangeCert. Errors are
 * reported through FullReplyDialog and end main.
 */
package connector;

import java.io.File;

public class Connector {

    /**
     * Assigned only by the sendXML branch, from the matched ServiceType; other commands leave it
     * unset.
     */
    public static ServiceType SERVICE_TYPE;
    
    /**
     *
     * Application argument types:
     *
     * setERecept                                            - Nastaveni systemoveho konektoru
     * changeERecept args[1] - passwordCertStore             - Zmena nastaveni systemoveho konektoru
     * setCertCA args[1] - passwordCertStore                 - Spusti dialog pro zmenu cert. CA
     * setCertSSL args[1] - passwordCertStore                - Spusti dialog pro zmenu SSL cert
     * vypisZalozeneDoklady args[1] - passwordCertStore      - Vypise zalozene doklady
     * sendXML service xmlName password                      - Posle XML
     * sendXML service endpointSuffix xmlName password       - Posle XML, treti parametr je suffix endpointu
     *
     */
    public static void main(String[] args) {
        File setup = new File("./SystemXML/setup.xml");
        File store = new File("./SystemXML/Store");
        String endpointSuffix = "";

        // Rejects zero arguments or six or more; each command then checks its own exact count.
        if (args.length <= 0 || args.length >= 6) {
            FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
            return;
        }
        
        switch (args[0]) {
            case "sendXML":
                if (!setup.exists() || !store.exists()) {
                    FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
                    return;
                }
                if (args.length != 4 && args.length != 5) {
                    FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                    return;
                }
                String service = args[1];
                ServiceType[] allowedTypes = ServiceType.values();
                boolean serviceTypeAllowed = false;
                // Compares service names ignoring case and does not break, so the last matching
                // value is the one kept.
                for (int i = 0; i < allowedTypes.length; i++) {
                    if (allowedTypes[i].getName().equalsIgnoreCase(service)) {
                        SERVICE_TYPE = allowedTypes[i];
                        serviceTypeAllowed = true;
                    }
                }
                if (!serviceTypeAllowed) {
                    FullReplyDialog.printSystemError("Špatné volání aplikace", "Neznámý typ služby pro zaslání zprávy", false);
                    return;
                }
                String XMLName, password;
                // Four arguments leave the endpoint suffix empty; five put it first, e.g. "sendXML
                // S X F P" gives suffix X, XML name F and password P.
                if (args.length == 4) {
                    XMLName = args[2];
                    password = args[3];
                } else {
                    endpointSuffix = args[2];
                    XMLName = args[3];
                    password = args[4];
                }
                
                // Stored globally before the Identity is constructed, because the Identity is
                // built right after and read from setup.
                PasswCrypto.KEY_STORE_PASSW = password;

                Identity doctor = new Identity();
                // A password that differs from the identity's store password ends main silently,
                // without any dialog.
                if (!password.equals(doctor.getPasswStore())) {
                    return;
                }
                WaitDialog.printWait();
                
                // Creates the trust store file if it is absent, before setProperties is applied
                // with the loaded identity.
                File storeSSL = new File("./cert/SUKLstoreSSL");
                if (!storeSSL.exists()) {
                    SetupConnector.createTrustStore();
                }
                SetupConnector.setProperties(doctor);
                
                // Nothing is sent when the loaded message is not valid.
                XMLMessage xml = new XMLMessage(XMLName, XMLLoader.loadXML(XMLName), endpointSuffix);
                if (xml.getValid()) {
                    if (xml.getSignatureRequired()) {
                        String signedXML = SignXML.sign(xml.getMessage(), doctor);
                        // SignXML.sign reports failure by returning the text "false" (compared
                        // ignoring case), which shows the signature error instead of sending.
                        if (!signedXML.equalsIgnoreCase("false")) {
                            WSDLConnection.sendXML(doctor, endpointSuffix, signedXML);
                        } else {
                            FullReplyDialog.printSystemError("Elektornický podpis neni v pořádku - opakujte akci", "Ujistěte se, zda-li máte platný certifikát\nPokud problém přetrvává, volejte správce", false);
                        }
                    } else {
                        WSDLConnection.sendXML(doctor, endpointSuffix, xml.getMessage());
                    }
                }
                break;
            case "vypisZalozeneDoklady":
                if (!setup.exists() || !store.exists()) {
                    FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
                    return;
                }
                if (args.length != 2) {
                    FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                    return;
                }
                password = args[1];
                
                PasswCrypto.KEY_STORE_PASSW = password;

                doctor = new Identity();
                if (!password.equals(doctor.getPasswStore())) {
                    return;
                }
                WaitDialog.printWait();
                XMLLoader.nactiDoklady();
                break;
            case "setERecept":
                // First setup needs no existing files and no password; setConnector gets false and
                // no identity here, whereas changeERecept passes true and the loaded identity.
                SetupConnector.setConnector(false, null);
                break;
            case "changeERecept":
                if (!setup.exists() || !store.exists()) {
                    FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
                    return;
                }
                if (args.length != 2) {
                    FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                    return;
                }
                password = args[1];
                
                PasswCrypto.KEY_STORE_PASSW = password;

                doctor = new Identity();
                if (!password.equals(doctor.getPasswStore())) {
                    return;
                }
                SetupConnector.setConnector(true, doctor);
                break;
            case "setCertCA":
                if (!setup.exists() || !store.exists()) {
                    FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
                    return;
                }
                if (args.length != 2) {
                    FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                    return;
                }
                String passw = args[1];
                
                PasswCrypto.KEY_STORE_PASSW = passw;
                
                // The password is only stored here, not compared; ChangeCert.change gets false for
                // the CA certificate and true for the SSL one.
                ChangeCert.change(false);
                break;
            case "setCertSSL":
                if (!setup.exists() || !store.exists()) {
                    FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setERecept", false);
                    return;
                }
                if (args.length != 2) {
                    FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);
                    return;
                }
                passw = args[1];
               
                PasswCrypto.KEY_STORE_PASSW = passw;
                
                ChangeCert.change(true);
                break;
            default:
                FullReplyDialog.printSystemError("Daná funkce neexistuje", "Kontaktujte poskytovatele", false);
                break;
        }
    }

}
