/*
 * Shows one modal window with a heading and a read-only, scrollable text area, placed at the
 * bottom-right of the screen just above the task bar. The three public print methods share the
 * static REPLY_EXIST flag so that, within one run, only the first final reply or error appears; a
 * system error passed with repeat true leaves the flag unset so a later message can still replace
 * it. Each new dialog disposes the one held in OLD_DIALOG and closes the wait dialog, and closing
 * it by OK or the window button ends the program. printAll turns an XML reply into one name and
 * text line per element.
 */
package connector;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FullReplyDialog extends JDialog {
    /**
     * Holds the dialog shown most recently so the next one can dispose it; written only on the
     * event thread inside printFullReply.
     */
    public static  FullReplyDialog OLD_DIALOG = null;
    /**
     * Once true, every print call is ignored; it is set on the caller's thread right after
     * queueing, before the dialog actually appears.
     */
    private static boolean REPLY_EXIST = false;
    public static String FAULT;
    private JButton OKButton;
    private JTextArea faultTextArea;
    private JPanel jPanel1;
    private JScrollPane jScrollPanel;
    private JLabel replyLabel;

    public FullReplyDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        jPanel1 = new JPanel();
        OKButton = new JButton();
        replyLabel = new JLabel();
        jScrollPanel = new JScrollPane();
        faultTextArea = new JTextArea();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("EET Connector");

        // Equal minimum, preferred and maximum sizes fix the panel at 400 by 205, which drives the
        // packed dialog size used for placement in printFullReply.
        jPanel1.setBorder(BorderFactory.createTitledBorder(null, "Odpověď", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 12)));
        jPanel1.setMaximumSize(new Dimension(400, 205));
        jPanel1.setMinimumSize(new Dimension(400, 205));
        jPanel1.setPreferredSize(new Dimension(400, 205));
        jPanel1.setRequestFocusEnabled(false);

        OKButton.setText("OK");
        // A mouse listener, so only a mouse click on OK triggers it; keyboard activation of the
        // button does not.
        OKButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                OKButtonMouseClicked(evt);
            }
        });

        // Placeholder text; printFullReply always replaces it before showing the dialog.
        replyLabel.setText("replyLabel");

        faultTextArea.setEditable(false);
        faultTextArea.setColumns(20);
        faultTextArea.setFont(new Font("Tahoma", Font.PLAIN, 10));
        // Line wrap keeps long fault descriptions inside the fixed width, while the scroll pane
        // absorbs extra height.
        faultTextArea.setLineWrap(true);
        faultTextArea.setRows(5);
        jScrollPanel.setViewportView(faultTextArea);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(170, 170, 170)
                        .addComponent(OKButton)
                        .addGap(0, 161, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(replyLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPanel)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(replyLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPanel, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(OKButton)
                .addGap(5, 5, 5))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        pack();
    }

    private void OKButtonMouseClicked(MouseEvent evt) {
        // Ends the whole JVM, not just the dialog, so nothing runs after the user acknowledges a
        // reply.
        dispose();
        System.exit(0);
    }

    private static void printFullReply(final String label, final String textArea){
        // All Swing work is queued onto the event thread, so this returns at once and callers
        // continue before the dialog exists.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Replaces any earlier dialog, for example a repeatable system error followed
                // later by the final reply.
                if(OLD_DIALOG != null)
                    OLD_DIALOG.dispose();
                FullReplyDialog dialog = new FullReplyDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // The window close button exits too, matching the OK button.
                        System.exit(0);
                    }
                });
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension frameSize = dialog.getPreferredSize();
                // Bottom-right placement: on a 1920 by 1080 screen with a 40-pixel task bar, a 410
                // by 240 dialog goes to x 1510, y 800.
                dialog.setLocation(screenSize.width-frameSize.width,screenSize.height-taskBarHeight(screenSize)-frameSize.height);
                // An empty name, as before any Identity is built, keeps the default title set in
                // initComponents.
                if(!Identity.NAME_SW.equalsIgnoreCase(""))
                    dialog.setTitle(Identity.NAME_SW);
                dialog.replyLabel.setText(label);
                dialog.faultTextArea.setText(textArea);
                // The wait dialog is closed only if it was created, since errors can arrive before
                // it is opened.
                if(WaitDialog.CREATED)
                    WaitDialog.disposeWait();
                OLD_DIALOG = dialog;
                dialog.setVisible(true);
            }
        });  
    }
    
    /**
     * Task bar height is the gap between screen height and usable window height, e.g. 1080 − 1040
     * = 40; it is zero when nothing reserves screen space.
     */
    private static int taskBarHeight(Dimension screenSize){    
        Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        return screenSize.height - winSize.height;
    }
    
    public static void printEETFault(String root, String xmlMessage, String fault, String faultDescribe){
        if(!REPLY_EXIST){
            // The text area gets the fault code on one line and the description starting on the
            // line below.
            printFullReply("EET: Požadavek nebyl vyřízen", "Kód chyby: "
                    + fault + "\nPopis chyby: \n" + faultDescribe);
            REPLY_EXIST = true;
        }
    }
        
    public static void printEETReply(XMLMessage message){
        if(!REPLY_EXIST){
            // printAll runs first, on the calling thread; when it failed, its error dialog stands.
            String printout = printAll(message.getMessage());
            if(!REPLY_EXIST)
                printFullReply("Požadavek byl úspěšně vyřízen", printout);        
            REPLY_EXIST = true;
        }     
    }

    public static void printSystemError(String errorReason, String exception, boolean repeat){
        if(!REPLY_EXIST){
            printFullReply(errorReason, exception);    
            // With repeat true the flag stays false, so a later error or reply still gets through
            // and replaces this dialog.
            if(!repeat)
                REPLY_EXIST = true;
        }     
    }
   
    private static String printAll(String xml){
        String printout = ""; 
        try{    
	    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance(); 
            // Namespace awareness lets getLocalName return names without prefixes; without it
            // getLocalName returns null for parsed elements.
            dbFactory.setNamespaceAware(true);
            // Any DOCTYPE in the reply makes parsing fail, which lands in the catch below.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8"))));
            doc.getDocumentElement().normalize();
            printout = "Odpověď: ". concat(doc.getDocumentElement().getLocalName());
            // The wildcard returns every element at any depth in document order.
            NodeList nList = doc.getElementsByTagName("*");
            printout = printout.concat("\n---------------------------------------------");
            // index 0 is the root element, already printed above
            for (int i = 1; i < nList.getLength(); i++) {
                Node node = nList.item(i);
                // Stops at the first element named Signature, so it and every element after it are
                // left out.
                if(node.getLocalName().equalsIgnoreCase("Signature"))
                    return printout;                
                printout = printout.concat("\n"+node.getLocalName()+": ");
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    // getTextContent joins the text of all descendants, so a parent shows its
                    // children's text run together and an element with only attributes prints an
                    // empty value.
                    printout = printout.concat(node.getTextContent());
                }                   
            }
        }  
        catch (Exception e){
             // On any failure the error dialog is queued and set as the reply, and the text built
             // so far is returned.
             printSystemError("Chyba při výpisu XML - volejte správce",e.toString(), false);
        }      
        return printout;
    }              
}
