package beldetia.marvin.view.swing.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Helpers for headless tests: laying out without a window, running what waits on the event
 * queue, mouse events, and SD files.
 */
public class Swing {
    public static void layout(Component c) {
        c.doLayout();
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                layout(k);
            }
        }
    }

    public static void flush() throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Lays the pane out and resizes its vertical bar, so that scrolls waiting for the bar to be
     * laid out are done.
     */
    public static void settle(JScrollPane pane) throws Exception {
        layout(pane);
        flush();
        JScrollBar bar = pane.getVerticalScrollBar();
        bar.setSize(bar.getWidth(), bar.getHeight() + 1);
        flush();
        layout(pane);
    }

    /**
     * Sends a consumed mouse event: the look and feel's table handler, which needs a screen,
     * leaves consumed events alone.
     */
    public static void mouse(Component c, int id, int x, int y, int clicks) {
        MouseEvent e = new MouseEvent(c, id, System.currentTimeMillis(),
            id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0,
            x, y, clicks, false, MouseEvent.BUTTON1);
        e.consume();
        c.dispatchEvent(e);
    }

    /**
     * Writes count records; record i has i + 1 atoms (so the first one is the shortest), the
     * name Mol{i} and the data items CLASS (even or odd) and NOTE. A record in bad has a
     * coordinate that is no number.
     */
    public static File sdf(File dir, int count, int... bad) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            sb.append("Mol").append(i).append("\n  test\n\n");
            sb.append(String.format("%3d%3d  0  0  0  0  0  0  0  0999 V2000\n", i + 1, i));
            boolean broken = false;
            for (int b : bad) {
                broken |= (b == i);
            }
            for (int a = 0; a <= i; ++a) {
                sb.append(broken ? "    x.xxxx" : String.format(Locale.ROOT, "%10.4f", a * 1.3));
                sb.append(String.format(Locale.ROOT, "%10.4f    0.0000 %-3s 0  0\n",
                                        (a % 2) * 0.75, a == 0 ? "O" : "C"));
            }
            for (int a = 1; a <= i; ++a) {
                sb.append(String.format("%3d%3d  1  0\n", a, a + 1));
            }
            sb.append("M  END\n> <CLASS>\n").append(i % 2 == 0 ? "even" : "odd");
            sb.append("\n\n> <NOTE>\nline one\nline two\n\n$$$$\n");
        }
        File f = File.createTempFile("test", ".sdf", dir);
        FileOutputStream out = new FileOutputStream(f);
        out.write(sb.toString().getBytes("UTF-8"));
        out.close();
        return f;
    }
}
