package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.Map;

/**
 * Colours molecules by the value of one of their SD data items.
 */
public class SDFColoring {
    private String field;
    private Map<String, Color> colors;

    /**
     * @param field the name of the data item
     * @param colors the colour for each value of that item
     */
    public SDFColoring(String field, Map<String, Color> colors) {
        this.field = field;
        this.colors = colors;
    }

    /**
     * Sets the main molecule's colour to the one for its value, and leaves it when there is none.
     */
    public void perform(MDocument mdoc) {
        Molecule mol = mdoc.getMainMoleculeGraph();
        Color color = colors.get(mol.getProperties().get(field));
        if (color != null) {
            mol.setColor(color);
        }
    }
}
