/*
 * Collects account, certificate and service-endpoint settings in a Swing form, writes them to
 * ./SystemXML/setup.xml, and offers static helpers that set the JVM's TLS system properties and
 * build the trust store file. setConnector opens the form on the event dispatch thread and, when
 * asked, prefills it through fillAttributes from an Identity. The public static ALIAS_CA_CERT is
 * shared state: fillAttributes sets it, refreshLabelCACert displays it, and createSetupXML
 * encrypts it into the file. A save click assigns PasswCrypto's keystore password, then
 * createSetupXML creates the keystore, encrypts three values, writes the XML, and the JVM exits;
 * after a failed save the error dialog's OK ends it.
 * createTrustStore writes ./cert/SUKLstoreSSL under the password "changeit", and setProperties
 * points the trust store properties at that same path and password, so the two must change
 * together.
 */
package connector;

import java.awt.Dimension;
import java.awt.EventQueue;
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
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Třída ovládající FORM zobrazující nastavení, identifikační údaje pro
 * připojení ke službám SÚKLu
 *
 */
public class SetupConnector extends javax.swing.JFrame {

    /**
     * Globální proměnná ukládající identifikace CA certifikátu ze systémového
     * úložiště.
     */
    public static String ALIAS_CA_CERT = null;

    /**
     * Vytvoření GUI okna Setup. Při načtení vupočíta střed okna.
     */
    public SetupConnector() {
        //Vypocita doprostřed obrazovky
        Dimension rozmeryObrazovky = Toolkit.getDefaultToolkit().getScreenSize();
        // The window is centred from fixed sizes of 380 by 516, not from its packed size, and this
        // runs before initComponents. On a 1920x1080 screen it gives x = 960 - 190 = 770 and y =
        // 540 - 258 = 282.
        this.setLocation(rozmeryObrazovky.width / 2 - (380 / 2), //odeber poloviční šířku okna
                rozmeryObrazovky.height / 2 - (516 / 2));       //odeber poloviční výšku okna 
        // Builds every component and calls pack(), so the frame takes its real size only after the
        // location above is already set.
        initComponents();
    }

