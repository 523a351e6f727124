/*
 * Changes a certificate named in ./SystemXML/setup.xml and keeps the other settings. change(true)
 * opens a form that replaces the client SSL certificate (nameSSLCert, fileSSLCert and
 * passwSSLCert, the password encrypted as SetupConnector stores it). change(false) lets the
 * doctor choose the signing certificate in CertificateChooser and stores its alias (aliasCACert,
 * encrypted). It opens only when the given password matches.
 */
package connector;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class ChangeCert extends javax.swing.JFrame {
    private javax.swing.JTextField nameSSLCertTextField = new javax.swing.JTextField(20);
    private javax.swing.JTextField passwSSLCertTextField = new javax.swing.JTextField(20);
    private javax.swing.JTextField cestaSSLCertTextField = new javax.swing.JTextField(20);
    private javax.swing.JButton saveButton = new javax.swing.JButton("Uložit");

    public ChangeCert(Identity doctor) {
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SÚKL Connector");
        setLayout(new GridLayout(0, 2, 6, 6));
        add(new JLabel("Název SSL certifikátu:"));
        add(nameSSLCertTextField);
        add(new JLabel("Heslo SSL certifikátu:"));
        add(passwSSLCertTextField);
        add(new JLabel("Cesta k SSL certifikátu:"));
        add(cestaSSLCertTextField);
        add(saveButton);
        nameSSLCertTextField.setText(doctor.getNameSSLCert());
        passwSSLCertTextField.setText(doctor.getPasswSSLCert());
        cestaSSLCertTextField.setText(doctor.getFileSSLCert());
        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                saveButtonMouseClicked(evt);
            }
        });
        pack();
        setLocationRelativeTo(null);
    }

    // Zobrazi formular pro zmenu certifikatu
    public static void change(boolean ssl) {
        final Identity doctor = new Identity();
        if (PasswCrypto.KEY_STORE_PASSW.equals(doctor.getPasswStore())) {
            if (!ssl) {
                // CertificateChooser hands the chosen alias to its SetupConnector, here one that
                // is never shown and saves the alias
                SetupConnector.ALIAS_CA_CERT = doctor.getAliasCACert();
                SetupConnector parent = new SetupConnector() {
                    @Override
                    public void refreshLabelCACert() {
                        save("aliasCACert", SetupConnector.ALIAS_CA_CERT);
                    }
                };
                parent.dispose();
                CertificateChooser.chooseCertificate(parent);
                return;
            }
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    new ChangeCert(doctor).setVisible(true);
                }
            });
        }
    }

    private void saveButtonMouseClicked(MouseEvent evt) {
        dispose();
        save("nameSSLCert", nameSSLCertTextField.getText(), "passwSSLCert", passwSSLCertTextField.getText(),
                "fileSSLCert", cestaSSLCertTextField.getText());
    }

    // Prepise udaje certifikatu v setup.xml (hesla a alias sifrovane) a ukonci aplikaci
    private static void save(String... elementsAndValues) {
        try {
            File setupXML = new File("./SystemXML/setup.xml");
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(setupXML);
            for (int i = 0; i < elementsAndValues.length; i += 2) {
                String value = elementsAndValues[i + 1];
                // Hesla a alias se ukladaji sifrovane, jak je cte Identity
                if (elementsAndValues[i].startsWith("passw") || elementsAndValues[i].startsWith("alias")) {
                    value = PasswCrypto.encryptPassw(value);
                }
                doc.getElementsByTagName(elementsAndValues[i]).item(0).setTextContent(value);
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(setupXML));
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Chyba při změně certifikátu - opakujte akci", "Pokud problém přetrvává, volejte správce\n" + e.toString(), false);
            return;
        }
        System.exit(0);
    }
}
