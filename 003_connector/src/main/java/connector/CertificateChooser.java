/*
 * Lets the user pick a personal certificate from the Windows "Windows-MY" key store, read through
 * the SunMSCAPI provider, and stores the chosen alias in SetupConnector.ALIAS_CA_CERT.
 * chooseCertificate is the entry point. It tries to switch to the Nimbus look and feel, then on
 * the event thread it builds the frame and links it to the calling SetupConnector. It then fills
 * the table with currently valid key entries, preselects the row for the current alias and shows
 * the frame. Clicking the button writes the selected row's alias back, asks the parent to refresh
 * its label and closes the frame. certAliases is static, so every instance shares it.
 */
package connector;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.JFrame;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings({"serial", "unchecked"})
public class CertificateChooser extends JFrame {

    public CertificateChooser() {
        Dimension rozmeryObrazovky = Toolkit.getDefaultToolkit().getScreenSize();
        // Offsets the frame from the screen centre; on a 1920x1080 screen the location is
        // (960-190, 540-258) = (770, 282).
        setLocation(rozmeryObrazovky.width/2 - 190, rozmeryObrazovky.height/2 - 258);
        initComponents();
    }

    // Fourth model column, which holds the key store alias; chooseButtonMouseClicked reads the
    // alias from here, so it must stay in step with the column names set in initComponents.
    private static final int ALIAS_COLUMN_INDEX = 3;

    // fillTable empties this and appends to it in the same order as the table rows, so index i
    // names row i; preselectRow relies on that, and while it is empty the button does nothing.
    private static List<String> certAliases = new ArrayList<String>();

    // Set by chooseCertificate before the frame is shown; chooseButtonMouseClicked calls
    // refreshLabelCACert on it, so a frame built with the bare constructor leaves it null.
    private SetupConnector parentWindow;

    private javax.swing.JPanel jPanel1;
    private javax.swing.JButton chooseButton;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable certTable;
    
    // Builds an empty four-column read-only table, the choose button and the nested GroupLayout,
    // then packs the frame to the preferred sizes (the scroll pane is 847 wide).
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        certTable = new javax.swing.JTable();
        chooseButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Výběr certifikátu", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12)));

        certTable.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][] {
                },
                new String[] {
                    "Vystaveno pro", "Vystavitel", "Datum ukončení platnosti", "Popisný název"
                }
                ) {
            // types and canEdit are indexed by column, so both must keep four entries matching the
            // four column names.
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        certTable.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        certTable.setRowHeight(25);
        certTable.setShowHorizontalLines(false);
        certTable.setShowVerticalLines(false);
        certTable.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(certTable);

        certTable.getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        chooseButton.setText("Vybrat");
        chooseButton.setToolTipText("Klikněte zde pro výběr certifikátu");
        // The choice runs from a mouse listener, so only a mouse click on the button triggers
        // chooseButtonMouseClicked.
        chooseButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                chooseButtonMouseClicked(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 847, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(chooseButton))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 326, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(chooseButton)
                .addGap(10, 10, 10))
        );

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

        pack();
    }

    // Ignores the click when no certificate was loaded or no row is selected (getSelectedRow gives
    // -1); otherwise it copies the alias column of the selected row to the shared static, notifies
    // the parent and disposes the frame.
    private void chooseButtonMouseClicked(MouseEvent evt) {
        if (certAliases.isEmpty()) {
            return;
        }
        int selectedRow = certTable.getSelectedRow();
        if (selectedRow != -1) {
            String alias = String.valueOf(certTable.getModel().getValueAt(selectedRow, ALIAS_COLUMN_INDEX));
            SetupConnector.ALIAS_CA_CERT = alias;
            parentWindow.refreshLabelCACert();
            dispose();
        }
    }

    // The look and feel is set before the frame exists so that its components pick it up; any
    // failure is only logged and the chooser still opens with the current look.
    public static void chooseCertificate(final SetupConnector parent) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(CertificateChooser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(CertificateChooser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(CertificateChooser.class.getName()).log(Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            Logger.getLogger(CertificateChooser.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Runs on the event dispatch thread in a fixed order: the parent must be linked before any
        // click, and fillTable must run before preselectRow, which needs the loaded aliases.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                CertificateChooser certificateChooser = new CertificateChooser();
                certificateChooser.parentWindow = parent;
                certificateChooser.fillTable();
                certificateChooser.preselectRow();
                certificateChooser.setVisible(true);
            }
        });
    }

    @SuppressWarnings("empty-statement")
    private void fillTable() {
        X509Certificate cX509;

        certAliases.clear();
        try {
            // Expiry shown as two-digit day and month and four-digit year, separated by dots.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            DefaultTableModel model = (DefaultTableModel) certTable.getModel();
            Object rowData[] = new Object[4];

            KeyStore ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            ks.load(null, null);

            Enumeration<String> e = ks.aliases();
            while (e.hasMoreElements()) {
                try {
                    String aliasKey = e.nextElement();
                    if (ks.isKeyEntry(aliasKey)) {
                        cX509 = (X509Certificate) ks.getCertificate(aliasKey);
                        // Throws for a certificate outside its validity window, so such an entry
                        // is dropped before any column is filled.
                        cX509.checkValidity();
                        rowData[0] = getCN(cX509.getSubjectX500Principal().getName());
                        rowData[1] = getCN(cX509.getIssuerX500Principal().getName());
                        rowData[2] = format.format(cX509.getNotAfter());
                        rowData[3] = aliasKey;
                        model.addRow(rowData);
                        // Row and alias are appended together, which keeps list index and row
                        // index equal.
                        certAliases.add(aliasKey);
                    }
                } catch (Exception ex) {
                    // invalid or unreadable certificates are skipped
                }
            }
        } catch (Exception ex) {
            FullReplyDialog.printSystemError("Chyba při načítání osobních certifikátů", "Pokud problém přetrvává, volejte správce\n" + ex.toString(), false);
        }
    }

    // Selects the first row whose alias equals ALIAS_CA_CERT ignoring case; with a null alias or
    // no match, no row is selected.
    private void preselectRow() {
        if (SetupConnector.ALIAS_CA_CERT != null) {
            for (int i = 0; i < certAliases.size(); i++) {
                if (SetupConnector.ALIAS_CA_CERT.equalsIgnoreCase(certAliases.get(i))) {
                    certTable.setRowSelectionInterval(i, i);
                    break;
                }
            }
        }
    }
    
    // Parses an RFC 2253 name from X500Principal.getName and returns the first CN value, e.g.
    // "CN=Alpha,O=Beta,C=CZ" gives "Alpha"; a name without CN gives null, and a malformed one
    // throws InvalidNameException, which fillTable's inner catch turns into a skipped entry.
    private Object getCN(String principalName) throws InvalidNameException {
        LdapName ldapDN = new LdapName(principalName);
        if (ldapDN == null) {
            return null;
        }
        List<Rdn> rdns = ldapDN.getRdns();
        if (rdns == null) {
            return null;
        }
        for (Rdn rdn : rdns) {
            if ("CN".equalsIgnoreCase(rdn.getType())) {
                return rdn.getValue();
            }
        }
        return null;
    }
}
