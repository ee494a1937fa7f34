package beldetia.struc;

/**
 * A document holding one main molecule.
 */
public class MDocument {
    private Molecule mainMolecule;

    public MDocument(Molecule mainMolecule) {
        this.mainMolecule = mainMolecule;
    }

    public Molecule getMainMoleculeGraph() {
        return mainMolecule;
    }
}
