package beldetia.marvin.view.swing.modules;

/**
 * The word to highlight in text cells, and whether its case must match.
 */
public interface FindInfo {
    public String getWord();

    public boolean getMatchCase();
}
