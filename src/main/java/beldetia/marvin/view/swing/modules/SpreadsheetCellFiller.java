/*
 * Fills one row of a view panel with a document's main molecule, first applying the filler's SDF
 * coloring to the document when both exist; with no document, a null molecule goes to that row.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.SDFColoring;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

public class SpreadsheetCellFiller extends CellFiller {
    private ViewPanel viewPanel;

    public SpreadsheetCellFiller(ViewPanel vp) {
        viewPanel = vp;
    }

    public void fillCellInViewApp(int row, MDocument mdoc, 
						String info, int flag) {
        if (mdoc != null) {
            SDFColoring col = getSDFColoring();
            if (col != null) {
                col.perform(mdoc);
            }
        }
        Molecule mol = null;
        if (mdoc != null) {
            mol = mdoc.getMainMoleculeGraph();
        }
        viewPanel.setM(row, mol);
    }
}
