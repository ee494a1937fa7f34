/*
 * Stand-in: a plain replacement for the molecule renderer, which is not part of this library. It
 * draws bonds as lines and element symbols other than carbon, in the molecule's colour, scaled to
 * fit the cell.
 */
package beldetia.marvin.paint.internal;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws the main molecule of a document into a rectangle.
 */
public class MolPainter {
    private static final int MARGIN = 10;

    private PainterCommon common;

    public MolPainter(PainterCommon common) {
        this.common = common;
    }

    /**
     * The middle of the molecule's atoms, drawn at the middle of the rectangle by default.
     */
    public Point2D getMiddle(MDocument doc) {
        Rectangle2D b = bounds(doc.getMainMoleculeGraph());
        return new Point2D.Double(b.getCenterX(), b.getCenterY());
    }

    /**
     * Pixels per coordinate unit that fit the molecule into an area of the given size.
     */
    public double getScale(MDocument doc, Dimension size) {
        Rectangle2D b = bounds(doc.getMainMoleculeGraph());
        double sx = Math.max(1, size.width - 2 * MARGIN) / b.getWidth();
        double sy = Math.max(1, size.height - 2 * MARGIN) / b.getHeight();
        return Math.min(common.maxScale, Math.min(sx, sy));
    }

    /**
     * Draws the molecule so that center (its middle when null) is at the middle of r.
     */
    public void paint(Graphics2D g, MDocument doc, Rectangle r, Point2D center) {
        Molecule mol = doc.getMainMoleculeGraph();
        if (mol.getAtoms().isEmpty()) {
            return;
        }
        double scale = getScale(doc, r.getSize());
        Point2D c = (center != null) ? center : getMiddle(doc);
        double[] xs = new double[mol.getAtoms().size()];
        double[] ys = new double[xs.length];
        for (int i = 0; i < xs.length; ++i) {
            Molecule.Atom a = mol.getAtoms().get(i);
            xs[i] = r.getCenterX() + (a.x - c.getX()) * scale;
            ys[i] = r.getCenterY() - (a.y - c.getY()) * scale;
        }
        Color color = mol.getColor();
        g.setColor(color != null ? color : common.defaultColor);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int[] bond : mol.getBonds()) {
            g.draw(new Line2D.Double(xs[bond[0]], ys[bond[0]], xs[bond[1]], ys[bond[1]]));
        }
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < xs.length; ++i) {
            String element = mol.getAtoms().get(i).element;
            if (!element.equals("C")) {
                g.drawString(element, (float) (xs[i] - fm.stringWidth(element) / 2.0),
                             (float) (ys[i] + fm.getAscent() / 2.0));
            }
        }
    }

    private static Rectangle2D bounds(Molecule mol) {
        Rectangle2D.Double b = null;
        for (Molecule.Atom a : mol.getAtoms()) {
            if (b == null) {
                b = new Rectangle2D.Double(a.x, a.y, 0, 0);
            } else {
                b.add(a.x, a.y);
            }
        }
        return (b != null) ? b : new Rectangle2D.Double();
    }
}
