/*
 * Tests a table cell renderer and editor against a single-column JTable with three rows. The
 * renderer tests cover four things: key=value text turned into HTML with bold keys, colour choice
 * by row function, header and focus, find highlighting, and teeth painted in place of the bottom
 * grid line when text overflows. The editor test checks that only double-clicks start editing and
 * that the provider decides editability. It also checks that a cell whose text was changed keeps
 * its document in the storage while other rows are fetched.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.StyleSheet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextCellTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 creates a new instance for each test method, so each test starts with a fresh 3x1
     * model.
     */
    private JTable table = new JTable(new DefaultTableModel(3, 1));

    private static FindInfo find(final String word, final boolean matchCase) {
        return new FindInfo() {
            public String getWord() {
                return word;
            }

            public boolean getMatchCase() {
                return matchCase;
            }
        };
    }

    /**
     * The text must occur in the document, and its first occurrence decides. The check asks the
     * document's style sheet which font an inline view of that character element would get, so it
     * tests the rendered style rather than the markup.
     */
    private static boolean bold(HTMLDocument doc, String text) throws Exception {
        Element e = doc.getCharacterElement(doc.getText(0, doc.getLength()).indexOf(text));
        StyleSheet css = doc.getStyleSheet();
        return css.getFont(css.getViewAttributes(new InlineView(e))).isBold();
    }

    /**
     * Lists every highlight's start offset followed by a space, so "0 2 " means highlights
     * starting at 0 and 2, and an empty string means none.
     */
    private static String highlights(TextCellRenderer r) {
        StringBuilder s = new StringBuilder();
        for (Highlighter.Highlight h : r.getHighlighter().getHighlights()) {
            s.append(h.getStartOffset()).append(' ');
        }
        return s.toString();
    }

    @Test
    public void htmlCellsShowKeysInBold() throws Exception {
        TextCellRenderer r = new TextCellRenderer(0, null, null);
        r.setContentType("text/html");
        // The blank line is dropped and "symbol=C" comes out as "symbol = C", so the visible text
        // reads as one line of spaced pairs.
        r.getTableCellRendererComponent(table, "mass = 12\n\nsymbol=C", false, false, 0, 0);
        HTMLDocument doc = (HTMLDocument) r.getDocument();
        assertTrue(doc.getText(0, doc.getLength()).contains("mass = 12 symbol = C"));
        assertTrue(bold(doc, "mass"));
        assertFalse(bold(doc, "12"));

        // With wrapping off, the generated HTML contains nowrap, and keys on later lines are still
        // bold.
        r.setLineWrap(false);
        r.getTableCellRendererComponent(table, "a=1\nb=2", false, false, 0, 0);
        assertTrue(r.getText().toLowerCase().contains("nowrap"));
        assertTrue(bold((HTMLDocument) r.getDocument(), "b"));
    }

    @Test
    public void coloursComeFromRowsHeaderAndFocus() {
        // Only row 1 has colours of its own; null for the other rows makes the renderer fall back
        // to the table's colours, as checked for row 0.
        RowColorFunction colors = new RowColorFunction() {
            public Color rowBackground(int row) {
                return row == 1 ? Color.YELLOW : null;
            }

            public Color rowForeground(int row) {
                return row == 1 ? Color.RED : null;
            }
        };
        TextCellRenderer r = new TextCellRenderer(0, colors, null);
        r.getTableCellRendererComponent(table, "x", false, false, 1, 0);
        assertEquals(Color.YELLOW, r.getBackground());
        assertEquals(Color.RED, r.getForeground());
        r.getTableCellRendererComponent(table, "x", false, false, 0, 0);
        assertEquals(table.getBackground(), r.getBackground());
        // hasFocus is true while isSelected is false, and the selection colours still win over the
        // row function's yellow and red.
        r.getTableCellRendererComponent(table, "x", false, true, 1, 0);
        assertEquals(table.getSelectionBackground(), r.getBackground());
        assertEquals(table.getSelectionForeground(), r.getForeground());

        // A header renderer takes the table header's colours even though it is given the same row
        // function.
        TextCellRenderer header = new TextCellRenderer(TextCellRenderer.HEADER, colors, null);
        header.getTableCellRendererComponent(table, "x", false, false, 0, 0);
        assertEquals(table.getTableHeader().getBackground(), header.getBackground());
        assertEquals(table.getTableHeader().getForeground(), header.getForeground());
    }

    @Test
    public void foundWordsAreHighlightedWithoutOverlapWithOrWithoutCase() {
        // In "aaaa" the matches start at 0 and 2 but not at 1, because the search goes on after
        // the end of each match.
        TextCellRenderer r = new TextCellRenderer(0, null, find("aa", false));
        r.getTableCellRendererComponent(table, "aaaa", false, false, 0, 0);
        assertEquals("0 2 ", highlights(r));

        r = new TextCellRenderer(0, null, find("Ab", false));
        r.getTableCellRendererComponent(table, "ab AB Ab", false, false, 0, 0);
        assertEquals("0 3 6 ", highlights(r));
        // With case matching on, only "Ab" at offset 6 counts; without it, all three spellings at
        // 0, 3 and 6 do.
        r = new TextCellRenderer(0, null, find("Ab", true));
        r.getTableCellRendererComponent(table, "ab AB Ab", false, false, 0, 0);
        assertEquals("6 ", highlights(r));
        // The renderer is reused, so highlights from the previous value must be cleared.
        r.getTableCellRendererComponent(table, "none", false, false, 0, 0);
        assertEquals("", highlights(r));
    }

    /**
     * The timeout makes the test fail if painting with a tiny font never ends.
     */
    @Test(timeout = 10000)
    public void overflowingTextGetsTeethInsteadOfTheGridLine() {
        TextCellRenderer r = new TextCellRenderer(0, null, null);
        // A count of 199 is one unbroken grid-coloured line across the 199 columns scanned; teeth
        // leave gaps, so the count falls between 0 and 199.
        assertEquals(199, gridPixelsAtTheBottom(r, "short"));
        int teeth = gridPixelsAtTheBottom(r, "one\ntwo\nthree\nfour\nfive\nsix");
        assertTrue(teeth > 0 && teeth < 199);

        // A font under 3 pixels high still gets teeth, and painting ends.
        r.setFont(r.getFont().deriveFont(1f));
        // One hundred NUL characters, each replaced by "x\n", give 100 lines at a 1-point font.
        teeth = gridPixelsAtTheBottom(r, new String(new char[100]).replace("\0", "x\n"));
        assertTrue(teeth > 0 && teeth < 199);
    }

    /**
     * Renders the cell at 200x40 and counts pixels of the table's grid colour in the bottom four
     * rows, y 36 to 39, for x from 0 to 198.
     */
    private int gridPixelsAtTheBottom(TextCellRenderer r, String text) {
        r.getTableCellRendererComponent(table, text, false, false, 0, 0);
        r.setSize(200, 40);
        BufferedImage image = new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB);
        r.paint(image.getGraphics());
        int pixels = 0;
        for (int x = 0; x < 199; ++x) {
            for (int y = 36; y < 40; ++y) {
                pixels += (image.getRGB(x, y) == table.getGridColor().getRGB()) ? 1 : 0;
            }
        }
        return pixels;
    }

    @Test
    public void doubleClickEditsWhereAllowedAndChangedTextKeepsItsRecord() throws Exception {
        ViewPanel panel = new ViewPanel();
        MDocStorage storage = new MDocStorage(Swing.sdf(tmp.getRoot(), 5),
                                              new SpreadsheetCellFiller(panel), 1);
        // Reports rows 0 to 10 as the visible range to the storage.
        MProgressMonitor monitor = new SpreadsheetProgressMonitor(null, 0) {
            public int getTopRow() {
                return 0;
            }

            public int getBottomRow() {
                return 10;
            }
        };
        TextCellEditor editor = new TextCellEditor(storage);
        table.getColumnModel().getColumn(0).setCellEditor(editor);
        MouseEvent once = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false);
        MouseEvent twice = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, false);
        KeyEvent key = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a');
        // Neither a single click nor a key press starts editing; a click count of 2 does.
        assertFalse(table.editCellAt(0, 0, once));
        assertFalse(table.editCellAt(0, 0, key));

        // Row 1 becomes read-only, yet a double-click there still opens the editor, which then
        // reports that it is not editable.
        editor.setInfoProvider(new TextCellEditor.InfoProvider() {
            public boolean isFieldEditableIn(int row, int col) {
                return row != 1;
            }
        });
        assertTrue(table.editCellAt(1, 0, twice));
        assertFalse(editor.isEditable());
        editor.stopCellEditing();

        // Fetched before the edit so that the test can later compare object identity.
        MDocument first = storage.getMainDoc(0, monitor);
        assertTrue(table.editCellAt(0, 0, twice));
        assertTrue(editor.isEditable());
        editor.setText("changed");
        editor.stopCellEditing();
        assertEquals("changed", table.getValueAt(0, 0));
        MDocument second = storage.getMainDoc(1, monitor);
        table.editCellAt(1, 0, twice);
        editor.stopCellEditing();

        // Rows 2 and 3 are fetched in between. After that, row 0, whose text changed, still
        // returns the same document, while row 1, which was only opened, yields a new one.
        storage.getMainDoc(2, monitor);
        storage.getMainDoc(3, monitor);
        assertSame(first, storage.getMainDoc(0, monitor));
        assertNotSame(second, storage.getMainDoc(1, monitor));
    }
}
