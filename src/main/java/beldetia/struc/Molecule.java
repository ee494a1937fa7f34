package beldetia.struc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule of a structure-data file: atoms with their element and 2D position, bonds between
 * two atoms, the name from the molfile's first line, the data items in file order, and the
 * colour it is drawn in (null for the painter's default).
 */
public class Molecule {
    private List<Atom> atoms = new ArrayList<Atom>();
    private List<int[]> bonds = new ArrayList<int[]>();
    private Map<String, String> properties = new LinkedHashMap<String, String>();
    private String name = "";
    private Color color;

    public void addAtom(String element, double x, double y) {
        atoms.add(new Atom(element, x, y));
    }

    /**
     * Joins two atoms given by their 0-based indices.
     */
    public void addBond(int atom1, int atom2) {
        bonds.add(new int[] {atom1, atom2});
    }

    public List<Atom> getAtoms() {
        return atoms;
    }

    public List<int[]> getBonds() {
        return bonds;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The data items by name, in the order of the file.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public static class Atom {
        public final String element;
        public final double x;
        public final double y;

        Atom(String element, double x, double y) {
            this.element = element;
            this.x = x;
            this.y = y;
        }
    }
}
