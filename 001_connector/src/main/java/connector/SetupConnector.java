/*
 * Shows a Swing form for the connector's settings and saves them: the click handler stores the
 * entered doctor password in PasswCrypto, rebuilds ./SystemXML/setup.xml from the text fields, and
 * then ends the JVM; after a failed save the error dialog's OK ends it. Both passwords pass
 * through PasswCrypto.encryptPassw before they are written.
 * setConnector opens the form on the event thread, optionally prefilled from an Identity through
 * fillAttributes. The static createTrustStore and setProperties work apart from the form: the
 * first writes the ./cert/EETstoreSSL key store from ./cert/DigiCert.cer, and the second points
 * the JVM's HTTPS trust settings at that same file and password.
 */
package connector;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Frame whose widgets are created in initComponents, which the constructor calls; fillAttributes
 * and the save handler read these fields, so they must run only after construction.
 */
public class SetupConnector extends javax.swing.JFrame {
    // Setting
    private javax.swing.JPanel jPanel1;
    /**
     * Broker endpoint URL, written unchanged as the broker element.
     */
    private javax.swing.JLabel brokerLabel;
    private javax.swing.JTextField brokerTextField;
    private javax.swing.JButton saveButton;
    /**
     * Certificate file name, password and directory are three separate fields; only the password
     * is encrypted on save, while the name and path go to setup.xml as typed.
     */
    private javax.swing.JLabel nameCACertLabel;
    private javax.swing.JTextField nameCACertTextField;
    private javax.swing.JLabel passwCACertLabel;
    private javax.swing.JTextField passwCACertTextField;
    private javax.swing.JLabel cestaCACertLabel;
    private javax.swing.JTextField cestaCACertTextField;
    
    /**
     * Application settings written first in setup.xml; on save the doctor password field also
     * becomes PasswCrypto.KEY_STORE_PASSW and is stored encrypted as passwStore.
     */
    private javax.swing.JLabel nazevProgramuLabel;
    private javax.swing.JTextField nazevProgramuTextField;
    private javax.swing.JLabel komunikacniSouborLabel;
    private javax.swing.JTextField komunikacniSouborTextField;
    private javax.swing.JLabel hesloLekareLabel;
    private javax.swing.JTextField hesloLekareTextField;
    
    // Konstruktor
    public SetupConnector() {
        // Zjisti, jak velky displej ma uzivatel
        Dimension rozmeryObrazovky = Toolkit.getDefaultToolkit().getScreenSize();
        
        // Vystredi okno dialogu na prostred displeje
        setLocation(((int)rozmeryObrazovky.getWidth()/2) - 190,
                    ((int)rozmeryObrazovky.getHeight()/2) - 258);
        
        // Inicializuje prvky okna
        initComponents();
    }
    
