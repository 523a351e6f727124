/*
 * Swing setup form that collects the doctor code, program name, communication directory, SSL
 * certificate details and two MZCR endpoint URLs. setConnector opens it on the event thread,
 * optionally prefilled from an Identity. Saving snapshots ./SystemXML/Store, lets PasswCrypto
 * create the keystore, writes ./SystemXML/setup.xml and then exits the JVM; on failure it restores
 * the Store bytes and keeps the form open. The static helpers createTrustStore and setProperties
 * share the trust store path ./cert/MZCRstoreSSL and its password literal, so the file one writes
 * is the file the other points the JVM at.
 */
package connector;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class SetupConnector extends javax.swing.JFrame {

    /**
     * Konstruktor - nastaveni formulare
     */
    public SetupConnector() {
        // nastaveni pozice okna na cenetr obrazovky
        Dimension rozmeryObrazovky = Toolkit.getDefaultToolkit().getScreenSize();
        // The location is set before pack, so fixed offsets are used rather than the measured
        // window size; on a 1920x1080 screen the top-left corner lands at (770, 282).
        this.setLocation(rozmeryObrazovky.width / 2 - 190, rozmeryObrazovky.height / 2 - 258);
        initComponents();
    }

    /**
     * Inicializace komponent
     * 
     */
    private void initComponents() {
        //<editor-fold defaultstate="collapsed" desc="Vizuální komponenty ">

        jPanel1 = new javax.swing.JPanel();
        loginLabel = new javax.swing.JLabel();
        brokerLabel = new javax.swing.JLabel();
        loginTextField = new javax.swing.JTextField();
        brokerTextField = new javax.swing.JTextField();
        saveButton = new javax.swing.JButton();
        passwCertLabel = new javax.swing.JLabel();
        passwSSLCertTextField = new javax.swing.JTextField();
        nameCertLabel = new javax.swing.JLabel();
        nameSSLCertTextField = new javax.swing.JTextField();
        nazevProgramuLabel = new javax.swing.JLabel();
        nazevProgramuTextField = new javax.swing.JTextField();
        komunikacniSouborLabel = new javax.swing.JLabel();
        komunikacniSouborTextField = new javax.swing.JTextField();
        cestaSSLCertLabel = new javax.swing.JLabel();
        cestaSSLCertTextField = new javax.swing.JTextField();
        brokerTokenLabel = new javax.swing.JLabel();
        brokerTokenTextField = new javax.swing.JTextField();

        // Closing the window ends the JVM without saving anything.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SÚKL Connector");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Nastavení účtu",
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION,
            new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12)));

        loginLabel.setText("Kód lékaře:");
        loginLabel.setToolTipText("Údaje osoby přidělené MZCR (testovaci 00000000_ExampleAccount)");

        brokerLabel.setText("MZCR URL:");
        brokerLabel.setToolTipText("Příklad testovací: https://gwy-ext-sec-t2.csez.cz/");

        // Production endpoints are prefilled; the tooltips show test endpoints, and fillAttributes
        // overwrites both fields when prefilling.
        brokerTextField.setText("https://api.csez.gov.cz/");

        saveButton.setText("Uložit");
        // A mouse listener fires only on a real mouse click (press and release at one spot);
        // keyboard activation of the button does not trigger saving.
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                saveButtonMouseClicked(evt);
            }
        });

        passwCertLabel.setText("Heslo SSL certifikátu:");
        passwCertLabel.setToolTipText("Heslo SSL certifikátu");

        nameCertLabel.setText("Název SSL certifikátu:");
        nameCertLabel.setToolTipText("Příklad: uzivatel.pfx");

        // Prefills only the suffix, so the user types the certificate file name in front of it.
        nameSSLCertTextField.setText(".pfx");

        nazevProgramuLabel.setText("Název vašeho SW:");
        nazevProgramuLabel.setToolTipText("Název vašeho lékařského software (není povinné)");

        komunikacniSouborLabel.setText("Komunikační adresář:");
        komunikacniSouborLabel.setToolTipText("Absolutní cesta k adresáři, odkud se budou načítat xml recepty a ukládat elektronické recepty.");

        cestaSSLCertLabel.setText("Cesta k SSL cetrifikátu:");
        cestaSSLCertLabel.setToolTipText("Absolutní cesta (Příklad: C:\\Certifikakt\\Osobni)");

        brokerTokenLabel.setText("Token URL:");
        brokerTokenLabel.setToolTipText("Příklad testovací: https://jsuint-auth-t2.csez.cz/connect/token");

        brokerTokenTextField.setText("https://jsuint-auth-ez.csez.cz/connect/token");

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Each row is label, fixed gap and field; the differing gap widths (26, 18, 61, 20, 16)
        // line the fields up under labels of different lengths. The two URL labels share a
        // parallel group so their fields start in the same column.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(nazevProgramuLabel)
                        .addGap(26, 26, 26)
                        .addComponent(nazevProgramuTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(komunikacniSouborLabel)
                        .addGap(18, 18, 18)
                        .addComponent(komunikacniSouborTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 256, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(loginLabel)
                        .addGap(61, 61, 61)
                        .addComponent(loginTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(passwCertLabel)
                        .addGap(20, 20, 20)
                        .addComponent(passwSSLCertTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(nameCertLabel)
                        .addGap(16, 16, 16)
                        .addComponent(nameSSLCertTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(cestaSSLCertLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(cestaSSLCertTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(brokerLabel)
                            .addComponent(brokerTokenLabel))
                        .addGap(40, 40, 40)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(brokerTokenTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE)
                            .addComponent(brokerTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 299, Short.MAX_VALUE)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(141, 141, 141)
                        .addComponent(saveButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 182, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // Rows run top to bottom as login, program name, directory, certificate name, password,
        // certificate path, broker URL, token URL, then the save button, which is not the order
        // the components are created in.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(loginLabel)
                    .addComponent(loginTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nazevProgramuLabel)
                    .addComponent(nazevProgramuTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(komunikacniSouborLabel)
                    .addComponent(komunikacniSouborTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(26, 26, 26)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nameCertLabel)
                    .addComponent(nameSSLCertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwSSLCertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwCertLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cestaSSLCertLabel)
                    .addComponent(cestaSSLCertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(brokerLabel)
                    .addComponent(brokerTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(brokerTokenLabel)
                    .addComponent(brokerTokenTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(saveButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        brokerTokenLabel.getAccessibleContext().setAccessibleDescription("");

        // The content pane holds only the titled panel, stretched in both directions.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // Sizes the frame to the preferred sizes of the layout just built.
        pack();
    }// </editor-fold>                        

    /**
     * Ulozi hodnoty do souboru setup, uzavre okno formulare a ukonci aplikaci; pri chybe zustane
     * dialog s chybou, jehoz OK aplikaci ukonci
     */
    private void saveButtonMouseClicked(java.awt.event.MouseEvent evt) {                                        
        // Assigned before createSetupXML so the value is in place when that method calls
        // PasswCrypto.createKeystore and encryptPassw.
        PasswCrypto.KEY_STORE_PASSW = Identity.HARD_CODED_PASSW;
        
        // On failure the error dialog has already been shown inside createSetupXML, and the form
        // stays open so the user can retry.
        if (!createSetupXML()) {
            return;
        }
        this.dispose();
        // Exits with status 0 after a successful save; the settings take effect only when the
        // application is started again.
        System.exit(0);
    }                                       

    /**
     * Metoda pro volání formuláře
     * @param fill 
     * @param doctor
     */
    public static void setConnector(final boolean fill, final Identity doctor) {
        // Swing components must be built on the event dispatch thread; this call returns at once
        // and the form appears later.
        java.awt.EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                SetupConnector setup = new SetupConnector();
                
                // With fill false the fields keep the defaults from initComponents and doctor is
                // never read.
                if (fill) {
                    setup.fillAttributes(doctor);
                }
                
                setup.setVisible(true);
            }
        });
    }

    /**
     * Vytvoří Xml ve kterém si uchovává konfigurace od lékaře; při chybě vrátí false a ponechá
     * původní setup.xml i Store
     */
    private boolean createSetupXML() {
        
        // Both paths are relative, so they resolve against the process working directory.
        File setupXML = new File("./SystemXML/setup.xml");
        File store = new File("./SystemXML/Store");
        // Stays null when no Store existed, in which case nothing is written back on failure.
        byte[] oldStore = null;

        try {
            if (store.exists()) {
                // The existing keystore is read before createKeystore runs so that a later
                // exception can put these bytes back.
                oldStore = Files.readAllBytes(store.toPath());
            }
            PasswCrypto.createKeystore();
            
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = docBuilder.newDocument();
            // The element order and names below make up the setup.xml format: loginUID, nameSW,
            // communicateFile, nameSSLCert, passwSSLCert, fileSSLCert, brokerUrl, brokerTokenUrl.
            // Empty fields produce empty elements.
            Element rootElement = doc.createElement("setup");

            doc.appendChild(rootElement);

            Element loginUID = doc.createElement("loginUID");
            loginUID.appendChild(doc.createTextNode(loginTextField.getText()));
            rootElement.appendChild(loginUID);

            Element nameSW = doc.createElement("nameSW");
            nameSW.appendChild(doc.createTextNode(nazevProgramuTextField.getText()));
            rootElement.appendChild(nameSW);
            
            Element communicateFile = doc.createElement("communicateFile");
            communicateFile.appendChild(doc.createTextNode(komunikacniSouborTextField.getText()));
            rootElement.appendChild(communicateFile);

            Element nameSSLCert = doc.createElement("nameSSLCert");
            nameSSLCert.appendChild(doc.createTextNode(nameSSLCertTextField.getText()));
            rootElement.appendChild(nameSSLCert);

            Element passwSSLCert = doc.createElement("passwSSLCert");
            // The certificate password is the only value passed through PasswCrypto.encryptPassw;
            // every other field is stored exactly as typed.
            passwSSLCert.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(passwSSLCertTextField.getText())));
            rootElement.appendChild(passwSSLCert);
            
            Element fileSSLCert = doc.createElement("fileSSLCert");
            fileSSLCert.appendChild(doc.createTextNode(cestaSSLCertTextField.getText()));
            rootElement.appendChild(fileSSLCert);
            
            Element broker = doc.createElement("brokerUrl");
            broker.appendChild(doc.createTextNode(brokerTextField.getText()));
            rootElement.appendChild(broker);

            Element brokerToken = doc.createElement("brokerTokenUrl");
            brokerToken.appendChild(doc.createTextNode(brokerTokenTextField.getText()));
            rootElement.appendChild(brokerToken);
            
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(setupXML);

            if (setupXML.exists()) {
                setupXML.delete();
            }
            // Uses default transformer settings, so the XML is written without indentation.
            transformer.transform(source, result);
            return true;
        } catch (Exception e) {
            try {
                // Any exception from createKeystore onward lands here, including failures while
                // building or writing the XML, and the snapshot is written back over Store.
                if (oldStore != null) {
                    Files.write(store.toPath(), oldStore);
                }
            } catch (IOException ex) {
                // chyba ulozeni se ohlasi nize tak jako tak
            }
            // Reports the failure and returns false so saveButtonMouseClicked leaves the form
            // open.
            FullReplyDialog.printSystemError("Chyba nastavení aplikace - opakujte akci", "Pokud problém přetrvává, volejte správce\n" + e.toString(), false);
            return false;
        }
    }

    /**
     * Limits HTTPS to TLSv1.2 and points the default SSL trust store at the file written by
     * createTrustStore, using the same password. The default SSL context reads these properties
     * when it is first initialised, so this must run before the first HTTPS connection.
     */
    public static void setProperties(Identity doctor) {
        System.setProperty("https.protocols", "TLSv1.2");
        
        System.setProperty("javax.net.ssl.trustStore","./cert/MZCRstoreSSL");
    	System.setProperty("javax.net.ssl.trustStorePassword","changeit");
    }
    
    /**
     * Metoda plní komponenty formuláře daty z objektu Identity
     * 
     */
    public void fillAttributes(Identity doctor) {
        // The program name and communication directory come from static Identity fields; the other
        // values come from the doctor object.
        loginTextField.setText(doctor.getLoginUID());

        nazevProgramuTextField.setText(Identity.NAME_SW);
        komunikacniSouborTextField.setText(Identity.COMMUNICATE_FILE);
        nameSSLCertTextField.setText(doctor.getNameSSLCert());
        // The password is shown as returned by getPasswSSLCert.
        passwSSLCertTextField.setText(doctor.getPasswSSLCert());
        cestaSSLCertTextField.setText(doctor.getFileSSLCert());

        brokerTextField.setText(doctor.getBroker());
        brokerTokenTextField.setText(doctor.getBrokerToken());
    }
    
    /**
     * Metoda pro vytvoří Truststore
     */
    public static void createTrustStore() {
        try{
    		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore in memory instead of reading a file.
            trustStore.load(null);
            
            InputStream fis = new FileInputStream("./cert/GeoTrust.cer"); 
            BufferedInputStream bis = new BufferedInputStream(fis); 
        
            CertificateFactory cf = CertificateFactory.getInstance("X.509"); 
            // Reads successive certificates from the file while bytes remain, so one file can hold
            // several. Each alias is "fiddler" plus the bytes still unread; these counts fall with
            // every certificate read, so the aliases differ. For two certificates the first might
            // get "fiddler1400" and the last "fiddler0".
            while (bis.available() > 0) { 

                Certificate cert = cf.generateCertificate(bis); 
                trustStore.setCertificateEntry("fiddler" + bis.available(), cert); 
            } 
            FileOutputStream fos = new FileOutputStream("./cert/MZCRstoreSSL");
            // The path and password written here must match the values set in setProperties, or
            // the JVM will not find or open this trust store.
            trustStore.store(fos, "changeit".toCharArray());
            fos.close(); 
        } catch (Exception e) {
            
            // Failure is only reported; no trust store file is written, and the caller is not
            // told.
            FullReplyDialog.printSystemError("Nepodařilo vytvořit uložiště pro MZCR SSL certifikát (MZCRstoreSSL) - opakujte akci", "Zkontrolujte, jestli se nachází kořenový certifikát MZCR ve složce certifikátů (./cert/GeoTrust.cer)\nPokud problém přetrvává, volejte správce\n" + e.toString(), false);
        }    	
    }
    
    //<editor-fold defaultstate="collapsed" desc="Generated Variables">
    private javax.swing.JLabel brokerLabel;
    private javax.swing.JLabel brokerTokenLabel; 
    /**
     * Holds brokerUrl in setup.xml.
     */
    private javax.swing.JTextField brokerTextField;   
    /**
     * Holds brokerTokenUrl in setup.xml.
     */
    private javax.swing.JTextField brokerTokenTextField;  
    private javax.swing.JLabel cestaSSLCertLabel;
    /**
     * Holds fileSSLCert, the directory of the certificate.
     */
    private javax.swing.JTextField cestaSSLCertTextField;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel komunikacniSouborLabel;
    /**
     * Holds communicateFile, the directory used for exchanging files.
     */
    private javax.swing.JTextField komunikacniSouborTextField;
    private javax.swing.JLabel loginLabel;
    private javax.swing.JTextField loginTextField;
    private javax.swing.JLabel nameCertLabel;
    /**
     * Holds nameSSLCert, prefilled with ".pfx".
     */
    private javax.swing.JTextField nameSSLCertTextField;
    private javax.swing.JLabel nazevProgramuLabel;
    private javax.swing.JTextField nazevProgramuTextField;
    private javax.swing.JLabel passwCertLabel;
    /**
     * Holds the plain certificate password; only the encrypted form goes into setup.xml.
     */
    private javax.swing.JTextField passwSSLCertTextField;
    private javax.swing.JButton saveButton;       
    
    //</editor-fold>
}
