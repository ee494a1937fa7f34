package beldetia.marvin.view.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.PainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;

/**
 * The panel of molecule cells: each cell's document, and the state that its cells share.
 */
public class ViewPanel extends JPanel {
    /** The settings that all painters of this panel share. */
    public PainterCommon painterCommon = new PainterCommon();

    private ViewHandler viewHandler = new ViewHandler();
    // Filled by the thread that reads the records, read by the event dispatch thread.
    private Map<Integer, MDocument> documents = new ConcurrentHashMap<Integer, MDocument>();
    private Map<Integer, Integer> winmodes = new HashMap<Integer, Integer>();
    private boolean detachable = false;
    private int selectedCellIndex = -1;

    public ViewHandler getViewHandler() {
        return viewHandler;
    }

    /**
     * A new painter on the shared settings.
     */
    public MolPainter createMolPainter(MDocument mdoc) {
        return new MolPainter(painterCommon);
    }

    /**
     * Whether a cell may open in a window of its own.
     */
    public boolean isDetachable() {
        return detachable;
    }

    public void setDetachable(boolean detachable) {
        this.detachable = detachable;
    }

    public int getSelectedCellIndex() {
        return selectedCellIndex;
    }

    public void setSelectedCellIndex(int cell) {
        selectedCellIndex = cell;
    }

    /**
     * The window mode of a cell, 0 when none was set.
     */
    public int getWinmode(int cell) {
        Integer mode = winmodes.get(cell);
        return (mode != null) ? mode : 0;
    }

    public void setWinmode(int mode, int cell) {
        winmodes.put(cell, mode);
    }

    /**
     * Puts the molecule into the cell, or empties the cell when mol is null.
     */
    public void setM(int cell, Molecule mol) {
        if (mol == null) {
            documents.remove(cell);
        } else {
            documents.put(cell, new MDocument(mol));
        }
        repaint();
    }

    /**
     * The document of the cell, or null while the cell is empty.
     */
    public MDocument getDocument(int cell) {
        return documents.get(cell);
    }
}
