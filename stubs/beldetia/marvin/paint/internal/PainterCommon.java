/*
 * Stand-in: part of the plain replacement for the molecule renderer, which is not part of this
 * library. It holds only the settings that the stand-in MolPainter reads.
 */
package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * Settings shared by all painters of one view panel.
 */
public class PainterCommon {
    /** The colour of a molecule that has none of its own. */
    public Color defaultColor = Color.BLACK;
    /** The largest scale, in pixels per coordinate unit, so that small molecules are not blown up. */
    public double maxScale = 30;
}
