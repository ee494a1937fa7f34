package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * Puts each record that a storage reads into a view, optionally coloured first.
 */
public abstract class CellFiller {
    private SDFColoring sdfColoring;

    /**
     * The colouring applied to each record before it is shown, or null for none.
     */
    public SDFColoring getSDFColoring() {
        return sdfColoring;
    }

    public void setSDFColoring(SDFColoring sdfColoring) {
        this.sdfColoring = sdfColoring;
    }

    /**
     * Called for each record read, row being the record's index.
     */
    public abstract void fillCellInViewApp(int row, MDocument mdoc, String info, int flag);
}
