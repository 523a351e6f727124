/*
 * Command-line entry point: args[0] names the function to run, and the rest supply the keystore
 * password plus, for sendJSON, a method name, URL, optional If-Match value and message file name.
 * sendJSON, getToken, changeEZadanky and setCertSSL need setup.xml and the Store keystore to
 * exist, and all four put the password into PasswCrypto.KEY_STORE_PASSW; the first three then
 * build an Identity and go on only if the password equals its stored value. sendJSON and getToken
 * load the PKCS#12 key pair from the Identity's certificate settings and sign a JWT assertion,
 * which is then either sent with the XML message or saved. Argument and setup problems are shown
 * through FullReplyDialog.
 */
package connector;

import java.io.File;

public class Connector {
    
    public static ServiceType SERVICE_TYPE;

    public static void main(String[] args) {
                
        File setup = new File("./SystemXML/setup.xml");
        File store = new File("./SystemXML/Store");
        String funcName = "";
        String url = "";
        String ifMatchHeader = null;
        String method = "";
        String passw = "";
        String XMLName = "";

        // Accepts one to six arguments; zero, or seven and more, go straight to the wrong-call
        // error at the bottom.
        if (args.length > 0 && args.length < 7) {
            funcName = args[0];
            switch (funcName) {
                case "sendJSON":
                    if (setup.exists() && store.exists()) {
                        if (args.length == 5 || args.length == 6) {
                            method = args[1];
                            url = args[2];
                            // With five arguments there is no If-Match value, so ifMatchHeader
                            // stays null and args[3] and args[4] are the file name and password;
                            // with six, args[3] is the header and the file name and password shift
                            // to args[4] and args[5].
                            if (args.length == 5) {
                                XMLName = args[3];
                                passw = args[4];
                            } else {
                                ifMatchHeader = args[3];
                                XMLName = args[4];
                                passw = args[5];
                            }
                            FullReplyDialog.SENDED_FILE_NAME = XMLName;
                            // Must come before new Identity(), because the constructor decrypts
                            // the stored certificate password through PasswCrypto, which reads
                            // this field.
                            PasswCrypto.KEY_STORE_PASSW = passw;
                            Identity doctor = new Identity();
                            // If the password doesn't match, the branch simply ends; a wrong
                            // keystore password will normally already have made the Identity's
                            // decryption show its error dialog.
                            if (passw.equals(doctor.getPasswStore())) {
                                WaitDialog.printWait();
                                File storeSSL = new File("./cert/MZCRstoreSSL");
                                // The trust store is created only when ./cert/MZCRstoreSSL is
                                // absent, so an existing file is kept.
                                if (!storeSSL.exists())
                                    SetupConnector.createTrustStore();
                                SetupConnector.setProperties(doctor);
                                XMLMessage message = new XMLMessage(XMLName, XMLLoader.loadXML(XMLName));
                                AuthConfig cfg = AuthConfig.fromIdentity(doctor);
                                PfxKeyLoader.KeyMaterial km = PfxKeyLoader.load(cfg.pfxPath, cfg.pfxPassword);
                                String assertion = JwtAssertionFactory.createAssertion(
                                    cfg.clientId, cfg.tokenUrl, km.privateKey, km.certificate);
                                // When the message requires a document, the PDF looked up by the
                                // same XMLName is inserted with its hash before sending; otherwise
                                // the message text is sent as loaded.
                                if (message.getDocumentRequired()) {
                                    byte[] document = XMLLoader.loadDocumentPdf(XMLName);
                                    String messageDoc = XMLMessage.insertDocumentAndHash(message.getMessage(), document);
                                    WSDLConnection.sendXML(doctor, method, url, ifMatchHeader, assertion, messageDoc);
                                } else 
                                    WSDLConnection.sendXML(doctor, method, url, ifMatchHeader, assertion, message.getMessage());
                            } 
                        } else FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);      
                    } else FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setEZadanky", false);
                    break;
                // create JWT assertion and store it locally
                case "getToken": 
                    if (setup.exists() && store.exists()) {
                        if (args.length == 2) {
                            passw = args[1];
                            PasswCrypto.KEY_STORE_PASSW = passw;
                            Identity doctor = new Identity();
                            if (passw.equals(doctor.getPasswStore())) {
                                AuthConfig cfg = AuthConfig.fromIdentity(doctor);
                                PfxKeyLoader.KeyMaterial km = PfxKeyLoader.load(cfg.pfxPath, cfg.pfxPassword);
                                String assertion = JwtAssertionFactory.createAssertion(
                                    cfg.clientId, cfg.tokenUrl, km.privateKey, km.certificate);
                                // Builds the same signed assertion as sendJSON but hands it to
                                // SavePrescription.ulozToken instead of sending it.
                                SavePrescription.ulozToken(assertion);
                            }
                        } else FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);      
                    } else FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setConnector", false);
                    break;
                // wizard for setting credencional and basic app information
                case "setEZadanky": 
                    // Has no setup-file check; the other branches' error text names this call as
                    // the one to run first, and false with null means no loaded Identity is
                    // passed.
                    SetupConnector.setConnector(false, null);
                    break;
                // wizard for setting credencional and basic app information - can be run repeatedly
                case "changeEZadanky": 
                    if (setup.exists() && store.exists()) {
                        if (args.length == 2) {
                            passw = args[1];
                            PasswCrypto.KEY_STORE_PASSW = passw;
                            Identity doctor = new Identity();
                            if (passw.equals(doctor.getPasswStore())) {
                                // Unlike setEZadanky, passes true together with the Identity
                                // loaded from the existing setup.
                                SetupConnector.setConnector(true, doctor);
                            } 
                        } else FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);      
                    } else FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setEZadanky", false);
                    break;
                // function for change SSL certificate between connector and our modul
                case "setCertSSL": 
                    if (setup.exists() && store.exists()) {
                        if (args.length == 2) {
                            passw = args[1];
                            PasswCrypto.KEY_STORE_PASSW = passw;
                            // Only the keystore password is set here; no Identity is built and the
                            // password isn't compared before ChangeCert.change runs.
                            ChangeCert.change(true); 
                        } else FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);      
                    } else FullReplyDialog.printSystemError("Aplikace není nastavena", "Jako první musí být zavolána funkce setEZadanky", false);
                    break; 
                default:  
                    FullReplyDialog.printSystemError("Daná funkce neexistuje", "Kontaktujte poskytovatele", false);
            } // end of switch
        } else FullReplyDialog.printSystemError("Špatné volání aplikace", "Chybný počet argumentů", false);    
        
    }
    
}