    /**
     * Creates the labels, fields and buttons, sets their texts and default values, attaches the
     * two click listeners, lays the form out on one panel with GroupLayout, and packs the frame.
     */
    private void initComponents() {

        // All components are created before any is configured or added, because the layout code
        // below refers to every one of them.
        jPanel1 = new javax.swing.JPanel();
        loginLabel = new javax.swing.JLabel();
        passwordLabel = new javax.swing.JLabel();
        brokerLabel = new javax.swing.JLabel();
        loginTextField = new javax.swing.JTextField();
        brokerTextField = new javax.swing.JTextField();
        saveButton = new javax.swing.JButton();
        passwordTextField = new javax.swing.JTextField();
        passwCertLabel = new javax.swing.JLabel();
        passwSSLCertTextField = new javax.swing.JTextField();
        nameCertLabel = new javax.swing.JLabel();
        nameSSLCertTextField = new javax.swing.JTextField();
        nameCACertLabel = new javax.swing.JLabel();
        nazevProgramuLabel = new javax.swing.JLabel();
        nazevProgramuTextField = new javax.swing.JTextField();
        komunikacniSouborLabel = new javax.swing.JLabel();
        komunikacniSouborTextField = new javax.swing.JTextField();
        kodPracovisteLabel = new javax.swing.JLabel();
        kodPracovisteTextField = new javax.swing.JTextField();
        cestaSSLCertLabel = new javax.swing.JLabel();
        cestaSSLCertTextField = new javax.swing.JTextField();
        chooseCertificateButton = new javax.swing.JButton();
        nameCACertChoosedLabel = new javax.swing.JLabel();
        brokerPoukazLabel = new javax.swing.JLabel();
        brokerPoukazTextField = new javax.swing.JTextField();
        brokerOckovaniLabel = new javax.swing.JLabel();
        brokerOckovaniTextField = new javax.swing.JTextField();

        // Closing the window ends the whole JVM, not just this frame, so closing without saving
        // writes nothing.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SÚKL Connector");

        // The titled border groups all the inputs on the single panel that fills the content pane.
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Nastavení účtu", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12))); // NOI18N

        loginLabel.setText("Kód lékaře:");
        loginLabel.setToolTipText("Údaje osoby přidělené SÚKLem (Účet LDAP UID, forma: AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA)");

        passwordLabel.setText("Heslo účtu:");
        passwordLabel.setToolTipText("Heslo lékaře");

        brokerLabel.setText("eRecept URL:");
        brokerLabel.setToolTipText("Příklad: https://test-gtw-ssl-ws01.sukl.cz:4840/cuer-ejb/Lekar/ERPLekar?WSDL");

        // The eRecept endpoint starts with a default value, and fillAttributes overwrites it when
        // the form is opened with existing settings.
        brokerTextField.setText("https://lekar-soap.erecept.sukl.cz/cuer/Lekar");

        saveButton.setText("Uložit");
        // Saving is tied to mouseClicked, which fires only for a mouse click, so activating the
        // button from the keyboard sends only an ActionEvent and does not save.
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                saveButtonMouseClicked(evt);
            }
        });

        passwCertLabel.setText("Heslo SSL certifikátu:");
        passwCertLabel.setToolTipText("Heslo SSL certifikátu");

        nameCertLabel.setText("Název SSL certifikátu:");
        nameCertLabel.setToolTipText("Příklad: uzivatel.pfx");

        // The field starts with just the extension so the user types the file name in front of it.
        // setProperties joins this name onto the directory field to form the keystore path.
        nameSSLCertTextField.setText(".pfx");

        nameCACertLabel.setText("CA certifikát:");
        nameCACertLabel.setToolTipText("Vybrte podpisový certifikát z windows úložiště");

        nazevProgramuLabel.setText("Název vašeho SW:");
        nazevProgramuLabel.setToolTipText("Název vašeho lékařského software (není povinné)");

        komunikacniSouborLabel.setText("Komunikační adresář:");
        komunikacniSouborLabel.setToolTipText("Absolutní cesta k adresáři, odkud se budou načítat xml recepty a ukládat elektronické recepty.");

        kodPracovisteLabel.setText("Kód pracoviště:");
        kodPracovisteLabel.setToolTipText("Údaje zdravotního zařízení přidělený SÚKLem (Účet LDAP UID, Příklad: 00000000199)");

        cestaSSLCertLabel.setText("Cesta k SSL cetrifikátu:");
        cestaSSLCertLabel.setToolTipText("Absolutní cesta (Příklad: C:\\Certifikakt\\Osobni)");

        chooseCertificateButton.setText("Vybrat");
        chooseCertificateButton.setToolTipText("");
        chooseCertificateButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // The certificate choice is delegated entirely to CertificateChooser, which
                // receives this frame.
                chooseCertificateButtonMouseClicked(evt);
            }
        });

        // The text shown until a CA certificate alias is known; fillAttributes and
        // refreshLabelCACert replace it with ALIAS_CA_CERT.
        nameCACertChoosedLabel.setText("Žádný");

        brokerPoukazLabel.setText("ePoukaz URL:");
        brokerPoukazLabel.setToolTipText("Příklad: https://test-gtw-ssl-ws01.sukl.cz:4840/cuer-ejb/Lekar/ERPLekar?WSDL");

        // Default endpoints for the two further services, each saved under its own ServiceType
        // element name.
        brokerPoukazTextField.setText("https://cuep-soap.erecept.sukl.cz");

        brokerOckovaniLabel.setText("eOckovani URL:");
        brokerOckovaniLabel.setToolTipText("Příklad: https://test-gtw-ssl-ws01.sukl.cz:4840/cuer-ejb/Lekar/ERPLekar?WSDL");

        brokerOckovaniTextField.setText("https://cuzo-soap.erecept.sukl.cz");

        // Horizontal layout: each row is a label, a fixed gap and a field that stretches. Rows
        // whose labels differ in width share a parallel group so their fields start in one column,
        // and the save button is offset 151 pixels from the left.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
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
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(loginLabel)
                            .addComponent(passwordLabel)
                            .addComponent(kodPracovisteLabel))
                        .addGap(34, 34, 34)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(passwordTextField)
                            .addComponent(loginTextField)
                            .addComponent(kodPracovisteTextField)))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(passwCertLabel)
                        .addGap(20, 20, 20)
                        .addComponent(passwSSLCertTextField))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(brokerLabel)
                        .addGap(36, 36, 36)
                        .addComponent(brokerTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 290, Short.MAX_VALUE))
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
                            .addComponent(komunikacniSouborLabel)
                            .addComponent(nameCACertLabel))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(komunikacniSouborTextField)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(chooseCertificateButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(nameCACertChoosedLabel)
                                .addGap(0, 0, Short.MAX_VALUE))))))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(151, 151, 151)
                .addComponent(saveButton)
                .addGap(0, 0, Short.MAX_VALUE))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(brokerPoukazLabel)
                .addGap(36, 36, 36)
                .addComponent(brokerPoukazTextField))
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(brokerOckovaniLabel)
                .addGap(26, 26, 26)
                .addComponent(brokerOckovaniTextField))
        );
        // Vertical layout sets the visible order from top to bottom: workplace code, login,
        // password, program name, directory, CA certificate, SSL name, SSL password, SSL path,
        // then the three endpoints and the save button. Each row aligns on text baselines.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(kodPracovisteLabel)
                    .addComponent(kodPracovisteTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(loginLabel)
                    .addComponent(loginTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(passwordLabel))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nazevProgramuLabel)
                    .addComponent(nazevProgramuTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(komunikacniSouborLabel)
                    .addComponent(komunikacniSouborTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(nameCACertLabel)
                    .addComponent(chooseCertificateButton)
                    .addComponent(nameCACertChoosedLabel))
                .addGap(18, 18, 18)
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
                    .addComponent(brokerPoukazLabel)
                    .addComponent(brokerPoukazTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(brokerOckovaniLabel)
                    .addComponent(brokerOckovaniTextField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 21, Short.MAX_VALUE)
                .addComponent(saveButton)
                .addContainerGap())
        );

        // Only the password label carries an accessible description beyond its tooltip.
        passwordLabel.getAccessibleContext().setAccessibleDescription("Heslo přiřazené od SÚKLu");

        // The content pane holds just the panel, stretched to its full size in both directions.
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

        // Sizes the frame to the panel's preferred size. The text field default width of 290 in
        // the eRecept row sets the minimum width of the field column.
        pack();
    }

    /**
     * Saves and quits in one step. When createSetupXML reports a failure, the program stays up so
     * that its error dialog shows, and that dialog's OK ends it.
     */
    private void saveButtonMouseClicked(java.awt.event.MouseEvent evt) {
        // Assigned before createSetupXML calls PasswCrypto.createKeystore and encryptPassw, so the
        // value is in place when they run.
        PasswCrypto.KEY_STORE_PASSW = Identity.HARD_CODED_PASSW;
        // Writes the form's current field values and the static ALIAS_CA_CERT to the settings
        // file.
        if (!createSetupXML()) {
            return;
        }
        this.dispose();
        System.exit(0);
    }

    private void chooseCertificateButtonMouseClicked(java.awt.event.MouseEvent evt) {
        // Passes this frame to the chooser so it can act on the open form.
        CertificateChooser.chooseCertificate(this);
    }

    /**
     * Zobrazní aktuálňího aliasu certifikátu na frontě setup GUI.
     */
    public void refreshLabelCACert() {
        // Shows ALIAS_CA_CERT as it stands, so the label goes blank when no alias has been set.
        nameCACertChoosedLabel.setText(ALIAS_CA_CERT);
    }

    /**
     * Zobrazí setup GUI. Pokud je nastaven příznak, vyplní pole z předaných
     * údajů
     * @see Identity  
     * @param setup příznak, jestli se mají načít údaje, nebo načíst setup prázdný
     * @param id vyplněný objekt s hodnotami
     */
    public static void setConnector(final boolean setup, final Identity id) {
        // Builds and shows the frame on the event dispatch thread, as Swing components require. id
        // is read only when setup is true, so callers that open an empty form may pass any
        // Identity, including null.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                SetupConnector setupConnector = new SetupConnector();
                if (setup) {
                    // Prefills the fields from the Identity before the window becomes visible, so
                    // the user never sees the default values flash first.
                    setupConnector.fillAttributes(id);
                }
                setupConnector.setVisible(true);
            }
        });
    }

    /**
     * Uloží údaje z formuláře do setup.xml; při chybě vrátí false
     */
    private boolean createSetupXML() {

        // The path is relative, so setup.xml is resolved against the process's working directory,
        // not against the program's install location.
        File setupXML = new File("./SystemXML/setup.xml");
        // The old file is deleted only just before the new one is written, and the old Store is
        // written back when a step fails, so a failed save keeps the old settings.
        File store = new File("./SystemXML/Store");
        byte[] oldStore = null;
        try {
            if (store.exists()) {
                oldStore = Files.readAllBytes(store.toPath());
            }
            // inicializuj keystore pro šifrování hesel
            PasswCrypto.createKeystore();

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = docBuilder.newDocument();
            // The root element is setup, and each setting becomes one child element whose text is
            // a field value. The element names and their order form the file format that anything
            // reading setup.xml must match.
            org.w3c.dom.Element rootElement = doc.createElement("setup");
            doc.appendChild(rootElement);

            org.w3c.dom.Element workplaceID = doc.createElement("kodPracoviste");
            workplaceID.appendChild(doc.createTextNode(kodPracovisteTextField.getText()));
            rootElement.appendChild(workplaceID);

            org.w3c.dom.Element loginUID = doc.createElement("loginUID");
            loginUID.appendChild(doc.createTextNode(loginTextField.getText()));
            rootElement.appendChild(loginUID);

            org.w3c.dom.Element passwordUID = doc.createElement("passwordUID");
            // The account password is stored encrypted, while the login UID next to it is stored
            // as plain text.
            passwordUID.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(passwordTextField.getText())));
            rootElement.appendChild(passwordUID);

            org.w3c.dom.Element nameSW = doc.createElement("nameSW");
            nameSW.appendChild(doc.createTextNode(nazevProgramuTextField.getText()));
            rootElement.appendChild(nameSW);

            org.w3c.dom.Element communicateFile = doc.createElement("communicateFile");
            communicateFile.appendChild(doc.createTextNode(komunikacniSouborTextField.getText()));
            rootElement.appendChild(communicateFile);

            org.w3c.dom.Element aliasCACert = doc.createElement("aliasCACert");
            // The alias comes from the static field, not from a text field, so it holds whatever
            // fillAttributes or other code last assigned. It is encrypted like the two passwords.
            aliasCACert.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(ALIAS_CA_CERT)));
            rootElement.appendChild(aliasCACert);

            org.w3c.dom.Element nameSSLCert = doc.createElement("nameSSLCert");
            nameSSLCert.appendChild(doc.createTextNode(nameSSLCertTextField.getText()));
            rootElement.appendChild(nameSSLCert);

            org.w3c.dom.Element passwSSLCert = doc.createElement("passwSSLCert");
            // The SSL certificate password is encrypted the same way. The certificate name and
            // directory around it are stored as plain text.
            passwSSLCert.appendChild(doc.createTextNode(PasswCrypto.encryptPassw(passwSSLCertTextField.getText())));
            rootElement.appendChild(passwSSLCert);

            org.w3c.dom.Element fileSSLCert = doc.createElement("fileSSLCert");
            fileSSLCert.appendChild(doc.createTextNode(cestaSSLCertTextField.getText()));
            rootElement.appendChild(fileSSLCert);

            // The endpoint element names come from ServiceType, so renaming a settings element
            // there changes the tag written here for each of the three services.
            org.w3c.dom.Element broker = doc.createElement(ServiceType.RECEPT.getSettingsElement());
            broker.appendChild(doc.createTextNode(brokerTextField.getText()));
            rootElement.appendChild(broker);

            org.w3c.dom.Element brokerPoukaz = doc.createElement(ServiceType.POUKAZ.getSettingsElement());
            brokerPoukaz.appendChild(doc.createTextNode(brokerPoukazTextField.getText()));
            rootElement.appendChild(brokerPoukaz);

            org.w3c.dom.Element brokerOckovani = doc.createElement(ServiceType.OCKOVANI.getSettingsElement());
            brokerOckovani.appendChild(doc.createTextNode(brokerOckovaniTextField.getText()));
            rootElement.appendChild(brokerOckovani);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A transformer with no stylesheet copies the DOM into the file unchanged, using its
            // default output settings.
            javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();

            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(setupXML);

            // The file is written only here, at the end, after every element has been built.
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
                // the failed save is reported below either way
            }
            // Any exception, whether from keystore creation, encryption, parser setup or writing,
            // ends up here. The user sees it with e.toString() appended, and the method returns
            // false, so the caller does not end the program before the dialog shows.
            FullReplyDialog.printSystemError("Chyba nastavení aplikace - opakujte akci", "Pokud problém přetrvává, volejte správce\n" + e.toString(), false);
            return false;
        }
    }

    /**
     * Nastavuje systemove vlastnosti https, bezpečností, SSL protokol,...
     * @param id  vyplněný objekt s hodnotami
     */
    public static void setProperties(Identity id) {

        //bezpecnost
        System.setProperty("https.protocols", "TLSv1.2");

        // The client key store is read as PKCS#12, the format of the .pfx file named in the form.
        System.setProperty("javax.net.ssl.keyStoreType", "pkcs12");
        // The password is set exactly as the Identity getter returns it.
        System.setProperty("javax.net.ssl.keyStorePassword", id.getPasswSSLCert());

        System.setProperty("javax.net.ssl.keyStore", id.getFileSSLCert() + "\\" + id.getNameSSLCert());
        // Points at the file that createTrustStore writes, relative to the working directory, so
        // createTrustStore must have run from the same directory first.
        System.setProperty("javax.net.ssl.trustStore", "./cert/SUKLstoreSSL");
        // Must equal the password createTrustStore uses in ks.store, or the trust store cannot be
        // opened.
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    /**
     * Načte identifikační údaye z objekutu do vstupních polí
     *
     * @param id načtený setup.xml ze souboru
     */
    public void fillAttributes(Identity id) {
        // Copies each Identity value into its field. The program name and communication directory
        // are read from Identity's static fields, not from id.
        kodPracovisteTextField.setText(id.getCodeClinic());
        loginTextField.setText(id.getLoginUID());
        passwordTextField.setText(id.getPasswordUID());
        nazevProgramuTextField.setText(Identity.NAME_SW);
        komunikacniSouborTextField.setText(Identity.COMMUNICATE_FILE);
        // The alias is also stored in the shared static field, so saving again without choosing a
        // new certificate writes this same alias back.
        ALIAS_CA_CERT = id.getAliasCACert();
        // Updates the label directly instead of calling refreshLabelCACert, which would give the
        // same result.
        nameCACertChoosedLabel.setText(ALIAS_CA_CERT);
        nameSSLCertTextField.setText(id.getNameSSLCert());
        passwSSLCertTextField.setText(id.getPasswSSLCert());
        cestaSSLCertTextField.setText(id.getFileSSLCert());
        // The three endpoint fields are overwritten with saved values, replacing the defaults set
        // in initComponents.
        brokerTextField.setText(id.getBroker());
        brokerPoukazTextField.setText(id.getBrokerPoukaz());
        brokerOckovaniTextField.setText(id.getBrokerOckovani());
    }

    /**
     * Vytvoří keystore, načte do něho certifikát a uloží jako SUKLstoreSSL V
     * adresáři ./cert
     *
     */
    public static void createTrustStore() {
        // Builds a fresh keystore from the certificate file in ./cert and writes it as the trust
        // store that setProperties points the JVM at. Any failure is reported in a dialog instead
        // of being thrown.
        try {

            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from null creates an empty keystore in memory. Without this call,
            // setCertificateEntry would fail because the keystore is not initialized.
            ks.load(null);
            InputStream fis = new FileInputStream("./cert/GeoTrust.cer");
            BufferedInputStream bis = new BufferedInputStream(fis);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Reads certificates one after another while bytes remain, so one file may hold
            // several concatenated certificates. An empty file adds no entries but still writes an
            // empty store.
            while (bis.available() > 0) {
                Certificate cert = cf.generateCertificate(bis);
                // Each alias is the prefix plus the number of bytes left unread, which tells
                // certificates apart by position. For two certificates of 1200 and 1300 bytes, the
                // first becomes prefix+1300 and the last becomes prefix+0.
                ks.setCertificateEntry("fiddler" + bis.available(), cert);
            }

            //a ted zapsani  SUKL store ssl, tj. certifkatu do sukl store certifikatu
            FileOutputStream fos = new FileOutputStream("./cert/SUKLstoreSSL");
            // The store is written with "changeit", which must match
            // javax.net.ssl.trustStorePassword in setProperties.
            ks.store(fos, "changeit".toCharArray());
            fos.close();
        } catch (Exception e) {
            // The message names the expected root certificate file as the usual cause, and
            // e.toString() is appended for detail.
            FullReplyDialog.printSystemError("Nepodařilo vytvořit uložiště pro SUKL SSL certifikát (SUKLstoreSSL) - opakujte akci",
                    "Zkontrolujte, jestli se nachází kořenový certifikát SUKLu ve složce certifikátů (./cert/GeoTrust.cer)\nPokud problém přetrvává, volejte správce\n" + e.toString(), false);
        }
    }

    // Variables declaration - do not modify                     
    private javax.swing.JLabel brokerLabel;
    private javax.swing.JLabel brokerOckovaniLabel;
    private javax.swing.JTextField brokerOckovaniTextField;
    private javax.swing.JLabel brokerPoukazLabel;
    private javax.swing.JTextField brokerPoukazTextField;
    /**
     * Holds the eRecept endpoint, saved under ServiceType.RECEPT's settings element name.
     */
    private javax.swing.JTextField brokerTextField;
    private javax.swing.JLabel cestaSSLCertLabel;
    private javax.swing.JTextField cestaSSLCertTextField;
    private javax.swing.JButton chooseCertificateButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel kodPracovisteLabel;
    private javax.swing.JTextField kodPracovisteTextField;
    private javax.swing.JLabel komunikacniSouborLabel;
    private javax.swing.JTextField komunikacniSouborTextField;
    private javax.swing.JLabel loginLabel;
    private javax.swing.JTextField loginTextField;
    /**
     * Displays the current ALIAS_CA_CERT, or the initial placeholder text until an alias is set.
     */
    private javax.swing.JLabel nameCACertChoosedLabel;
    private javax.swing.JLabel nameCACertLabel;
    private javax.swing.JLabel nameCertLabel;
    private javax.swing.JTextField nameSSLCertTextField;
    private javax.swing.JLabel nazevProgramuLabel;
    private javax.swing.JTextField nazevProgramuTextField;
    private javax.swing.JLabel passwCertLabel;
    /**
     * Holds the SSL certificate password in a plain JTextField, so it is shown unmasked and stored
     * encrypted only on save.
     */
    private javax.swing.JTextField passwSSLCertTextField;
    private javax.swing.JLabel passwordLabel;
    /**
     * Holds the account password, which createSetupXML passes through encryptPassw before writing.
     */
    private javax.swing.JTextField passwordTextField;
    private javax.swing.JButton saveButton;
    // End of variables declaration                   
}
