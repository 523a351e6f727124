/*
 * Small "please wait" window shown while a message is sent; FullReplyDialog closes it
 * through disposeWait once CREATED is set.
 */
package connector;

import java.awt.EventQueue;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class WaitDialog {

    public static boolean CREATED = false;
    private static JDialog DIALOG;

    public static void printWait() {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                DIALOG = new JDialog();
                DIALOG.setTitle(Identity.NAME_SW);
                DIALOG.add(new JLabel("Probíhá komunikace se serverem, čekejte prosím...", SwingConstants.CENTER));
                DIALOG.setSize(360, 90);
                DIALOG.setLocationRelativeTo(null);
                DIALOG.setVisible(true);
                CREATED = true;
            }
        });
    }

    public static void disposeWait() {
        DIALOG.dispose();
    }
}
