/*
 * Form that replaces the SSL certificate, which also signs the JWT assertion, named in
 * ./SystemXML/setup.xml (nameSSLCert, fileSSLCert and passwSSLCert, the password encrypted as
 * SetupConnector stores it) and keeps the other settings. This program has no other certificate,
 * so change(boolean) always changes this one. It opens only when the given password matches.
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

/**
 * The fields stand for nameSSLCert, passwSSLCert and fileSSLCert in that order; the Cesta field is
 * fileSSLCert.
 */
public class ChangeCert extends javax.swing.JFrame {
    private javax.swing.JTextField nameSSLCertTextField = new javax.swing.JTextField(20);
    private javax.swing.JTextField passwSSLCertTextField = new javax.swing.JTextField(20);
    private javax.swing.JTextField cestaSSLCertTextField = new javax.swing.JTextField(20);
    private javax.swing.JButton saveButton = new javax.swing.JButton("Uložit");

    public ChangeCert(Identity doctor) {
        // Leaving the form through the window frame ends the program with setup.xml untouched.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SÚKL Connector");
        // The grid adds a row for each label and field pair; the button takes the left cell of a
        // fourth row.
        setLayout(new GridLayout(0, 2, 6, 6));
        add(new JLabel("Název SSL certifikátu:"));
        add(nameSSLCertTextField);
        add(new JLabel("Heslo SSL certifikátu:"));
        add(passwSSLCertTextField);
        add(new JLabel("Cesta k SSL certifikátu:"));
        add(cestaSSLCertTextField);
        add(saveButton);
        nameSSLCertTextField.setText(doctor.getNameSSLCert());
        // This text is not written back as is: on save it is passed through
        // PasswCrypto.encryptPassw.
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
        // Only a stored store password equal to KEY_STORE_PASSW lets the form open; otherwise the
        // call ends without any message.
        if (PasswCrypto.KEY_STORE_PASSW.equals(doctor.getPasswStore())) {
            // The Swing frame is created and shown on the event dispatch thread.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    new ChangeCert(doctor).setVisible(true);
                }
            });
        }
    }

    // Prepise udaje certifikatu v setup.xml a ukonci aplikaci
    private void saveButtonMouseClicked(MouseEvent evt) {
        try {
            File setupXML = new File("./SystemXML/setup.xml");
            // The parsed tree keeps every element; only three text contents change before it is
            // written back over the same file.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(setupXML);
            // If an element is missing, item(0) gives null and the resulting NullPointerException
            // goes to the catch, so nothing is written.
            doc.getElementsByTagName("nameSSLCert").item(0).setTextContent(nameSSLCertTextField.getText());
            // setTextContent replaces all content of the first passwSSLCert element with the
            // encrypted text.
            doc.getElementsByTagName("passwSSLCert").item(0).setTextContent(PasswCrypto.encryptPassw(passwSSLCertTextField.getText()));
            doc.getElementsByTagName("fileSSLCert").item(0).setTextContent(cestaSSLCertTextField.getText());
            // The file is overwritten only after all three edits succeed, so an error in an
            // earlier step leaves it as it was.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(setupXML));
        } catch (Exception e) {
            // Every parse, missing-element or write error ends up here, and the return keeps the
            // program from exiting.
            FullReplyDialog.printSystemError("Chyba při změně certifikátu - opakujte akci", "Pokud problém přetrvává, volejte správce\n" + e.toString(), false);
            return;
        }
        // After a successful write the form is closed and the process ends.
        dispose();
        System.exit(0);
    }
}
