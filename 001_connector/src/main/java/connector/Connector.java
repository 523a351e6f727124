/*
 * Entry point that reads a command word plus up to two arguments and runs sendXML, setEET,
 * changeEET or setCert. The sendXML, changeEET and setCert branches first check that the setup
 * file and Store directory exist, then the argument count, then store the password in PasswCrypto
 * before building an Identity from the setup file. sendXML then loads, validates, signs and sends
 * the message in that order, with errors shown through FullReplyDialog.
 */
package connector;

import java.io.File;

public class Connector {
    
    public static void main(String[] args) {
        File setup = new File("./SystemXML/setup.xml");
        File store = new File("./SystemXML/Store");    
        // Accepts one to three arguments; zero or four and more reach the wrong-call error at the
        // end. Each branch checks its exact count again, so changeEET with three arguments is
        // still rejected.
        if((args.length > 0)&&(args.length < 4)){
            String function = args[0];
            switch (function) {
                case "sendXML":
                    // A missing setup file or Store directory means setup has not been done, and
                    // the message asks for setEET to be called first.
                    if(setup.exists()&&store.exists()){
                        if(args.length == 3){
                            String XMLName = args[1];
                            String password = args[2];
                            // Assigned before Identity is constructed, because Identity's
                            // constructor passes the stored passwords through
                            // PasswCrypto.decryptPassw.
                            PasswCrypto.KEY_STORE_PASSW = password;       
                            Identity doctor = new Identity();   
                            // The given password must equal the decrypted store password; on a
                            // mismatch the branch ends without showing any dialog.
                            if(password.equals(doctor.getPasswStore())){
                                WaitDialog.printWait();  
                                File storeSSL = new File("./cert/EETstoreSSL");
                                // The SSL trust store is created only when absent and before
                                // setProperties, so later runs reuse the existing file.
                                if(!storeSSL.exists()){
                                    SetupConnector.createTrustStore();
                                }
                                SetupConnector.setProperties(doctor);
                                XMLMessage xml = new XMLMessage(XMLName, XMLLoader.loadXML(XMLName), doctor);
                                if(xml.getValid()){                                                
                                    String signedXML = SignXML.sign(xml.getMessage(), doctor);
                                    // SignXML.sign reports failure by returning the text false,
                                    // compared ignoring case, which leads to a signature error
                                    // asking the user to retry.
                                    if(!signedXML.equalsIgnoreCase("false")){
                                        WSDLConnection.sendXML(doctor,signedXML);
                                    }
                                    else{
                                        FullReplyDialog.printSystemError(
                                                "Elektornický podpis neni v pořádku - opakujte akci", 
                                                "Ujistěte se, zda-li máte platný certifikát\n"
                                                + "Pokud problém přetrvává, volejte správce", false);
                                    }
                                }
                            }                            
                        }
                        else{
                            FullReplyDialog.printSystemError("Špatné volání aplikace", 
                                            "Chybný počet argumentů", false);
                        }                                               
                    }
                    else{
                        FullReplyDialog.printSystemError("Aplikace není nastavena", 
                                                "Jako první musí být zavolána funkce setEET", false);
                    }
                    break;
                case "setEET":
                    // Needs no existing setup files or password, being the call the other branches
                    // tell the user to make first.
                    SetupConnector.setConnector(false, null);
                    break;
                case "changeEET":
                    if(setup.exists()&&store.exists()){
                        if(args.length == 2){
                            String password = args[1];
                            PasswCrypto.KEY_STORE_PASSW = password;        
                            Identity doctor = new Identity();
                            if(password.equals(doctor.getPasswStore())){
                                // Same setup routine as setEET, but given true and the Identity
                                // that passed the password check.
                                SetupConnector.setConnector(true,doctor);
                            }
                        }
                        else{
                            FullReplyDialog.printSystemError("Špatné volání aplikace", 
                                            "Chybný počet argumentů", false);
                        }
                    }
                    else{
                        FullReplyDialog.printSystemError("Aplikace není nastavena", 
                                                "Jako první musí být zavolána funkce setEET", false);
                    }
                    break;
                case "setCert":
                    if(setup.exists()&&store.exists()){
                        if(args.length == 2){
                            String passw = args[1];
                            PasswCrypto.KEY_STORE_PASSW = passw;
                            // The password is only stored for PasswCrypto here; it is not compared
                            // with the store password before ChangeCert.change runs.
                            ChangeCert.change();
                        }
                        else{
                            FullReplyDialog.printSystemError("Špatné volání aplikace", 
                                            "Chybný počet argumentů", false);
                        }
                    }
                    else{
                        FullReplyDialog.printSystemError("Aplikace není nastavena", 
                                                "Jako první musí být zavolána funkce setEET", false);
                    }
                    break;
                default:  
                    // Any other command word shows an unknown-function error.
                    FullReplyDialog.printSystemError("Daná funkce neexistuje", "Kontaktujte poskytovatele", false);
                    break;                
            }         
        }
        else{
            FullReplyDialog.printSystemError("Špatné volání aplikace", 
                            "Chybný počet argumentů", false);
        }    
    }
}
