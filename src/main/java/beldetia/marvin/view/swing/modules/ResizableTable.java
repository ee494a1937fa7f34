/*
 * Extends a Swing JTable so columns can be sized from per-column default widths and flags, and
 * rows and columns can be resized by dragging their borders inside the table body. Column widths
 * are first set on the table's first resize and then refitted whenever the attached scroll pane
 * changes width: fixed columns keep their default, and variable columns stretch to fill spare
 * width. Two inner mouse handlers track the pointer, switch the cursor and change sizes, sharing
 * the overRowBorder and overColumnBorder flags that also block selection and editing. A press on
 * the left edge of the first column is forwarded to a table in the scroll pane to the left.
 * Helpers read and set the scroll bars to move between rows and columns.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table with resizable and fixed width columns. This class extends the
 * standard JTable capabilities for resizing columns and adds an optional way
 * to specify the width of a column in terms of fractions of the total table
 * width.
 */
public class ResizableTable extends JTable implements ComponentListener {

    public ResizableTable(TableModel model) {
        // Both resizers register themselves as mouse listeners in their own constructors, so
        // creating them here is all the wiring needed; only the column resizer is kept, because
        // sibling tables call into it directly.
        super(model);
        defaultCursor = getCursor();
        // enable row sizing
        new RowResizer();
        columnResizer = new ColumnResizer();
        setShowGrid(false);
        addComponentListener(
            new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    // The column widths are applied once, on the table's own first resize, because
                    // before that the table has no size to fit; the initialized flag blocks later
                    // resizes from overwriting widths the user dragged.
                    if (e.getSource() == ResizableTable.this && !initialized) {
                        initialized = true;
                        // Area for windows were set, set the column widths now
                        TableColumnModel columnModel = getColumnModel();

                        for (int i = 0; i < columnModel.getColumnCount();
                                i++) {
                            TableColumn column = columnModel.getColumn(i);
                            int w = getDefaultColumnWidth(i);

                            // getDefaultColumnWidth falls back to the table-wide default, so w is
                            // zero only when that default has been set to zero, and such columns
                            // keep their current width.
                            if (w != 0) {
                                column.setWidth(w);
                                column.setPreferredWidth(w);
                            }
                        }

                    }
                }
            }
        );

    }

    /**
     * If set, this column is always set to the default size,
     * otherwise it is auto resized when the containing component is
     * resized.
     */
    public int getColumnFlags(int index) {
        // Indexes past the array have flag 0, so every column is variable until setColumnFlags
        // marks it with COL_FIXED_WIDTH.
        return index < columnFlags.length ? columnFlags[index] : 0;
    }

    public void setColumnFlags(int index, int newFlags) {
        // The array grows to exactly index + 1, and the new slots are zero, so columns skipped
        // over become variable with no explicit default width.
        if (index >= columnFlags.length) {
            int[] big = new int[index + 1];
            System.arraycopy(columnFlags, 0, big, 0, columnFlags.length);
            columnFlags = big;
        }

        columnFlags[index] = newFlags;
    }

    /**
     * The default width the column tries to achieve. If no positive width
     * was set for the column, the table-wide default width is returned.
     */
    public int getDefaultColumnWidth(int index) {
        // Zero, negative or unset entries all fall back to defaultWidth, so setting a column's
        // width to 0 resets it to the table-wide default.
        int w = index < defaultColumnWidths.length ? defaultColumnWidths[index]
                : -1;
        return w > 0 ? w : defaultWidth;
    }

    public void setDefaultColumnWidth(int index, int default_width) {
        if (index >= defaultColumnWidths.length) {
            int[] big = new int[index + 1];
            System.arraycopy(defaultColumnWidths, 0, big, 0,
                    defaultColumnWidths.length);
            defaultColumnWidths = big;
        }

        defaultColumnWidths[index] = default_width;
    }

    /**
     * Changes the fallback used by every column without a positive width of its own; it does not
     * resize existing columns until the next width update.
     */
    public void setDefaultColumnWidth(int default_width) {
        defaultWidth = default_width;
    }

    /**
     * Fixed columns keep their default width. Variable columns keep their
     * default width unless more space is left after the fixed columns than
     * the variable columns need; then they are stretched proportionally to
     * fill that space.
     */
    public int getPreferredColumnWidth(int index) {
        // Example: view 500, fixed columns summing to 100, two variable columns of 75 each; avail
        // is 400 and total2 is 150, so each variable column gets (400*75 + 149)/150 = 200, the
        // ceiling of the proportional share.
        final int totalw = viewWidth();
        if ((getColumnFlags(index) & FIXED_FLAG) != 0) {
            return getDefaultColumnWidth(index);
        } else {
            final int avail = totalw - totalWidth(FIXED_FLAG);
            final int total2 = totalWidth(VARIABLE_FLAG);
            final int w = getDefaultColumnWidth(index);
            // When the space after the fixed columns is no larger than the variable defaults,
            // variable columns keep their default and the table overflows into the horizontal
            // scroll bar.
            return (avail <= total2 ? w : (avail * w + total2 - 1) / total2);
        }
    }

    /**
     * Returns the smallest positive default width among the columns, so one scroll step moves by
     * about one narrow column; with no columns the result stays Integer.MAX_VALUE.
     */
    public int getPreferredHorizontalScrollUnitIncrement() {
        TableColumnModel columnModel = getColumnModel();
        final int len = columnModel.getColumnCount();
        int output = Integer.MAX_VALUE;

        for (int i = 0; i < len; i++) {
            int w = getDefaultColumnWidth(i);
            if (w < output && w > 0) {
                output = w;
            }
        }

        return output;
    }

    public void setJScrollPane(JScrollPane pane) {
        // The listener is moved from the old pane to the new one so componentResized only ever
        // reacts to the current pane.
        if (scrollPane != null) {
            scrollPane.removeComponentListener(this);
        }

        scrollPane = pane;

        if (pane != null) {
            scrollPane.addComponentListener(this);
            // Recording the current width means the first resize that changes it is seen as a real
            // change; a pane with width 0 makes the next change refit all columns.
            lastViewportWidth = scrollPane.getSize().width;
        }
    }

    /**
     * Replaces JTable's layout, which would redistribute column widths by auto-resize mode; here
     * only the layout manager runs, so widths come solely from updateColumnWidths and user drags.
     */
    public void doLayout() {
        LayoutManager l = getLayout();

        if (l != null) {
            l.layoutContainer(this);
        }
    }

    public void createDefaultColumnsFromModel() {
        super.createDefaultColumnsFromModel();
        // JTable's constructor calls this before the subclass fields are initialised, while the
        // table still has zero width; the guard skips the width update then and applies it only
        // when columns are rebuilt later.
        if (getSize().width != 0) {
            updateColumnWidths(ALL_FLAG);
        }
    }

    // override to preserve row and column selection
    public void tableChanged(TableModelEvent e) {
        // Both selection models are read before super.tableChanged, which can reset selections
        // when the model changes, and the saved anchors, leads and ranges are written back
        // afterwards.
        ListSelectionModel rowModel = getSelectionModel();
        ListSelectionModel columnModel = getColumnModel().getSelectionModel();

        // save column selection
        int columnAnchor = columnModel.getAnchorSelectionIndex();
        int columnLead = columnModel.getLeadSelectionIndex();
        int colMinIndex = columnModel.getMinSelectionIndex();
        int colMaxIndex = columnModel.getMaxSelectionIndex();

        // save the row selection
        int rowAnchor = rowModel.getAnchorSelectionIndex();
        int rowLead = rowModel.getLeadSelectionIndex();
        int rowMinIndex = rowModel.getMinSelectionIndex();
        int rowMaxIndex = rowModel.getMaxSelectionIndex();

        // now repaint
        super.tableChanged(e);

        // restore row selection
        rowModel.setAnchorSelectionIndex(rowAnchor);
        rowModel.setLeadSelectionIndex(rowLead);
        rowModel.setSelectionInterval(rowMinIndex, rowMaxIndex);

        // restore column selection
        columnModel.setAnchorSelectionIndex(columnAnchor);
        columnModel.setLeadSelectionIndex(columnLead);
        columnModel.setSelectionInterval(colMinIndex, colMaxIndex);

    }

    /**
     * Cancels editing in the cell editors of all columns.
     */
    void cancelEditing() {
        // Only editors set on a column are cancelled; editors JTable picks by value class are not
        // reached by this loop.
        TableColumnModel columnModel = getColumnModel();
        int columns = columnModel.getColumnCount();

        for (int column = 0; column < columns; column++) {
            TableCellEditor editor = columnModel.getColumn(column)
                    .getCellEditor();

            if (editor != null) {
                editor.cancelCellEditing();
            }
        }
    }

    private void updateColumnWidths(int mask) {
        final int width = viewWidth();
        TableColumnModel columnModel = getColumnModel();
        final int columns = columnModel.getColumnCount();
        // Columns are refitted only when there is a single column or the defaults together are
        // narrower than the view; otherwise every selected column drops back to its plain default
        // width.
        boolean expandToFit = (columns == 1 || totalWidth(ALL_FLAG) < width);

        for (int i = 0; i < columns; i++) {
            boolean wf = (getColumnFlags(i) & FIXED_FLAG) != 0;
            // The mask selects which columns are touched: FIXED_FLAG for fixed columns,
            // VARIABLE_FLAG for the others, ALL_FLAG for both.
            if ((wf && (mask & FIXED_FLAG) != 0)
                    || (!wf && (mask & VARIABLE_FLAG) != 0)) {

                TableColumn column = columnModel.getColumn(i);
                int w = expandToFit ? getPreferredColumnWidth(i)
                        : getDefaultColumnWidth(i);
                column.setWidth(w);
                column.setPreferredWidth(w);
            }
        }
    }

    private int viewWidth() {
        if (scrollPane != null) {
            // With a scroll pane the visible viewport area is used instead of the table's own
            // size, which can be wider than the view when it scrolls.
            return scrollPane.getViewportBorderBounds().width;
        } else {
            return getSize().width;
        }
    }

    private int viewHeight() {
        if (scrollPane != null) {
            return scrollPane.getViewportBorderBounds().height;
        } else {
            return getSize().height;
        }
    }

    /**
     * Sums default widths, not current widths, so dragged column sizes never affect how spare
     * space is shared out.
     */
    private int totalWidth(int mask) {
        int w = 0;
        TableColumnModel columnModel = getColumnModel();
        final int columns = columnModel.getColumnCount();

        for (int i = 0; i < columns; i++) {
            boolean wf = (getColumnFlags(i) & FIXED_FLAG) != 0;
            if ((wf && (mask & FIXED_FLAG) != 0)
                    || (!wf && (mask & VARIABLE_FLAG) != 0)) {
                w += getDefaultColumnWidth(i);
            }
        }

        return w;
    }

    // remember the cursor to restore, but not the resize cursors
    public void setCursor(Cursor cursor) {
        // The resize cursors are excluded so that moving off a border restores the last ordinary
        // cursor rather than a resize cursor.
        super.setCursor(cursor);
        if (cursor != rowResizeCursor && cursor != columnResizeCursor) {
            defaultCursor = cursor;
        }
    }

    // like columnAtPoint, but returns the column count right of the last column
    private int findColumn(Point pt) {
        int col = super.columnAtPoint(pt);
        // The pt.x > 0 test keeps the far left edge at -1, so a point right of the last column
        // becomes a boundary that the column resizer can handle.
        if (col == -1 && pt.x > 0 && pt.y > 0 && pt.y < getHeight()) {
            col = getColumnCount();
        }
        return col;
    }

    //======================================================================
    //                            ROW RESIZER
    //======================================================================

    private class RowResizer extends MouseInputAdapter {
        /**
         * Drag state: row is the row whose lower border was pressed, startHeight and startY are
         * its height and the pointer's y at the press, and newHeight is the last height applied
         * while dragging.
         */
        private int startHeight;
        private int startY;
        private int row;
        private int newHeight = 0;

        public RowResizer() {
            ResizableTable.this.addMouseListener(this);
            ResizableTable.this.addMouseMotionListener(this);
        }

        private int findRow(Point pt) {
            return findBoundary(pt, rowAtPoint(pt));
        }

        /**
         * Returns the row whose lower border is near pt, or -1 when pt is in the middle of a cell
         * or outside the cells.
         */
        private int findBoundary(Point pt, int row) {
            int result = -1;
            if (row != -1) {
                int col = columnAtPoint(pt);

                if (col != -1) {
                    Rectangle bounds = getCellRect(row, col, true);

                    // Shrinking the cell by 3 pixels at top and bottom leaves a 3-pixel band at
                    // each edge that counts as a row border.
                    bounds.grow(0, -3);

                    if (bounds.contains(pt)) {
                        return -1;
                    } else {
                        int top_y = bounds.y + (bounds.height / 2);

                        // Example: row 4 at y 64 to 80 shrinks to y 67 with height 10, so top_y is
                        // 72; a point at y 65 is on the upper edge and gives row 3, whose lower
                        // border it is.
                        result = (pt.y < top_y) ? row - 1 : row;
                    }
                }
            }

            return result;
        }

        public void mousePressed(MouseEvent e) {
            Point pt = e.getPoint();

            row = findRow(pt);
            // Resetting newHeight means a press and release without a drag leaves the row heights
            // unchanged.
            newHeight = 0;
            startHeight = getRowHeight(row);
            startY = pt.y;
        }

        public void mouseMoved(MouseEvent e) {
            Point pt = e.getPoint();

            int row = findRow(pt);

            if (row >= 0 && !overRowBorder) {
                overRowBorder = true;
                setCursor(rowResizeCursor);
            } else if (row < 0 && overRowBorder) {
                overRowBorder = false;
                setCursor(defaultCursor);
            }
        }

        public void mouseDragged(MouseEvent e) {
            final int y = e.getY();

            if (row >= 0) {
                int delta = y - startY;
                int new_height = startHeight + delta;

                // Heights of zero or less are ignored, so dragging above the row's top keeps the
                // last positive height.
                if (new_height > 0) {
                    setRowHeight(row, new_height);
                    newHeight = new_height;
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (row >= 0) {
                final int top_row = getTopRow();
                final int oldRowHeight = getRowHeight();
                // Returns without changes when no drag happened, so only a real drag sets the
                // uniform height.
                if (newHeight < 1) {
                    return;
                }

                // The dragged height is applied to every row, then the view is scrolled so the
                // resized row stays at about the same place on screen.
                setRowHeight(newHeight);
                // Example: resized row 10, top row 5, height 16 changed to 20; (10 + 1 - 5) * 16 /
                // 20 = 4 rows fit in the old space, so the view scrolls to start at row 6.
                int rowsFitting = (row + 1 - top_row) * oldRowHeight
                        / newHeight;
                int first_row = rowsFitting > 0 ? row - rowsFitting : top_row;
                scrollToRow(first_row);
            }
        }
    }

    //======================================================================
    //                          COLUMN RESIZER
    //======================================================================

    public class ColumnResizer extends MouseInputAdapter {
        /**
         * startX is chosen at the press so that the pointer's x minus startX, reversed for
         * right-to-left headers, gives the new column width directly.
         */
        private int startX;

        public ColumnResizer() {
            ResizableTable.this.addMouseListener(this);
            ResizableTable.this.addMouseMotionListener(this);
        }

        /**
         * Column resizing follows the same settings as the header: the header must allow resizing
         * and the column itself must be resizable.
         */
        private boolean isResizable(TableColumn column) {
            return column != null
                    && getTableHeader().getResizingAllowed()
                    && column.getResizable();
        }

        private int findBoundary(Point pt) {
            int col = findColumn(pt);
            return findBoundary(pt, col);
        }

        /**
         * Returns the index of the column whose right border is near pt, -1 for the left edge of
         * the first column, or Integer.MIN_VALUE when pt is inside a cell or not over any cell.
         */
        private int findBoundary(Point pt, int col) {
            int result = Integer.MIN_VALUE;

            if (col != -1) {
                int row = rowAtPoint(pt);

                if (row != -1) {
                    Rectangle bounds = getCellRect(row, col, true);
                    // A 3-pixel band at each side of a cell counts as a column border.
                    bounds.grow(-3, 0);

                    if (bounds.contains(pt)) {
                        return Integer.MIN_VALUE;
                    } else {
                        int middle_x = bounds.x + (bounds.width / 2);

                        // In left-to-right order the left half of the band belongs to the previous
                        // column's border; in right-to-left order the halves are swapped.
                        result = getTableHeader().getComponentOrientation()
                                .isLeftToRight() ? pt.x < middle_x ? col - 1
                                        : col : pt.x < middle_x ? col
                                        : col - 1;
                    }
                }
            }

            return result;
        }

        public void mousePressed(MouseEvent e) {
            JTableHeader header = getTableHeader();
            // The header's resize state is cleared first so a press that does not start a resize
            // leaves no column from an earlier drag.
            header.setDraggedColumn(null);
            header.setResizingColumn(null);
            header.setDraggedDistance(0);

            Point pt = e.getPoint();
            int col = findColumn(pt);
            if (col == -1) {
                return;
            }

            // Handle col == getColumnCount()
            if (col == getColumnCount()) {
                col = getColumnCount() - 1;
            }

            int boundary = findBoundary(pt, col);

            if (boundary >= 0) {
                TableColumn resizingColumn = header.getColumnModel().getColumn(boundary);

                if (!isResizable(resizingColumn)) {
                    return;
                }

                header.setResizingColumn(resizingColumn);

                int w = resizingColumn.getWidth();

                // Example: left-to-right, column width 80 pressed at x 300 gives startX 220, so
                // dragging to x 330 makes the width 110.
                startX = header.getComponentOrientation().isLeftToRight()
                        ? pt.x - w : pt.x + w;
            } else if (boundary == -1) {
                Point topLeft = new Point(0, 0);
                ResizableTable sibling = findSiblingTable(topLeft);
                if (sibling != null) {
                    MouseEvent ev = translateEvent(e, sibling, topLeft);
                    sibling.columnResizer.mousePressed(ev);
                }
            }
        }

        public void mouseMoved(MouseEvent e) {
            Point pt = e.getPoint();
            int boundary = findBoundary(pt);

            // A boundary past the last column has no column to resize, so the normal cursor is
            // brought back.
            if (boundary >= getColumnCount()) {
                if (overColumnBorder) {
                    overColumnBorder = false;
                    setCursor(defaultCursor);
                }
            } else if (boundary >= 0) {
                if (!overColumnBorder) {
                    overColumnBorder = true;
                    setCursor(columnResizeCursor);
                }
            } else if (boundary == -1) {
                Point topLeft = new Point(0, 0);
                ResizableTable sibling = findSiblingTable(topLeft);
                if (sibling != null) {
                    MouseEvent ev = translateEvent(e, sibling, topLeft);
                    sibling.columnResizer.mouseMoved(ev);
                }

                // The resize cursor is shown over the shared border even though the sibling table
                // does the resizing.
                if (!overColumnBorder) {
                    overColumnBorder = true;
                    setCursor(columnResizeCursor);
                }
            } else if (overColumnBorder) {
                overColumnBorder = false;
                setCursor(defaultCursor);
            }
        }

        public void mouseDragged(MouseEvent e) {
            int stopX = e.getX();
            JTableHeader header = getTableHeader();
            TableColumn col = header.getResizingColumn();
            boolean isLeftToRight = header.getComponentOrientation()
                    .isLeftToRight();

            if (col != null) {
                int oldWidth = col.getWidth();
                int newWidth = isLeftToRight ? stopX - startX : startX - stopX;
                col.setWidth(newWidth);

                // Resizing stops after setting the width unless the header sits in a viewport
                // inside a JScrollPane; only then is the view adjusted.
                if (header.getParent() == null
                        || header.getParent().getParent() == null
                        || !(header.getParent().getParent() instanceof JScrollPane)) {
                    return;
                }

                Container sp = header.getParent().getParent();

                // In right-to-left panes a wider column grows the table toward the left, so the
                // table size and view position move by diff to keep the dragged border under the
                // pointer.
                if (!sp.getComponentOrientation().isLeftToRight()
                        && !isLeftToRight) {
                    JViewport viewport = ((JScrollPane) sp).getViewport();
                    int viewportWidth = viewport.getWidth();
                    int diff = newWidth - oldWidth;
                    int newHeaderWidth = getWidth() + diff;

                    // Resize a table
                    Dimension tableSize = ResizableTable.this.getSize();

                    tableSize.width += diff;
                    setSize(tableSize);

                    // If this table is in AUTO_RESIZE_OFF mode and has a horizontal scrollbar  
                    if (newHeaderWidth >= viewportWidth
                            && getAutoResizeMode() == AUTO_RESIZE_OFF) {
                        // Adjust the view position
                        Point windowPos = viewport.getViewPosition();

                        // The new view x is clamped between 0 and the widest scroll position,
                        // newHeaderWidth minus viewportWidth; startX moves with it so the next
                        // drag event measures from the shifted view.
                        windowPos.x = Math.max(0, Math.min(newHeaderWidth
                                - viewportWidth, windowPos.x + diff));

                        viewport.setViewPosition(windowPos);
                        startX += diff;
                    }
                }

            } else {
                // With no column being resized here, the drag is passed on only when the sibling
                // table is in the middle of a resize started through this table's left edge.
                Point topLeft = new Point(0, 0);
                ResizableTable sibling = findSiblingTable(topLeft);
                if ((sibling != null)
                        && sibling.getTableHeader().getResizingColumn() != null) {
                    MouseEvent ev = translateEvent(e, sibling, topLeft);
                    sibling.columnResizer.mouseDragged(ev);
                }
            }
        }

        public void mouseReleased(MouseEvent e) {
            JTableHeader header = getTableHeader();
            TableColumn col = header.getResizingColumn();
            if (col != null) {
                header.setResizingColumn(null);
            } else {
                Point topLeft = new Point(0, 0);
                ResizableTable sibling = findSiblingTable(topLeft);
                if (sibling != null) {
                    sibling.getTableHeader().setResizingColumn(null);
                }
            }

            header.setDraggedColumn(null);
        }
    }

    /* some static configuration */

    public final static int COL_FIXED_WIDTH = 1;
    private static final int FIXED_FLAG = COL_FIXED_WIDTH;
    /**
     * Used only as a mask to select non-fixed columns; a column counts as variable whenever its
     * FIXED_FLAG bit is clear, whatever other bits it has.
     */
    private static final int VARIABLE_FLAG = 2;
    private static final int ALL_FLAG = FIXED_FLAG | VARIABLE_FLAG;
    // special cursors
    private static Cursor rowResizeCursor = Cursor
            .getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    private static Cursor columnResizeCursor = Cursor
            .getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

    private Cursor defaultCursor = null;
    private boolean overColumnBorder = false;
    private boolean overRowBorder = false;

    /**
     * Per-column flags and default widths, indexed by column position and grown on demand by their
     * setters; missing entries mean flag 0 and the table-wide default.
     */
    private int[] columnFlags = new int[1];

    private int[] defaultColumnWidths = new int[1];
    private int defaultWidth = 75;

    private JScrollPane scrollPane = null;
    /**
     * Width of the scroll pane at the last refit; 0 means no refit has happened yet, so the next
     * one also sets fixed columns.
     */
    private int lastViewportWidth = 0;
    private ColumnResizer columnResizer;
    // column widths are set only on the first resize of the table
    private boolean initialized = false;

    public void	changeSelection(int row, int column, boolean toggle, boolean extend) {

	// A press on a row or column border starts a resize, so it must not also change the selection.
	if (overRowBorder || overColumnBorder) return;
	
	super.changeSelection(row, column, toggle, extend);

	final int rows = getRowCount();
	// A row index past the end selects the last row and scrolls the vertical bar to its maximum,
	// so the last row comes into view.
	if (row >= rows) {
	    super.changeSelection(rows-1, column, toggle, extend);
	    final JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
	    if (scrollBar != null) {
		final int visible = scrollBar.getVisibleAmount();
		scrollBar.setValue(scrollBar.getMaximum()-visible);
	    }
	}
	
    }

    public boolean editCellAt(int row, int column, EventObject e) {
	// Editing is refused while the pointer is over a border, so a click meant for resizing does
	// not open an editor.
	return !(overRowBorder || overColumnBorder) && super.editCellAt(row,column,e);
    }

    public void	componentResized(ComponentEvent e)  {
	final int w = scrollPane != null ? scrollPane.getSize().width : 0;
	// Only width changes of the scroll pane trigger a refit; height-only resizes and events from
	// other sources are ignored.
	if (e.getSource() == scrollPane && w != lastViewportWidth) {
	    // The first refit sets all columns; later ones touch only variable columns, since fixed
	    // columns already hold their default.
	    final int mask = lastViewportWidth == 0 ? ALL_FLAG : VARIABLE_FLAG;
	    updateColumnWidths(mask);
	    lastViewportWidth = w;
	}
    }

    public void	componentHidden(ComponentEvent e) {}
    public void	componentMoved(ComponentEvent e) {}
    public void	componentShown(ComponentEvent e) {}

    /**
     * Builds a copy of the event aimed at another table, shifting its position by the offset from
     * findSiblingTable so the coordinates are relative to that table.
     */
    private MouseEvent translateEvent(MouseEvent orig, ResizableTable newsrc, Point offset) {
	return new MouseEvent(	newsrc, orig.getID(), orig.getWhen(), orig.getModifiers(), 
				orig.getX() - offset.x, orig.getY() - offset.y, orig.getClickCount(), 
				orig.isPopupTrigger(), orig.getButton());
    }

    /**
     * Assuming the callers position identifies another resizable panel which is located on its side on 
     * the left, it finds that panel and returns it. It finds it relying on the fact that the neighbourhood
     * is JScrollPane[Container(Panel)][Viewport(View)[canvas]]
     */
    private ResizableTable findSiblingTable(Point offset) {
	// The offset is first moved back to the common parent of both scroll panes by subtracting the
	// positions of this table, its parent and its scroll pane, then moved forward into the sibling
	// by adding the sibling's positions.
	Container con = getParent().getParent();
	if ( !(con instanceof JScrollPane) ) return null;
	final Container ownPane = con;
	con = con.getParent();
	if ( con == null ) return null;
	offset.x -= ownPane.getX() + getParent().getX() + getX();
	offset.y -= ownPane.getY() + getParent().getY() + getY();
	int paneIndex;
	
	// Walks the parent's children backwards to find this table's own scroll pane; the sibling is
	// the child just before it, so the first child has no sibling.
	for (paneIndex = con.getComponentCount() - 1; paneIndex >= 0 && con.getComponent(paneIndex) != ownPane; paneIndex--);

	if (paneIndex <= 0) return null;
	final Component siblingPane = con.getComponent(paneIndex - 1);
	if ( !(siblingPane instanceof JScrollPane) ) return null;
	con = (Container)siblingPane;
	
	// The sibling pane's first child is searched, and if it has children its first child, which
	// must be a ResizableTable for forwarding to happen.
	Component sibling = con.getComponent(0);
	offset.x += con.getX() + sibling.getX();
	offset.y += con.getY() + sibling.getY();
	if (sibling instanceof Container && ((Container)sibling).getComponentCount() != 0) {
	    sibling = ((Container)sibling).getComponent(0);
	    offset.x += sibling.getX();
	    offset.y += sibling.getY();
	}

	return sibling instanceof ResizableTable ? (ResizableTable) sibling : null;
    }

    protected void paintComponent(Graphics g){
	// With no rows or columns there is no cell area to clip to, so the default painting is used.
	if (getRowCount() <= 0 || getColumnCount() <= 0) {
	    super.paintComponent(g);
	    return;
	}
	final Rectangle extent = getCellRect(getRowCount()-1, getColumnCount()-1, true);
	// tableBox covers the area from the origin to the bottom-right corner of the last cell,
	// including the spacing between cells.
	final Rectangle tableBox = new Rectangle(0, 0, extent.x + extent.width, extent.y + extent.height);

	final Rectangle clip = g.getClipBounds();
	Rectangle dirty = clip.intersection(tableBox);

	// Painting uses a copy of the graphics so the changed clip and colour do not leak to the
	// caller; the copy is disposed afterwards.
	Graphics gc = g.create();

	// When the clip reaches beyond the cells, an opaque table paints its background over the whole
	// component, and the table painting is then clipped to the cells.
	if (!clip.equals(dirty)) {
	    if(isOpaque()){
		gc.setColor(getBackground());
		gc.fillRect(0,0,getWidth(),getHeight());
	    }
	    gc.setClip(dirty);
	}

	super.paintComponent(gc);
	gc.dispose();

    }
    
    int getTopRow(){
	JScrollBar vbar = scrollPane != null ? scrollPane.getVerticalScrollBar() : null;
	if (vbar != null) {
	    int rowHeight = getRowHeight();
	    // Assumes uniform row height: example, scroll value 100 with height 16 gives row 6, the
	    // row at the top of the view.
	    return vbar.getValue() / rowHeight;
	}else 
	    return 0;
    }

    void scrollToRow(final int first_row) {
	JScrollBar vbar = scrollPane != null ? 
	    scrollPane.getVerticalScrollBar() : null;
	if (vbar != null) {
	    // Scroll entails repaint, so spend time after repainting.
	    // That is we might not have correct size.
	    final int new_value = first_row * getRowHeight();
	    // A scroll bar that is not yet valid has no final range, so setting the value is deferred
	    // to its next resize by a listener that removes itself after one use.
	    if (vbar.isValid()) {
		vbar.setValue(new_value);
	    } else {
		vbar.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent component) {
			    vbar.removeComponentListener(this);
			    vbar.setValue(new_value);
			}
		    });
	    }
	}
    }
    
    int getBottomRow(){
	JScrollBar vbar = scrollPane != null ? 
	    scrollPane.getVerticalScrollBar() : null;
	if (vbar != null) {
	    int viewH = viewHeight();
	    int rowHeight = getRowHeight();
	    // The row under the view's last pixel; view 200 at value 100 with height 16 gives
	    // 299 / 16 = 18.
	    return (viewH + vbar.getValue() - 1) / rowHeight;
	} else
	    return getRowCount() - 1;
    }

    void scrollToRowEnd(final int last_row) {
	JScrollBar vbar = scrollPane != null ? 
	    scrollPane.getVerticalScrollBar() : null;
	if (vbar != null) {
	    // Scroll entails repaint, so spend time after repainting.
	    // That is we might not have correct size.
	    int new_value = (last_row+1) * getRowHeight() - viewHeight();
	    if (new_value < 0) new_value = 0;
	    final int finalValue = new_value;
	    if (vbar.isValid()) {
		vbar.setValue(finalValue);
	    } else {
		vbar.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent component) {
			    vbar.removeComponentListener(this);
			    vbar.setValue(finalValue);
			}
		    });
	    }
	}
    }

    int getFirstVisibleColumn(){
	JScrollBar hbar = scrollPane != null ? scrollPane.getHorizontalScrollBar() : null;
	if (hbar != null) {
	    int left = hbar.getValue();
	    int right;
	    int sum=0;
	    int column = 0;
	    TableColumnModel model = getColumnModel();
	    int ncol = model.getColumnCount();

	    // sum is the left edge and right the right edge of the column being checked; a left scroll
	    // edge in the first half of a column selects that column, and in the second half the next
	    // one.
	    while (column < ncol) {

	        right = sum + model.getColumn(column).getWidth();
		// Example: widths 100 and 100; left 130 lies in the first half of column 1 (midpoint 150)
		// and returns 1, while left 170 lies in its second half and returns 2.
		if (left < (sum + right)/2) {
		    if (left >= sum) {
			return column;
		    }
		} else if (left < right) {
		    return column + 1;
		}
                sum = right;
		column = column + 1;
	    }
	}
	
	// Also returned when the scroll value lies at or beyond the right edge of the last column.
	return 0; //fall back, when there is no scrollbar
    }

    void scrollToColumn(final int index) {
	JScrollBar hbar = scrollPane != null ? 
	    scrollPane.getHorizontalScrollBar() : null;
	if (hbar != null) {
	    // Scroll entails repaint, so spend time after repainting.
	    // That is we might not have correct size.
	    int new_value = 0;
	    TableColumnModel model = getColumnModel();
	    // The target is the sum of the current widths of all columns before index, which puts that
	    // column's left edge at the view's left edge.
	    for (int i = 0;i < index; ++i){
		new_value += model.getColumn(i).getWidth();
	    }
	    final int finalValue = new_value;
	    if (hbar.isValid()) {
		hbar.setValue(finalValue);
	    } else {
		hbar.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent component) {
			    hbar.removeComponentListener(this);
			    hbar.setValue(finalValue);
			}
		    });
	    }
	}
    }
}
