/*
 * Tests ResizableTable in a scroll pane. Fixed columns keep their width, and the others share
 * spare room in proportion to their default widths but never shrink below them. Dragging a row or
 * column border resizes it, and a press on a border neither selects nor edits. The test also
 * covers how selection survives model changes and how visible rows and columns follow scrolling.
 * Mouse input is dispatched directly, and the helpers in Swing lay the pane out without a window.
 */
package beldetia.marvin.view.swing.modules;

import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

import org.junit.Before;
import org.junit.Test;

public class ResizableTableTest {
    private DefaultTableModel model = new DefaultTableModel(100, 3);
    private ResizableTable table = new ResizableTable(model);
    private JScrollPane pane = new JScrollPane(table);

    @Before
    public void setUp() throws Exception {
        table.setRowHeight(20);
        // Column 0 is fixed at 100 and column 2 defaults to 150; column 1 keeps a default of 75,
        // as the narrow case below shows.
        table.setColumnFlags(0, ResizableTable.COL_FIXED_WIDTH);
        table.setDefaultColumnWidth(0, 100);
        table.setDefaultColumnWidth(2, 150);
        table.setJScrollPane(pane);
        // As in a window, the pane is laid out more than once.
        pane.setSize(300, 223);
        Swing.settle(pane);
        pane.setSize(400, 223);
        Swing.settle(pane);
    }

    private int width(int column) {
        return table.getColumnModel().getColumn(column).getWidth();
    }

    /**
     * The move comes first so the table knows the pointer is over a border before the press. A
     * drag is sent only if the point changes, so a plain click on a border can be tested too.
     */
    private void drag(int x0, int y0, int x1, int y1) {
        Swing.mouse(table, MOUSE_MOVED, x0, y0, 0);
        Swing.mouse(table, MOUSE_PRESSED, x0, y0, 1);
        if (x1 != x0 || y1 != y0) {
            Swing.mouse(table, MOUSE_DRAGGED, x1, y1, 1);
        }
        Swing.mouse(table, MOUSE_RELEASED, x1, y1, 1);
    }

    @Test
    public void fixedColumnsKeepTheirWidthAndOthersStretchOnlyWhenThereIsRoom() throws Exception {
        // Room left for the two stretchable columns once the fixed column is taken off the
        // viewport width.
        int avail = pane.getViewportBorderBounds().width - 100;
        assertEquals(100, width(0));
        // The room is split 75 : 150 out of 225 and rounded up; for avail 280, column 1 gets
        // ceil(93.3) = 94 and column 2 gets ceil(186.7) = 187.
        assertEquals((avail * 75 + 224) / 225, width(1));
        assertEquals((avail * 150 + 224) / 225, width(2));

        // At 200 pixels there is no spare room, so the columns keep their defaults rather than
        // shrinking.
        pane.setSize(200, 223);
        Swing.settle(pane);
        assertEquals(100, width(0));
        assertEquals(75, width(1));
        assertEquals(150, width(2));
    }

    @Test
    public void bordersDraggedResizeRowsAndColumnsAndAClickThereNeitherSelectsNorEdits() {
        // With 20-pixel rows, row 3 covers y 60 to 79, so y = 79 is its bottom edge, the border
        // with row 4.
        int y = 3 * 20 + 19;
        Swing.mouse(table, MOUSE_MOVED, 10, y, 0);
        // The pointer is on a border, so selecting or editing that cell is refused.
        table.changeSelection(3, 0, false, false);
        assertEquals(-1, table.getSelectedRow());
        assertFalse(table.editCellAt(3, 0, null));
        // Dragging the border 20 pixels down sets the one shared row height to 40, which row 70
        // reports too.
        drag(10, y, 10, y + 20);
        assertEquals(40, table.getRowHeight());
        assertEquals(40, table.getRowHeight(70));

        // edge is column 0's last pixel; dragging it 30 pixels right makes the column edge + 31
        // wide.
        int edge = width(0) - 1;
        drag(edge, 10, edge + 30, 10);
        assertEquals(edge + 31, width(0));
        // The pointer was last reported near the moved border, so selection is still refused;
        // after a move to (50, 10), inside the cell, it works.
        table.changeSelection(0, 0, false, false);
        assertEquals(-1, table.getSelectedRow());
        Swing.mouse(table, MOUSE_MOVED, 50, 10, 0);
        table.changeSelection(0, 0, false, false);
        assertEquals(0, table.getSelectedRow());
    }

