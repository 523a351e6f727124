/*
 * Shows a single modal result window in the bottom-right corner of the screen for success,
 * warning, fault and error messages, and ends the program when that window is closed or its OK
 * button is clicked. The public print methods share the static REPLY_EXIST flag, so only the first
 * final reply of a run is shown; printSystemError with repeat true leaves the flag clear, letting
 * a later message take over. printFullReply builds the dialog on the Swing event thread, disposes
 * the previous one held in OLD_DIALOG and closes the wait dialog. The private printAll and
 * printPrescription flatten an XML reply into name: text lines.
 */
package connector;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FullReplyDialog extends javax.swing.JDialog {

    /**
     * The dialog currently showing; each printFullReply replaces it, so a newer message disposes
     * the older window.
     */
    public static FullReplyDialog OLD_DIALOG = null;
    /**
     * Set by the first message that isn't a repeatable error; once true, every later print call
     * returns without showing anything.
     */
    private static boolean REPLY_EXIST = false;
    public static String FAULT;
    public static String SENDED_FILE_NAME;

    public FullReplyDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        OKButton = new javax.swing.JButton();
        replyLabel = new javax.swing.JLabel();
        jScrollPanel = new javax.swing.JScrollPane();
        faultTextArea = new javax.swing.JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("SÚKL Connector");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(null, "Odpověď", javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", java.awt.Font.BOLD, 12))); // NOI18N
        jPanel1.setMaximumSize(new java.awt.Dimension(400, 205));
        jPanel1.setMinimumSize(new java.awt.Dimension(400, 205));
        jPanel1.setPreferredSize(new java.awt.Dimension(400, 205));
        jPanel1.setRequestFocusEnabled(false);

        OKButton.setText("OK");
        OKButton.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                OKButtonMouseClicked(evt);
            }
        });

        replyLabel.setText("replyLabel");

        faultTextArea.setEditable(false);
        faultTextArea.setColumns(20);
        faultTextArea.setFont(new java.awt.Font("Tahoma", java.awt.Font.PLAIN, 10));
        faultTextArea.setLineWrap(true);
        faultTextArea.setRows(5);
        jScrollPanel.setViewportView(faultTextArea);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(170, 170, 170)
                        .addComponent(OKButton)
                        .addGap(0, 161, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(replyLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPanel)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(replyLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(OKButton)
                .addGap(5, 5, 5))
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

    private void OKButtonMouseClicked(java.awt.event.MouseEvent evt) {
        // Exits with status 0 whatever the message was, success or error, so this dialog is the
        // last step of a run.
        this.dispose();
        System.exit(0);
    }

    private static void printFullReply(final String label, final String textArea) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (OLD_DIALOG != null) {
                    OLD_DIALOG.dispose();
                }
                // Modal, with a new JFrame as its parent.
                FullReplyDialog dialog = new FullReplyDialog(new javax.swing.JFrame(), true);
                // Closing the window from its title bar exits too, just like the OK button.
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {

                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                }
                );
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension frameSize = dialog.getPreferredSize();
                // Places the dialog at the bottom-right corner just above the task bar: with a
                // 1920x1080 screen, a 40-pixel task bar and a 420x250 dialog, the location is
                // (1500, 790).
                dialog.setLocation(screenSize.width - frameSize.width, screenSize.height - taskBarHeight(screenSize) - frameSize.height);

                // Only a non-empty software name from the setup replaces the default title.
                if (!Identity.NAME_SW.equalsIgnoreCase("")) {
                    dialog.setTitle(Identity.NAME_SW);
                }
                dialog.replyLabel.setText(label);
                dialog.faultTextArea.setText(textArea);
                if (WaitDialog.CREATED) {
                    WaitDialog.disposeWait();
                }
                // Stored before showing, so the next call can dispose this window.
                OLD_DIALOG = dialog;
                dialog.setVisible(true);
            }
        });
    }

    /**
     * The task bar height is the screen height minus the height of the usable window area: 1080
     * and 1040 give 40, and a task bar on a side edge gives 0.
     */
    private static int taskBarHeight(Dimension screenSize) {
        Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return screenSize.height - winSize.height;
    }

    public static void printSUKLFault(String root, String xmlMessage, final String fault, final String faultDescribe) {
        // The flag is set right after the dialog is queued, on the caller's thread, so a second
        // call made before the dialog appears is already ignored.
        if (REPLY_EXIST == false) {
            printFullReply("MZCR: Požadavek nebyl vyřízen", "Kód chyby: " + fault + "\nPopis chyby: \n" + faultDescribe);
            REPLY_EXIST = true;
        }
    }

    public static void printSUKLWarn(String root, String xmlMessage, final String fault, final String faultDescribe) {
        if (REPLY_EXIST == false) {
            printFullReply("MZCR: Požadavek byl vyřízen s varováním", "Kód chyby: " + fault + "\nPopis chyby: \n" + faultDescribe);
            REPLY_EXIST = true;
        }
    }

    /**
     * With repeat true the flag stays false, so the next message of any kind still replaces this
     * one; with false, this error is final.
     */
    public static void printSystemError(String errorReason, String exception, boolean repeat) {
        if (REPLY_EXIST == false) {
            printFullReply(errorReason, exception);
            if (repeat == false) {
                REPLY_EXIST = true;
            }
        }
    }

    public static void printSystemReply(String reply) {
        if (REPLY_EXIST == false) {
            printFullReply("Požadavek byl úspěšně vyřízen", reply);
            REPLY_EXIST = true;
        }
    }

    private static String printAll(String xml) {
        String printout = "";
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            // DOCTYPE declarations are refused, so such a reply ends in the catch below and its
            // error dialog.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
            doc.getDocumentElement().normalize();
            printout = "Odpověď: " + doc.getDocumentElement().getLocalName();
            NodeList nList = doc.getElementsByTagName("*");
            printout += "\n---------------------------------------------";
            // indexuje od jednicky, nultou je tato aplikacni
            for (int i = 1; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                // Stops at the first Signature element and returns what was collected, so the
                // signature and every element after it in document order are left out.
                if (node.getLocalName().equalsIgnoreCase("Signature"))
                    return printout;
                printout += "\n" + node.getLocalName() + ": ";
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // getTextContent joins the text of all descendants, so a parent's line repeats
                    // the text its children also show on their own lines.
                    printout += node.getTextContent();
                }
            }
        } catch (Exception e) {
            printFullReply("Chyba při výpisu XML - volejte správce", e.toString());
        }
        return printout;
    }

    private static String printPrescription(String xml) {
        String printout = "";

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
            doc.getDocumentElement().normalize();
            printout = "doklad";
            NodeList nList = doc.getElementsByTagName("*");
            printout += "\n---------------------------------------------";
            // indexuje od jednicky, nultou je tato aplikacni
            for (int i = 1; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // Only elements with at most one child node, typically a single text node or
                    // none, are listed, so containers with several children don't repeat their
                    // descendants' text.
                    if (node.getChildNodes().getLength() <= 1) {
                        printout += "\n" + node.getLocalName() + ": ";
                        printout += node.getTextContent();
                    }
                }
            }
        } catch (Exception e) {
            printFullReply("Chyba při výpisu dolkadu - volejte správce", e.toString());
        }
        return printout;
    }

    private javax.swing.JButton OKButton;
    private javax.swing.JTextArea faultTextArea;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPanel;
    private javax.swing.JLabel replyLabel;

}
