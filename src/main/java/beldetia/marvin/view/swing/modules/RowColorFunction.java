package beldetia.marvin.view.swing.modules;

import java.awt.Color;

/**
 * Gives the colours of a table row, or null for the table's own.
 */
public interface RowColorFunction {
    public Color rowBackground(int row);

    public Color rowForeground(int row);
}
