/*
 * Test driver run in a child JVM: starts Connector.main with the given arguments, then works the
 * windows it opens step by step ("field=value" fills a text field or selects a table row of the
 * newest window that has the field, "@Text" clicks the button with that text) and prints the
 * texts of the first reply dialog as one DIALOG line before it ends.
 */
package connector;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

public class Drive {

    private static int step = 0;
    private static int idle = 0;

    public static void main(String[] args) throws Exception {
        final String[] steps = args[0].isEmpty() ? new String[0] : args[0].split(";");
        // loaded before any window exists: loading it on the event thread while the X thread
        // handles the first pointer crossing deadlocks the two
        Class.forName(MouseEvent.class.getName());
        try {
            Connector.main(Arrays.copyOfRange(args, 1, args.length));
        } catch (RuntimeException ex) {
            // as in the program's own JVM, the windows stay open after main fails
            ex.printStackTrace();
        }
        for (int tick = 0; tick < 300; tick++) {
            Thread.sleep(100);
            EventQueue.invokeAndWait(() -> tick(steps));
        }
        System.out.println("TIMEOUT at step " + step);
        System.exit(3);
    }

    private static void tick(String[] steps) {
        List<Window> windows = new ArrayList<>(Arrays.asList(Window.getWindows()));
        java.util.Collections.reverse(windows);
        idle = windows.stream().anyMatch(Window::isDisplayable) ? 0 : idle + 1;
        if (idle > 30) {
            System.out.println("NO WINDOW");
            System.exit(0);
        }
        for (Window w : windows) {
            String name = w.getClass().getSimpleName();
            if (w.isShowing() && (name.equals("FullReplyDialog") || name.equals("ShortReplyDialog"))) {
                List<String> texts = new ArrayList<>();
                collect(w, texts);
                System.out.println("DIALOG " + String.join(" | ", texts));
                System.exit(0);
            }
        }
        for (Window w : windows) {
            if (step < steps.length && w.isShowing() && apply(w, steps[step])) {
                step++;
                return;
            }
        }
    }

    private static void collect(Component c, List<String> texts) {
        if (c instanceof JLabel || c instanceof JTextComponent) {
            texts.add(c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText());
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, texts);
            }
        }
    }

    private static boolean apply(Component c, String action) {
        if (action.startsWith("@")) {
            if (c instanceof AbstractButton && action.substring(1).equals(((AbstractButton) c).getText())) {
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
                return true;
            }
            if (c instanceof Container) {
                for (Component child : ((Container) c).getComponents()) {
                    if (apply(child, action)) {
                        return true;
                    }
                }
            }
            return false;
        }
        String[] kv = action.split("=", 2);
        for (Class<?> k = c.getClass(); k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(kv[0]);
                f.setAccessible(true);
                Object value = f.get(c);
                if (value instanceof JTable) {
                    int row = Integer.parseInt(kv[1]);
                    if (((JTable) value).getRowCount() <= row) {
                        return false;
                    }
                    ((JTable) value).setRowSelectionInterval(row, row);
                } else {
                    ((JTextComponent) value).setText(kv[1]);
                }
                return true;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return false;
    }
}
