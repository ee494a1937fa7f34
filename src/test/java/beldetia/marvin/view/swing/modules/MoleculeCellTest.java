/*
 * Tests the molecule renderer and editor of a SplittedTable column. The per-cell centre and
 * painter that ViewHandler stores are what a rendered canvas uses. Cell focus picks the
 * background, and animated cells get canvases of their own while other cells share one. An editor
 * drag moves the centre, and stopping the edit writes that centre back to the handler, where later
 * renders and edits find it.
 */
package beldetia.marvin.view.swing.modules;

import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Before;
import org.junit.Test;

public class MoleculeCellTest {
    private ViewPanel panel = new ViewPanel();
    private ViewHandler handler = panel.getViewHandler();
    /**
     * Ten rows and three columns, split before column 1, so part 0 holds only model column 0, the
     * column rendered below.
     */
    private SplittedTable table = new SplittedTable(new DefaultTableModel(10, 3), new int[] {1});
    private JTable part = table.getPart(0);
    private MoleculeCellRenderer renderer = new MoleculeCellRenderer(panel, table);
    private MDocument doc;
    private Point2D paintedCenter;

    @Before
    public void setUp() {
        Molecule mol = new Molecule();
        mol.addAtom("C", 0, 0);
        mol.addAtom("O", 2, 1);
        mol.addBond(0, 1);
        doc = new MDocument(mol);
        handler.setGrid(3, new int[] {0});
    }

    /**
     * The renderer returns a wrapper whose first child is the ViewCanvas; the row decides which
     * cell index, and so which stored centre and painter, it is set up with.
     */
    private ViewCanvas render(int row, boolean hasFocus) {
        JComponent cell = (JComponent) renderer.getTableCellRendererComponent(
            part, doc, false, hasFocus, row, 0);
        return (ViewCanvas) cell.getComponent(0);
    }

    /**
     * Paints off screen at 60 by 60 so that pixel (0, 0) can be read; the stub painter below draws
     * nothing, so that pixel shows only the background.
     */
    private BufferedImage paint(ViewCanvas canvas) {
        canvas.setSize(60, 60);
        BufferedImage image = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        canvas.paint(image.getGraphics());
        return image;
    }

    @Test
    public void eachCellIsDrawnWithItsStoredCenterAndPainterAndFocusBackground() {
        Point2D center = new Point2D.Double(1, 2);
        handler.setMolCenter(3, center);
        // The painter records the centre it is handed instead of drawing, which proves the
        // renderer passes the stored Point2D object itself.
        handler.setMolPainter(3, new MolPainter(panel.painterCommon) {
            public void paint(Graphics2D g, MDocument d, Rectangle r, Point2D c) {
                paintedCenter = c;
            }
        });
        ViewCanvas canvas = render(3, true);
        assertSame(doc, canvas.getDocument());
        assertEquals(3, canvas.getCellIndex());
        BufferedImage image = paint(canvas);
        assertSame(center, paintedCenter);
        // With focus, the canvas is filled with the part's selection background rather than its
        // own.
        assertEquals(part.getSelectionBackground().getRGB(), image.getRGB(0, 0));
        canvas = render(4, false);
        // Row 4 has no centre stored, so its canvas gets null; without focus its own background
        // fills the corner.
        assertNull(canvas.getCenter());
        assertEquals(canvas.getBackground().getRGB(), paint(canvas).getRGB(0, 0));

        // The window action follows the panel's detachable flag at render time, so only a canvas
        // rendered after setDetachable(true) has it enabled.
        assertFalse(canvas.getWindowAction().isEnabled());
        panel.setDetachable(true);
        assertTrue(render(4, false).getWindowAction().isEnabled());
    }

    @Test
    public void animatedCellsKeepCanvasesOfTheirOwn() {
        // A cell that is not animated gets the renderer's shared canvas.
        ViewCanvas shared = render(4, false);
        renderer.setAnimated(3, true);
        ViewCanvas own = renderer.getAnimatedCanvas(3);
        assertNotNull(own);
        // Marking cell 3 animated again keeps its existing canvas rather than making a new one.
        renderer.setAnimated(3, true);
        assertSame(own, renderer.getAnimatedCanvas(3));
        renderer.setAnimated(5, true);
        renderer.setAnimated(6, true);
        // Rendering an animated row returns that cell's own canvas, while row 4 still gets the
        // shared canvas seen before.
        assertSame(own, render(3, false));
        assertSame(shared, render(4, false));

        // Switching cell 5 off twice is harmless and drops only its canvas; cells 3 and 6 keep
        // theirs.
        renderer.setAnimated(5, false);
        renderer.setAnimated(5, false);
        assertNull(renderer.getAnimatedCanvas(5));
        assertSame(own, renderer.getAnimatedCanvas(3));
        assertNotNull(renderer.getAnimatedCanvas(6));
    }

    @Test
    public void aMoleculeMovedInItsCellStaysThereAfterEditing() {
        MoleculeCellEditor editor = new MoleculeCellEditor(panel, table);
        // The editor is its own component; starting an edit on row 3 selects cell 3 and leaves a
        // painter stored for it in the handler.
        assertSame(editor, editor.getTableCellEditorComponent(part, doc, true, 3, 0));
        MolPainter painter = handler.getMolPainter(3);
        assertNotNull(painter);
        assertEquals(3, panel.getSelectedCellIndex());
        assertTrue(editor.isEnabled());

        editor.setSize(100, 100);
        // Drag from (50, 50) to (80, 30), a move of +30 and -20 pixels. Starting from the
        // molecule's middle, the centre ends 30 / scale lower in x and 20 / scale lower in y, as
        // asserted.
        Swing.mouse(editor, MOUSE_PRESSED, 50, 50, 1);
        Swing.mouse(editor, MOUSE_DRAGGED, 80, 30, 1);
        Point2D middle = painter.getMiddle(doc);
        double scale = painter.getScale(doc, editor.getSize());
        Point2D moved = editor.getCenter();
        assertEquals(middle.getX() - 30 / scale, moved.getX(), 1e-9);
        assertEquals(middle.getY() - 20 / scale, moved.getY(), 1e-9);
        // Stopping the edit stores the moved centre for cell 3, so the handler and a fresh render
        // of row 3 both report it.
        assertTrue(editor.stopCellEditing());
        assertEquals(moved, handler.getMolCenter(3));
        assertEquals(moved, render(3, false).getCenter());

        // Editing row 4, which has no stored centre, gives null; going back to row 3 reuses the
        // same painter and restores the moved centre.
        editor.getTableCellEditorComponent(part, doc, true, 4, 0);
        assertNull(editor.getCenter());
        editor.getTableCellEditorComponent(part, doc, true, 3, 0);
        assertSame(painter, handler.getMolPainter(3));
        assertEquals(moved, editor.getCenter());
    }
}
