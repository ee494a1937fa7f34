package beldetia.marvin.view.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.event.MouseInputAdapter;

/**
 * Shows one molecule cell of a ViewPanel: a background, and the cell's molecule drawn by a
 * painter around a center point. Dragging the mouse on an enabled canvas moves the molecule.
 */
public class ViewCanvas extends JComponent {
    protected ViewPanel viewPanel;

    private MDocument document;
    private MolPainter painter;
    private MolPainter ownPainter;
    private int cellIndex = -1;
    private Point2D center;
    private Color molbg;
    private Point dragStart;
    private Point2D dragCenter;
    private Action windowAction;

    public ViewCanvas(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        setOpaque(true);
        setBackground(Color.WHITE);
        MouseInputAdapter mover = new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) {
                dragStart = e.getPoint();
                dragCenter = (document == null) ? null
                    : (center != null) ? center : painter().getMiddle(document);
            }

            public void mouseDragged(MouseEvent e) {
                if (dragCenter == null || !isEnabled()) {
                    return;
                }
                double scale = painter().getScale(document, getSize());
                // Screen y grows downwards, molecule y upwards.
                center = new Point2D.Double(
                    dragCenter.getX() - (e.getX() - dragStart.x) / scale,
                    dragCenter.getY() + (e.getY() - dragStart.y) / scale);
                repaint();
            }
        };
        addMouseListener(mover);
        addMouseMotionListener(mover);
        windowAction = new AbstractAction("Open in window") {
            public void actionPerformed(ActionEvent e) {
                openWindow();
            }
        };
    }

    /**
     * Shows a document in the cell. A null document is an empty cell, and a null painter means
     * one of the canvas's own.
     */
    public void setDocument(MDocument document, MolPainter painter, int cellIndex) {
        this.document = document;
        this.painter = painter;
        this.cellIndex = cellIndex;
        repaint();
    }

    public MDocument getDocument() {
        return document;
    }

    public int getCellIndex() {
        return cellIndex;
    }

    /**
     * The point of the molecule shown at the canvas's middle; null is the molecule's own middle.
     */
    public void setCenter(Point2D center) {
        this.center = center;
    }

    public Point2D getCenter() {
        return center;
    }

    /**
     * The background behind the molecule; null is the canvas's own.
     */
    public void setMolbg(Color molbg) {
        this.molbg = molbg;
    }

    /**
     * Clears what the last cell left, before the canvas shows another.
     */
    public void initCellRendering() {
        center = null;
        molbg = null;
        dragCenter = null;
    }

    /**
     * The action that opens this cell's molecule in a window of its own.
     */
    public Action getWindowAction() {
        return windowAction;
    }

    protected void paintComponent(Graphics g) {
        g.setColor((molbg != null) ? molbg : getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (document != null) {
            painter().paint((Graphics2D) g, document, new Rectangle(getSize()), center);
        }
    }

    private MolPainter painter() {
        if (painter != null) {
            return painter;
        }
        if (ownPainter == null) {
            ownPainter = new MolPainter(viewPanel.painterCommon);
        }
        return ownPainter;
    }

    private void openWindow() {
        final ViewHandler vh = viewPanel.getViewHandler();
        final int cell = cellIndex;
        ViewCanvas canvas = new ViewCanvas(viewPanel);
        canvas.setDocument(document, painter, cell);
        canvas.setCenter(center);
        JFrame frame = new JFrame((document != null)
            ? document.getMainMoleculeGraph().getName() : "");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(canvas);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                vh.setFrame(cell, null);
            }
        });
        vh.setFrame(cell, frame);
        frame.setSize(300, 300);
        frame.setVisible(true);
    }
}