    @Test
    public void rowDragKeepsTheDraggedRowAndAClickOnABorderChangesNothing() throws Exception {
        // With row 2 at the top, growing row 3 from 20 to 40 keeps row 2 at the top instead of
        // shifting the view.
        table.scrollToRow(2);
        Swing.settle(pane);
        drag(10, 3 * 20 + 19, 10, 3 * 20 + 39);
        Swing.settle(pane);
        assertEquals(40, table.getRowHeight());
        assertEquals(2, table.getTopRow());

        table.setRowHeight(30);
        table.scrollToRow(5);
        Swing.settle(pane);
        // A press and release on row 7's bottom edge without movement leaves the height at 30 and
        // the top row at 5.
        drag(10, 7 * 30 + 29, 10, 7 * 30 + 29);
        Swing.settle(pane);
        assertEquals(30, table.getRowHeight());
        assertEquals(5, table.getTopRow());
    }

    @Test
    public void selectionSurvivesModelChanges() {
        // Selects rows 2 to 4 and columns 1 to 2. A full data change would otherwise reset a
        // JTable's selection; here both ranges are kept.
        table.setCellSelectionEnabled(true);
        table.changeSelection(2, 1, false, false);
        table.changeSelection(4, 2, false, true);
        model.fireTableDataChanged();
        assertEquals(2, table.getSelectionModel().getMinSelectionIndex());
        assertEquals(4, table.getSelectionModel().getMaxSelectionIndex());
        ListSelectionModel columns = table.getColumnModel().getSelectionModel();
        assertEquals(1, columns.getMinSelectionIndex());
        assertEquals(2, columns.getMaxSelectionIndex());

        // With the column selection empty and its anchor and lead at -1, a data change keeps the
        // rows and leaves the column lead at -1.
        columns.clearSelection();
        columns.setAnchorSelectionIndex(-1);
        columns.setLeadSelectionIndex(-1);
        model.fireTableDataChanged();
        assertEquals(4, table.getSelectionModel().getMaxSelectionIndex());
        assertEquals(-1, columns.getLeadSelectionIndex());
    }

    @Test
    public void visibleRowsAndColumnsAndScrolling() throws Exception {
        int view = pane.getViewportBorderBounds().height;
        // Scrolled to 130, the top row is 130 / 20 = 6 and the bottom row holds the last visible
        // pixel, 130 + view - 1.
        pane.getVerticalScrollBar().setValue(130);
        assertEquals(6, table.getTopRow());
        assertEquals((130 + view - 1) / 20, table.getBottomRow());

        // Row 30 ends at 31 × 20 = 620, so showing it as the bottom row needs a scroll value of
        // 620 - view.
        table.scrollToRowEnd(30);
        Swing.settle(pane);
        assertEquals(30, table.getBottomRow());
        assertEquals(31 * 20 - view, pane.getVerticalScrollBar().getValue());

        // Three 300-pixel columns with auto-resize off give a 900-pixel table that scrolls
        // sideways.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableColumnModel columns = table.getColumnModel();
        for (int i = 0; i < 3; ++i) {
            columns.getColumn(i).setWidth(300);
            columns.getColumn(i).setPreferredWidth(300);
        }
        Swing.settle(pane);
        // The scroll to column 1 (x = 300) waits for the horizontal bar's layout, which the resize
        // and flush set off.
        table.scrollToColumn(1);
        pane.getHorizontalScrollBar().setSize(100, 10);
        Swing.flush();
        assertEquals(300, pane.getHorizontalScrollBar().getValue());
        // Column 0 spans 0 to 299 at both values: 160 pixels of it remain at 140 and it counts as
        // first, 140 remain at 160 and it does not.
        pane.getHorizontalScrollBar().setValue(140);
        assertEquals(0, table.getFirstVisibleColumn());
        pane.getHorizontalScrollBar().setValue(160);
        assertEquals(1, table.getFirstVisibleColumn());
    }
}
