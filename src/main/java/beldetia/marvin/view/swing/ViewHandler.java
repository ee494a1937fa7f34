package beldetia.marvin.view.swing;

import beldetia.marvin.paint.internal.MolPainter;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * The state of each molecule cell of a ViewPanel, by molecule cell index.
 */
public class ViewHandler {
    private int columnCount = 1;
    private int[] moleculeColumns = {0};
    private Map<Integer, Point2D> centers = new HashMap<Integer, Point2D>();
    private Map<Integer, MolPainter> painters = new HashMap<Integer, MolPainter>();
    private Map<Integer, JFrame> frames = new HashMap<Integer, JFrame>();

    /**
     * Describes the grid: its column count and, in ascending order, the columns holding
     * molecules. By default the grid has one column of molecules.
     */
    public void setGrid(int columnCount, int[] moleculeColumns) {
        this.columnCount = columnCount;
        this.moleculeColumns = moleculeColumns.clone();
    }

    /**
     * Maps an index of the whole grid (row * column count + column) to the index of that
     * molecule cell, counting molecule cells row by row. Returns -1 for a cell of a column
     * without molecules.
     */
    public int molCellIndexFromCellIndex(int cellIndex) {
        int row = cellIndex / columnCount;
        int column = cellIndex % columnCount;
        for (int i = 0; i < moleculeColumns.length; ++i) {
            if (moleculeColumns[i] == column) {
                return row * moleculeColumns.length + i;
            }
        }
        return -1;
    }

    /**
     * The point of the molecule shown at the middle of the cell, or null for its own middle.
     */
    public Point2D getMolCenter(int molCellIndex) {
        return centers.get(molCellIndex);
    }

    public void setMolCenter(int molCellIndex, Point2D center) {
        centers.put(molCellIndex, center);
    }

    public MolPainter getMolPainter(int molCellIndex) {
        return painters.get(molCellIndex);
    }

    public void setMolPainter(int molCellIndex, MolPainter painter) {
        painters.put(molCellIndex, painter);
    }

    /**
     * The cell's own window while it is open, else null.
     */
    public JFrame getFrame(int molCellIndex) {
        return frames.get(molCellIndex);
    }

    void setFrame(int molCellIndex, JFrame frame) {
        if (frame == null) {
            frames.remove(molCellIndex);
        } else {
            frames.put(molCellIndex, frame);
        }
    }
}
