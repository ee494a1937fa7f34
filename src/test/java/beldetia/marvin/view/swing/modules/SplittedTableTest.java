/*
 * Tests SplittedTable, which shows one table model as several JTables ("parts") split at given
 * start columns, each in its own scroll pane. Column indices, settings, values, model events and
 * editing state are mapped between model columns and part-local ones. Row heights and vertical
 * scrolling stay in step across parts. A width change in the first part is taken from the last
 * pane unless that would push the pane below its minimum. The last table's top and bottom rows can
 * be read and restored.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.junit.Test;

public class SplittedTableTest {
    private DefaultTableModel model = new DefaultTableModel(50, 7);
    /**
     * Seven columns split at 2 and 5 give parts with model columns 0–1, 2–4 and 5–6.
     */
    private SplittedTable table = new SplittedTable(model, new int[] {2, 5});

    /**
     * The parts' scroll panes are the children of the split component, in part order.
     */
    private JScrollPane pane(int partIndex) {
        return (JScrollPane) table.getJComponent().getComponent(partIndex);
    }

    @Test
    public void oneModelShownAsPartsSharingRows() {
        assertEquals(3, table.getPartCount());
        assertEquals(3, table.getPart(1).getColumnCount());
        // Model column 4 falls in part 1 and 6 in part 2; part 2 starts at 5, so model column 6 is
        // its local column 1.
        assertEquals(1, table.getPartIndex(4));
        assertEquals(2, table.getPartIndex(6));
        assertEquals(5, table.getStartColumn(2));
        assertEquals(1, table.getPartIndex(table.getPart(1)));
        assertSame(table.getPart(2).getColumnModel().getColumn(1), table.getColumn(6));
        assertEquals(table.getPart(2).getCellRect(3, 1, true), table.getCellRect(3, 6, true));

        // Values go both ways through the shared model: part 1's local column 0 is model column 2.
        model.setValueAt("x", 3, 6);
        assertEquals("x", table.getPart(2).getValueAt(3, 1));
        table.getPart(1).setValueAt("y", 4, 0);
        assertEquals("y", model.getValueAt(4, 2));

        // Settings take model columns and land on the owning part: model column 3 is part 1's
        // column 1.
        table.setDefaultColumnWidth(3, 120);
        assertEquals(120, table.getPreferredColumnWidth(3));
        assertEquals(120, table.getPart(1).getDefaultColumnWidth(1));
        table.setColumnFlags(6, ResizableTable.COL_FIXED_WIDTH);
        assertEquals(ResizableTable.COL_FIXED_WIDTH, table.getPart(2).getColumnFlags(1));

        // An edit started in part 1 at local column 1 is reported by the split table as model
        // column 3.
        assertTrue(table.getPart(1).editCellAt(4, 1));
        assertTrue(table.isEditing());
        assertEquals(4, table.getEditingRow());
        assertEquals(3, table.getEditingColumn());
        assertSame(table.getPart(1).getCellEditor(), table.getCellEditor());
    }

    @Test
    public void modelEventsReachThePartThatOwnsTheColumn() {
        final List<String> seen = new ArrayList<String>();
        for (int i = 0; i < 3; ++i) {
            final int part = i;
            table.getPart(i).getModel().addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    seen.add(part + ":" + e.getFirstRow() + "-" + e.getLastRow() + "/" + e.getColumn());
                }
            });
        }
        // An event for one column reaches only the owning part, with its column made local (6
        // becomes 1). An event for all columns (-1) reaches every part in order.
        table.forwardTableModelEvent(new TableModelEvent(model, 3, 4, 6));
        assertEquals("[2:3-4/1]", seen.toString());
        seen.clear();
        table.forwardTableModelEvent(new TableModelEvent(model, 3, 4));
        assertEquals("[0:3-4/-1, 1:3-4/-1, 2:3-4/-1]", seen.toString());
    }

    @Test
    public void rowHeightsAndScrollingStayLevel() throws Exception {
        // Setting the row height in one part sets it in every part.
        table.getPart(1).setRowHeight(40);
        assertEquals(40, table.getPart(0).getRowHeight());
        assertEquals(40, table.getPart(2).getRowHeight());

        // The layout runs, then pending Swing work, then the layout again, so the scroll bars have
        // their ranges before scrolling; scrolling the last pane moves the others to the same
        // value.
        table.getJComponent().setSize(600, 300);
        Swing.layout(table.getJComponent());
        Swing.flush();
        Swing.layout(table.getJComponent());
        pane(2).getVerticalScrollBar().setValue(200);
        assertEquals(200, pane(0).getVerticalScrollBar().getValue());
        assertEquals(200, pane(1).getVerticalScrollBar().getValue());
    }

    @Test
    public void widthChangeMovesToTheLastPaneAndIsUndoneBelowItsMinimum() throws Exception {
        // Two parts: columns 0–1 and 2–6, so column 1 is the first part's last column.
        SplittedTable two = new SplittedTable(model, new int[] {2});
        JScrollPane first = (JScrollPane) two.getJComponent().getComponent(0);
        JScrollPane last = (JScrollPane) two.getJComponent().getComponent(1);
        first.setSize(150, 300);
        last.setSize(400, 300);
        TableColumn column = two.getColumn(1);
        column.setWidth(75);

        // Widening column 1 by 50 from 75 grows the first pane from 150 to 200 and shrinks the
        // last from 400 to 350, keeping the total of 550.
        column.setWidth(125);
        assertEquals(200, first.getWidth());
        assertEquals(350, last.getWidth());

        // The growth asked for would leave the last pane one pixel under its minimum width, so the
        // change is undone: the column returns to 125 and both panes keep their sizes.
        column.setWidth(125 + 350 - last.getMinimumSize().width + 1);
        assertEquals(125, column.getWidth());
        assertEquals(200, first.getWidth());
        assertEquals(350, last.getWidth());
    }

    @Test
    public void lastTableTopAndBottomRowsAreReadAndRestored() throws Exception {
        // The created pane, once set, becomes the last child of the split component.
        JScrollPane pane = table.createLastScrollPane();
        table.setJScrollPane(pane);
        Component[] panes = table.getJComponent().getComponents();
        assertSame(pane, panes[panes.length - 1]);
        table.setRowHeight(20);
        table.getJComponent().setSize(600, 223);
        Swing.settle(pane);
        // Scrolled to 130 with 20-pixel rows, the last table's top row is 6, and its bottom row
        // comes from the last visible pixel.
        pane.getVerticalScrollBar().setValue(130);
        int top = table.getLastTableState();
        int bottom = table.getLastTableFlag();
        assertEquals(6, top);
        assertEquals((130 + table.getLastTable().getVisibleRect().height - 1) / 20, bottom);

        // Restoring the top row as 20 and then the bottom row read earlier each scroll the last
        // table so that the value reads back the same; restoring top 6 returns it to the first
        // view.
        table.setLastTableState(20);
        Swing.settle(pane);
        assertEquals(20, table.getLastTableState());
        table.setLastTableFlag(bottom);
        Swing.settle(pane);
        assertEquals(bottom, table.getLastTableFlag());
        table.setLastTableState(top);
        Swing.settle(pane);
        assertEquals(top, table.getLastTableState());
    }

    @Test
    public void refreshPartsCancelsEditingInEveryPart() {
        // Each part's column 0 gets a text editor, and edits are opened in parts 0 and 2.
        for (int i = 0; i < 3; ++i) {
            table.getPart(i).getColumnModel().getColumn(0)
                .setCellEditor(new DefaultCellEditor(new JTextField()));
        }
        table.getPart(0).editCellAt(1, 0);
        table.getPart(2).editCellAt(1, 0);
        // Refreshing cancels every open edit rather than committing it: model cell (1, 5), part
        // 2's column 0, is still null.
        table.refreshParts();
        assertFalse(table.isEditing());
        assertEquals("null", String.valueOf(model.getValueAt(1, 5)));
    }
}
