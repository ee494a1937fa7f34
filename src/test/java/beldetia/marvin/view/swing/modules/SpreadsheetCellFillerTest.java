/*
 * Tests that SpreadsheetCellFiller hands each record MDocStorage reads to the panel's cell with
 * its SD-file colouring already applied, and that a null document clears a cell. It also checks
 * what a parsed record holds: name, atoms, coordinates, bonds and multi-line data items.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.SDFColoring;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpreadsheetCellFillerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachRecordReadReachesThePanelAfterItsColouring() throws Exception {
        final Map<Integer, Color> colourOnArrival = new HashMap<Integer, Color>();
        // setM is wrapped to note each molecule's colour at the moment it reaches the panel; BLACK
        // stands for a null molecule.
        ViewPanel panel = new ViewPanel() {
            public void setM(int cell, Molecule mol) {
                colourOnArrival.put(cell, (mol != null) ? mol.getColor() : Color.BLACK);
                super.setM(cell, mol);
            }
        };
        SpreadsheetCellFiller filler = new SpreadsheetCellFiller(panel);
        // CLASS "even" maps to red; "odd" has no entry.
        filler.setSDFColoring(new SDFColoring("CLASS", Collections.singletonMap("even", Color.RED)));
        MDocStorage storage = new MDocStorage(Swing.sdf(tmp.getRoot(), 3), filler, 10);
        // Reading up to record 2 with a monitor that has no bar and shows rows 0 to 2 passes
        // records 0, 1 and 2 through the filler.
        storage.getMainDoc(2, new SpreadsheetProgressMonitor(null, 2) {
            public int getTopRow() {
                return 0;
            }

            public int getBottomRow() {
                return 2;
            }
        });
        assertEquals(Color.RED, colourOnArrival.get(0));
        assertTrue(colourOnArrival.containsKey(1));
        // Record 1 is "odd", with no colour in the map, and it arrives with a null colour.
        assertNull(colourOnArrival.get(1));
        assertEquals(Color.RED, colourOnArrival.get(2));

        // Record 2 has 3 atoms; the first is O, and the third has x = 2 × 1.3 = 2.6. Its second
        // bond joins file atoms 2 and 3, which are index 1 as stored.
        Molecule mol = panel.getDocument(2).getMainMoleculeGraph();
        assertEquals("Mol2", mol.getName());
        assertEquals(3, mol.getAtoms().size());
        assertEquals("O", mol.getAtoms().get(0).element);
        assertEquals(2.6, mol.getAtoms().get(2).x, 1e-9);
        assertEquals(1, mol.getBonds().get(1)[0]);
        // The NOTE item's two lines are kept, joined by a newline.
        assertEquals("{CLASS=even, NOTE=line one\nline two}", mol.getProperties().toString());

        // Filling cell 2 with a null document empties it in the panel.
        filler.fillCellInViewApp(2, null, null, 0);
        assertNull(panel.getDocument(2));
    }
}
