/*
 * Short confirmation of a successful request; like FullReplyDialog it closes the wait dialog,
 * and OK or closing the window ends the program.
 */
package connector;

import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ShortReplyDialog extends JDialog {

    public ShortReplyDialog(String reply) {
        // Unlike FullReplyDialog, the title is set even when the program name is empty.
        setTitle(Identity.NAME_SW);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window also ends the program.
                System.exit(0);
            }
        });
        JButton OKButton = new JButton("OK");
        OKButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                System.exit(0);
            }
        });
        JPanel jPanel1 = new JPanel();
        jPanel1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jPanel1.add(new JLabel(reply));
        jPanel1.add(OKButton);
        add(jPanel1);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Runs on the event thread and closes the wait dialog first so it does not stay on screen
     * behind the reply.
     */
    public static void printShortReply(final String reply) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (WaitDialog.CREATED)
                    WaitDialog.disposeWait();
                new ShortReplyDialog(reply).setVisible(true);
            }
        });
    }
}