    // Metoda pro generovani a inicializaci prvku okna
    private void initComponents() {
        
     // Inicializace prvku
        jPanel1 = new javax.swing.JPanel();
        // Every component must exist before the layout groups below reference it and before
        // fillAttributes or the save handler reads its text.
        brokerLabel = new javax.swing.JLabel();
        brokerTextField = new javax.swing.JTextField();
        saveButton = new javax.swing.JButton();
        nameCACertLabel = new javax.swing.JLabel();
        nameCACertTextField = new javax.swing.JTextField();
        passwCACertLabel = new javax.swing.JLabel();
        passwCACertTextField = new javax.swing.JTextField();
        cestaCACertLabel = new javax.swing.JLabel();
        cestaCACertTextField = new javax.swing.JTextField();
        
        nazevProgramuLabel = new javax.swing.JLabel();
        nazevProgramuTextField = new javax.swing.JTextField();
        komunikacniSouborLabel = new javax.swing.JLabel();
        komunikacniSouborTextField = new javax.swing.JTextField();
        hesloLekareLabel = new javax.swing.JLabel();
        hesloLekareTextField = new javax.swing.JTextField();

        // Closing the window ends the JVM without writing setup.xml; only the save button persists
        // the settings.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("EET Connector");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Nastavení účtu", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12))); // NOI18N

        brokerLabel.setText("Broker (URL):");
        brokerLabel.setToolTipText("Příklad: https://test-gtw-ssl-ws01.sukl.cz:4840/cuer-ejb/Lekar/ERPLekar?WSDL");

        // Default endpoint shown when setConnector is called without fill; fillAttributes replaces
        // it with the doctor's broker.
        brokerTextField.setText("https://prod.eet.cz/eet/services/EETServiceSOAP/v3");

        saveButton.setText("Uložit");
        // mouseClicked fires only for a press and release on the button without a drag in between;
        // activating the button from the keyboard raises an action event, which this listener does
        // not receive.
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                saveButtonMouseClicked(evt);
            }
        });

        nameCACertLabel.setText("Název CA certifikáu:");
        nameCACertLabel.setToolTipText("Příklad: uzivatel.pfx");

        // Prefilled with only the extension; whatever the field holds on save becomes nameCACert.
        nameCACertTextField.setText(".pfx");

        passwCACertLabel.setText("Heslo CA certifikátu:");
        passwCACertLabel.setToolTipText("Heslo osobního certifikátu certifikační autority (CA)");

        cestaCACertLabel.setText("Cesta k CA certifikátu:");
        cestaCACertLabel.setToolTipText("Absolutní cesta (Příklad: C:\\Certifikakt\\Osobni)");

        nazevProgramuLabel.setText("Název vašeho SW:");
        nazevProgramuLabel.setToolTipText("Název vašeho lékařského software (není povinné)");

        komunikacniSouborLabel.setText("Komunikační adresář:");
        komunikacniSouborLabel.setToolTipText("Absolutní cesta k adresáři, odkud se budou načítat xml recepty a ukládat elektronické recepty.");
                
        hesloLekareLabel.setText("Heslo lékaře:");
        hesloLekareLabel.setToolTipText("Heslo k přístupu do aplikace");
        
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally each row is a label, a gap and a field, and all rows plus the save button
        // are centered in one column; gap widths vary per row from 18 up to 58, and the broker
        // field prefers 318 pixels but may grow without limit.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(brokerLabel)
                        .addGap(36, 36, 36)
                        .addComponent(brokerTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 318, Short.MAX_VALUE))
                    .addComponent(saveButton)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(nazevProgramuLabel)
                        .addGap(26, 26, 26)
                        .addComponent(nazevProgramuTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(komunikacniSouborLabel)
                        .addGap(18, 18, 18)
                        .addComponent(komunikacniSouborTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(hesloLekareLabel)
                        .addGap(58, 58, 58)
                        .addComponent(hesloLekareTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(nameCACertLabel)
                        .addGap(18, 18, 18)
                        .addComponent(nameCACertTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(passwCACertLabel)
                        .addGap(18, 18, 18)
                        .addComponent(passwCACertTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(cestaCACertLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cestaCACertTextField)))
                .addContainerGap())
        );
        // Vertical order differs from the horizontal declaration: software name, communication
        // directory and doctor password first, an 18-pixel gap, the three certificate rows,
        // another gap, the broker row, the save button, then a gap that absorbs any extra height.
        // Each row is baseline-aligned and its field keeps its preferred height.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nazevProgramuLabel)
                    .addComponent(nazevProgramuTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(komunikacniSouborLabel)
                    .addComponent(komunikacniSouborTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(hesloLekareLabel)
                    .addComponent(hesloLekareTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nameCACertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(nameCACertLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwCACertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwCACertLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cestaCACertLabel)
                    .addComponent(cestaCACertTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(brokerLabel)
                    .addComponent(brokerTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(saveButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The panel fills the content pane in both directions, so resizing the frame resizes the
        // panel and stretches the growable fields.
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

        // pack sets the frame to the layouts' preferred size but does not move it, so the top-left
        // corner stays where the constructor placed it.
        pack();
    }

    // Ulozi novy setup.xml a ukonci aplikaci
    private void saveButtonMouseClicked (MouseEvent evt) {
        // Ulozi si zadane heslo uzivatele pro triddu, kde se vytvari keystore
        PasswCrypto.KEY_STORE_PASSW = hesloLekareTextField.getText();
        
        // zapise novy setup.xml; pri chybe aplikace bezi dal, aby se ukazal dialog s chybou, jehoz
        // OK ji ukonci
        if (!createSetupXML()) {
            return;
        }
        
        // Ukonci aplikaci
        dispose(); // ukonce appku
        System.exit(0);
    }

    // Zobrazi okno pro nastaveni aplikace a uctu
    public static void setConnector (final boolean fill, final Identity doctor) {
        // The frame is built and shown on the Swing event dispatch thread, so this method can be
        // called from any thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                SetupConnector setup = new SetupConnector();
                
                // Pri fill naplni policka udaji lekare, jinak zustanou vychozi hodnoty
                if (fill) {
                    // doctor is dereferenced only here, so it may be null when fill is false.
                    setup.fillAttributes(doctor);
                }
                
                setup.setVisible(true);
            }
        });
    }
    
    // Vytvori soubor setup, ve kterem jsou udaje o aplikaci a nastaveni uctu; pri chybe vrati false
    private boolean createSetupXML () {
        // Otevre soubor setup.xml na lokaci SystemXML
        File setupXML = new File("./SystemXML/setup.xml");
        // The previous setup.xml is deleted only just before the new one is written, and the
        // previous Store is written back when a step fails, so a failed save keeps the old settings.
        File store = new File("./SystemXML/Store");
        byte[] oldStore = null;
        try {
            if (store.exists()) {
                oldStore = Files.readAllBytes(store.toPath());
            }
            // Runs before any element is built; KEY_STORE_PASSW was assigned from the doctor
            // password field in the click handler just before this method was called, so it is
            // already set here.
            PasswCrypto.createKeystore();

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder(); 
            Document doc = docBuilder.newDocument();

            // A single root element named setup gets seven text children in a fixed order;
            // XMLLoader.loadXML with the name setup reads this file back as one string.
            Element rootElement = doc.createElement("setup");
            doc.appendChild(rootElement);
            
            // Nastaveni aplikace
            Element nameSW = doc.createElement("nameSW");
            nameSW.appendChild(doc.createTextNode(nazevProgramuTextField.getText()));
            rootElement.appendChild(nameSW);
            
            Element communicateFile = doc.createElement("communicateFile");
            communicateFile.appendChild(doc.createTextNode(komunikacniSouborTextField.getText()));
            rootElement.appendChild(communicateFile);
            
            Element passwStore = doc.createElement("passwStore");
            // The doctor password is stored only in encrypted form, while the raw text was placed
            // in KEY_STORE_PASSW earlier.
            passwStore.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(hesloLekareTextField.getText())));
            rootElement.appendChild(passwStore);
            
            // Nastaveni uctu
            Element nameCACert = doc.createElement("nameCACert");
            nameCACert.appendChild(doc.createTextNode(nameCACertTextField.getText()));
            rootElement.appendChild(nameCACert);
            
            // Zasifruje heslo CA certifikatu
            Element passwCACert = doc.createElement("passwCACert");
            // The CA certificate password gets the same encryption as the doctor password.
            passwCACert.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(passwCACertTextField.getText())));
            rootElement.appendChild(passwCACert);
            
            Element fileCACert = doc.createElement("fileCACert");
            fileCACert.appendChild(doc.createTextNode(cestaCACertTextField.getText()));
            rootElement.appendChild(fileCACert);
            
            Element broker = doc.createElement("broker");
            broker.appendChild(doc.createTextNode(brokerTextField.getText()));
            rootElement.appendChild(broker);
            
            // Vytvori soubor
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A transformer with no stylesheet copies the DOM to the file unchanged; if the
            // SystemXML directory does not exist, writing throws and the catch below reports it.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(setupXML);

            if (setupXML.exists()) {
                setupXML.delete();
            }
            transformer.transform(source, result);
            return true;
        } catch (Exception e) {
            try {
                if (oldStore != null) {
                    Files.write(store.toPath(), oldStore);
                }
            } catch (IOException ex) {
                // the failure of the save is reported below either way
            }
            // Every failure in the steps above, from key store creation to writing, is reported
            // here with the exception text appended to the second message.
            FullReplyDialog.printSystemError("Chyba nastavení aplikace - opakujte akci", "Pokud problém přetrvává, volejte správce\n" + e.toString(), false);
            return false;
        }
    }
    
    // Nastavi systemove promenne pro SSL spojeni s EET
    public static void setProperties (Identity doctor) {
        // These are JVM-wide system properties, so they affect every HTTPS connection opened
        // afterwards, not only those to the configured broker.
        System.setProperty("https.protocols", "TLSv1.2");

        // The relative path is resolved against the working directory and names the same file and
        // password that createTrustStore writes. The default SSL context reads these properties
        // when it is first initialized, so this call must come before the first HTTPS connection.
        System.setProperty("javax.net.ssl.trustStore", "./cert/EETstoreSSL"); // Ulozi cestu k ulozisti EET certifikatu
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }
    
    // Naplni fields konkretnimi atributy
    public void fillAttributes(Identity doctor) {
        // Software name and communication directory come from static Identity fields; the
        // remaining fields come from the doctor object's getters.
        nazevProgramuTextField.setText(Identity.NAME_SW);
        komunikacniSouborTextField.setText(Identity.COMMUNICATE_FILE);
        // The field receives getPasswStore unchanged, and on save the field text is what becomes
        // KEY_STORE_PASSW and gets encrypted.
        hesloLekareTextField.setText(doctor.getPasswStore());
        
        nameCACertTextField.setText(doctor.getNameCACert());
        passwCACertTextField.setText(doctor.getPasswCACert());
        cestaCACertTextField.setText(doctor.getFileCACert());
        brokerTextField.setText(doctor.getBroker());  
    }
    
    // Vytvori uloziste (EETstoreSSL) s certifikaty nactenymi z ./cert/DigiCert.cer
    public static void createTrustStore () {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store of the platform's default
            // type, to be filled below.
            trustStore.load(null);

            InputStream fis = new FileInputStream("./cert/DigiCert.cer");
            BufferedInputStream bis = new BufferedInputStream(fis);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            Certificate cert = null;
            // The file may hold several certificates back to back; each generateCertificate call
            // consumes one, and the loop ends when the buffered stream reports no bytes left.
            while (bis.available() > 0) {
                cert = cf.generateCertificate(bis);
                // Each alias is a fixed prefix plus the bytes still available after reading that
                // certificate, so aliases differ as the count falls. For example, certificates of
                // 1200 and 900 bytes in a 2100-byte file get the suffixes 900 and 0.
                trustStore.setCertificateEntry("fiddler" + bis.available(), cert);
            }

            // Overwrites any existing store file; the password given to store is the same one
            // setProperties supplies as the trust store password.
            FileOutputStream fos = new FileOutputStream("./cert/EETstoreSSL");
            trustStore.store(fos, "changeit".toCharArray()); // heslo k ulozisti
            fos.close();
        } catch (Exception e) {
            // Any failure while reading certificates or writing the store ends here and is
            // reported with the exception text.
            FullReplyDialog.printSystemError("Nepodařilo vytvořit uložiště pro EET SSL certifikát (EETstoreSSL) - opakujte akci", "Zkontrolujte, jestli se nachází kořenový certifikát EET ve složce certifikátů (./cert/GeoTrust.cer)\nPokud problém přetrvává, volejte správce\n" + e.toString(), false);
        }
    }
}
