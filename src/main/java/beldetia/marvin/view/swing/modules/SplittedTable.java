/*
 * Shows one table model as several side-by-side tables, one per column range cut at the given
 * split indices, each wrapped in its own scroll pane inside a shared panel. Each part reads and
 * writes through a view model that adds the part's start column to every column index, so all
 * parts share the same underlying data and row count. Listeners keep the parts in step: row
 * heights are copied across parts, vertical scroll positions are mirrored, and a change in a
 * part's width moves the scroll panes to its right. Only the last part gets a vertical scroll bar
 * that can appear, and only its pane can be swapped for another one. Whole-table column indices
 * are mapped to a part and a local column through getPartIndex and getStartColumn.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SplittedTable {
    private JPanel panel;
    private TableModel tableModel;
    /**
     * Exclusive end column of each part but the last, as whole-table indices; getPartIndex takes
     * the first entry above the column, so they are expected in ascending order, e.g. {2, 5} gives
     * parts of columns 0-1, 2-4 and 5 to the end.
     */
    private int[] splitColumns;
    /**
     * Parts and scroll panes share indices and each hold splitColumns.length + 1 entries.
     */
    private ResizableTable[] parts;
    private JScrollPane[] scrollPanes;
    
    public SplittedTable(TableModel tableModel, int[] splitColumns) {
        panel = new MyPanel();
        this.tableModel = tableModel;
        // The caller's array is copied, so later changes to it do not move the splits.
        this.splitColumns = new int[splitColumns.length];
        System.arraycopy(splitColumns, 0, this.splitColumns, 0, 
							splitColumns.length);

        parts = new ResizableTable[splitColumns.length + 1];
        scrollPanes = new JScrollPane[splitColumns.length + 1];
        for (int i = 0; i < parts.length; ++i) {
            final int partIndex = i;
            SplittedTableModel splittedTableModel = 
							new SplittedTableModel(partIndex);
            // The table must exist before its scroll pane, because MyScrollPane's constructor
            // wraps parts[partIndex].
            parts[partIndex] = new ResizableTable(splittedTableModel);
            scrollPanes[partIndex] = new MyScrollPane(partIndex);
            // Before layout, new components have zero width, so this position is usually 0; the
            // resize listener below moves later panes once real widths are known.
            scrollPanes[partIndex].setLocation(new Point(getTableX(partIndex), 0));
            // When this part's table changes size, every pane to its right is moved to the new sum
            // of the widths before it.
            parts[partIndex].addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent ce) {
                    for (int i = partIndex + 1; i < parts.length; ++i) {
                        scrollPanes[i].setLocation(
                            new Point(SplittedTable.this.getTableX(i), 0));
                    }
                }
            });
            // A row height change in any part is copied to every other part, which lets
            // getRowHeight read part 0 alone.
            parts[partIndex].addPropertyChangeListener(
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent pce) {
                        if (pce.getPropertyName().equals("rowHeight")) {
                            int rh = ((Integer)pce.getNewValue()).intValue();
                            for (int i = 0; i < parts.length; ++i) {
                                if (i != partIndex) {
                                    parts[i].setRowHeight(rh);
                                }
                            }
                        }
                    }
                }
            );
            addColumnResizeListeners(partIndex);
        }

        // Two parts use a BorderLayout with the first at its preferred width; a single part or
        // three or more use the grid bag layout.
        if (parts.length == 2) {
            layoutTwoParts();
        } else {
            layoutManyParts();
        }
    }

    /**
     * For each column of a non-last part, a width change is moved between this part's pane and the
     * last pane, so the total width stays the same, e.g. a column growing from 80 to 110 widens
     * this pane by 30 and narrows the last pane by 30.
     */
    private void addColumnResizeListeners(final int partIndex) {
        // The last part has no pane to its right to take the difference, so its columns get no
        // listener.
        if (partIndex == parts.length - 1) {
            return;
        }

        // Only the columns in the column model at this moment receive a listener.
        TableColumnModel tableColumnModel = parts[partIndex].getColumnModel();
        for (int i = 0; i < tableColumnModel.getColumnCount(); ++i) {
            final TableColumn tableColumn = tableColumnModel.getColumn(i);
            
            tableColumn.addPropertyChangeListener(
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent pce) {
                        if (pce.getPropertyName().equals("width")) {
                            int newWidth = ((Integer)pce.getNewValue()).intValue();
                            int oldWidth = ((Integer)pce.getOldValue()).intValue();
                            int diff = newWidth - oldWidth;
                            
                            JScrollPane lastSP = scrollPanes[parts.length - 1];
                            Dimension lastSPSize = lastSP.getSize();
                            Dimension partSize = scrollPanes[partIndex].getSize();
                            partSize.width += diff;
                            lastSPSize.width -= diff;

                            lastSP.setSize(lastSPSize);
                            scrollPanes[partIndex].setSize(partSize);

                            // If the last pane would drop below its minimum width, the column goes
                            // back to its old width; that fires this listener again with the
                            // opposite difference, which restores both pane sizes.
                            if (oldWidth != newWidth &&
                                lastSPSize.width < lastSP.getMinimumSize().width) 
                            {
                                tableColumn.setWidth(oldWidth);
                            } else {                                
                                // Panes to the right are repainted because their content has moved
                                // with the new width.
                                for (int i = partIndex + 1; i < parts.length; ++i) {
                                    scrollPanes[i].repaint();
                                }                               
                            }                           
                        }
                    }
                }
            );
        }
    }
    
    private void layoutTwoParts() {
        panel.setLayout(new BorderLayout());
        panel.add(scrollPanes[0], BorderLayout.WEST);
        panel.add(scrollPanes[1], BorderLayout.CENTER);
    }
    
    /**
     * Every pane fills its cell in both directions, and spare width is shared in proportion to
     * column count, e.g. parts with 2 and 6 columns get a quarter and three quarters of it.
     */
    private void layoutManyParts() {
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0; gbc.gridy = 0;
        gbc.weighty = 1;
        gbc.gridwidth = 1; gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.BOTH;
        
        for (int i = 0; i < parts.length; ++i) {
            // A part with no columns gets weight 0 and so receives no spare width.
            gbc.weightx = parts[i].getColumnCount();
            layout.setConstraints(panel.add(scrollPanes[i]), gbc);
            ++ gbc.gridx;
        }
    }
    
    /**
     * Compares by identity and returns -1 for a table that is not one of the parts.
     */
    public int getPartIndex(JTable table) {
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i] == table) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * With splits {2, 5}, column 3 gives part 1 and column 7 gives part 2; any column at or past
     * the last split falls into the last part.
     */
    public int getPartIndex(int column) {
        for (int i = 0; i < splitColumns.length; ++i) {
            if (column < splitColumns[i]) {
                return i;
            }
        }
        return splitColumns.length;
    }

    public int getStartColumn(int partIndex) {
        // Part 0 starts at column 0, and every other part starts at the split that ends the part
        // before it.
        return (partIndex == 0) ? 0 : splitColumns[partIndex - 1];
    }

    public JComponent getJComponent() {
        return panel;
    }

    public ResizableTable getLastTable() {
        return parts[parts.length - 1];
    }

    /**
     * The x offset is the sum of the current widths of all earlier scroll panes.
     */
    public int getTableX(int partIndex) {
        int ret = 0;

        for (int i = 0; i < partIndex; ++i) {
            ret += scrollPanes[i].getWidth();
        }
        return ret;
    }

    public int getLastTableX() {
        return getTableX(parts.length - 1);
    }

    public int getPartCount() {
        return parts.length;
    }

    public ResizableTable getPart(int partIndex) {
        return parts[partIndex];
    }

    /**
     * returns the column of the appropriate part for a whole-table column index
     */
    TableColumn getColumn(int column) {
        // Example with splits {2, 5}: column 6 maps to part 2 and local column 6 - 5 = 1.
        int partIndex = getPartIndex(column);
        return parts[partIndex].getColumnModel().getColumn(
			column - getStartColumn(partIndex));
    }

    /**
     * Turns an event about the whole model into events on the part models, each with that part
     * model as its source.
     */
    void forwardTableModelEvent(TableModelEvent e) {
        int firstRow = e.getFirstRow();
        int lastRow = e.getLastRow();
        int column = e.getColumn();
        int type = e.getType();

        // An all-columns event goes to every part unchanged in rows and type.
        if (column == TableModelEvent.ALL_COLUMNS) {
            for (int i = 0; i < parts.length; ++i) {
                AbstractTableModel model = 
					(AbstractTableModel)parts[i].getModel();
                model.fireTableChanged(new TableModelEvent(model, 
					firstRow, lastRow, column, type));
            }
        } else {
            // A single-column event goes only to the owning part, with the column made local, e.g.
            // column 3 with splits {2, 5} becomes column 1 of part 1.
            int partIndex = getPartIndex(column);
            AbstractTableModel model = 
				(AbstractTableModel)parts[partIndex].getModel();
            int startColumn = getStartColumn(partIndex);
            model.fireTableChanged(new TableModelEvent(model, 
				firstRow, lastRow, column - startColumn, type));
        }
    }

    /**
     * Row and column counts come from the whole model, not from any one part.
     */
    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public int getRowHeight() {
        // Part 0 stands for all parts because the row height listener keeps their heights equal.
        return parts[0].getRowHeight();
    }

    public void setRowHeight(int rowHeight) {
        for (int i = 0; i < parts.length; ++i) {
            parts[i].setRowHeight(rowHeight);
        }
    }

    public int getPreferredHorizontalScrollUnitIncrement() {
        return getLastTable().getPreferredHorizontalScrollUnitIncrement();
    }

    public void setAutoResizeMode(int mode) {
        for (int i = 0; i < parts.length; ++i) {
            parts[i].setAutoResizeMode(mode);
        }
    }
    
    public void setRowSelectionAllowed(boolean b) {
        for (int i = 0; i < parts.length; ++i) {
            parts[i].setRowSelectionAllowed(b);
        }
    }

    public void setColumnSelectionAllowed(boolean b) {
        for (int i = 0; i < parts.length; ++i) {
            parts[i].setColumnSelectionAllowed(b);
        }
    }

    public void setAutoCreateColumnsFromModel(boolean b) {
        for (int i = 0; i < parts.length; ++i) {
            parts[i].setAutoCreateColumnsFromModel(b);
        }       
    }
    public void addMouseListener(MouseListener l) {
        for (int i = 0; i < parts.length; ++i) {
            parts[i].addMouseListener(l);
        }
    }

    // editing

    public boolean isEditing() {
        // The split table counts as editing when any part is editing.
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i].isEditing()) {
                return true;
            }
        }
        return false;
    }

    public int getEditingRow() {
        // Returns the editing row of the first part that reports one, or -1.
        for (int i = 0; i < parts.length; ++i) {
            int res = parts[i].getEditingRow();
            if (res >= 0) {
                return res;
            }
        }
        return -1;
    }

    /**
     * Converts a part's local editing column to a whole-table index by adding the column counts of
     * the parts before it, e.g. parts of 2 and 3 columns with column 1 being edited in part 1 give
     * 3.
     */
    public int getEditingColumn() {
        int startCol = 0;
        for (int i = 0; i < parts.length; ++i) {
            int res = parts[i].getEditingColumn();
            if (res >= 0) {
                return startCol + res;
            }
            startCol += parts[i].getColumnCount();
        }
        return -1;
    }

    /**
     * Returns the editor of the first part that has one, or null.
     */
    public TableCellEditor getCellEditor() {
        for (int i = 0; i < parts.length; ++i) {
            TableCellEditor res = parts[i].getCellEditor();
            if (res != null) {
                return res;
            }
        }
        return null;
    }

    // call setXXX(...) in every part
    
    public void setDefaultColumnWidth(int defaultColumnWidth) {
        for (int i = 0; i < parts.length; ++i) {
            parts[i].setDefaultColumnWidth(defaultColumnWidth);
        }
    }
    
    /**
     * The rectangle is in the owning part's own coordinates; getTableX is not added to it.
     */
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        int partIndex = getPartIndex(column);
        return parts[partIndex].getCellRect(row, 
			column - getStartColumn(partIndex), includeSpacing);
    }
    
    /**
     * Puts the given pane in place of the last one and re-points the last table at it.
     */
    public void setJScrollPane(JScrollPane scrollPane) {
        int lastIndex = scrollPanes.length - 1;
        LayoutManager lm = panel.getLayout();
        if (lm instanceof GridBagLayout) {
            GridBagLayout gbl = (GridBagLayout) lm;
            // The constraints are read before removal, because removing a component from a
            // GridBagLayout discards its constraints.
            GridBagConstraints gbc = gbl.getConstraints(scrollPanes[lastIndex]);
            panel.remove(scrollPanes[lastIndex]);
            scrollPanes[lastIndex] = scrollPane;
            gbl.setConstraints(panel.add(scrollPane), gbc);
        } else {
            // Any layout other than GridBagLayout is taken to be the two-part BorderLayout, where
            // the last pane sits at CENTER.
            panel.remove(scrollPanes[lastIndex]);
            scrollPanes[lastIndex] = scrollPane;
            panel.add(scrollPane, BorderLayout.CENTER);
        }
        getLastTable().setJScrollPane(scrollPane);
        // The new pane gets the same scroll bar policies and vertical scroll syncing as a pane
        // built by this class.
        configureScrollPane(lastIndex, scrollPane);
    }
    
    /**
     * Sets the default width of one whole-table column on the owning part, using the local column
     * index.
     */
    public void setDefaultColumnWidth(int column, int width) {
        int partIndex = getPartIndex(column);
        int partColumn = column - getStartColumn(partIndex);
        parts[partIndex].setDefaultColumnWidth(partColumn, width);
    }
    
    public int getPreferredColumnWidth(int column) {
        int partIndex = getPartIndex(column);
        // The preferred width is the owning part's default width for the local column.
        return parts[partIndex].getDefaultColumnWidth(column - getStartColumn(partIndex));
    }
    
    public void setColumnFlags(int column, int flags) {
        int partIndex = getPartIndex(column);
        parts[partIndex].setColumnFlags(column - getStartColumn(partIndex), flags);
    }
    
    void refreshParts() {
        // Calls cancelEditing on every part, whichever of them is editing.
        for (int i = 0; i < parts.length; ++i) {
            parts[i].cancelEditing();
        }
    }
    
    /**
     * The state saved here is the last table's top row, which setLastTableState scrolls back to.
     */
    int getLastTableState() {
        return getLastTable().getTopRow();
    }
    
    void setLastTableState(int topRow) {
        getLastTable().scrollToRow(topRow);
    }

    /**
     * The flag is the last table's bottom row, which setLastTableFlag scrolls back to as the row
     * end.
     */
    int getLastTableFlag() {
        return getLastTable().getBottomRow();
    }
    
    void setLastTableFlag(int bottomRow)  {
        getLastTable().scrollToRowEnd(bottomRow);
    }

    private void configureScrollPane(final int partIndex, JScrollPane scrollPane) {
        // Only the last pane can show a vertical scroll bar; the others are scrolled by the
        // listener below.
        boolean last = (partIndex == parts.length - 1);
        scrollPane.setVerticalScrollBarPolicy(last
            ? ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
            : ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        // With several parts every pane always has a horizontal bar, so each loses the same height
        // at the bottom; a single part shows one only when needed.
        scrollPane.setHorizontalScrollBarPolicy(parts.length == 1 ?
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED :
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        // non-last parts get a horizontal scrollbar that paints nothing
        if (!last) {
            // The replacement bar still takes its space but draws nothing.
            scrollPane.setHorizontalScrollBar(new JScrollBar(
                JScrollBar.HORIZONTAL) {
                public void paint(Graphics g) {
                }
            });
        }
        
        // Each vertical move is copied to every other pane, so all parts show the same rows.
        scrollPane.getVerticalScrollBar().addAdjustmentListener(
            new AdjustmentListener() {
                public void adjustmentValueChanged(AdjustmentEvent ae) {
                    int v = ae.getValue();
                    for (int i = 0; i < parts.length; ++i) {
                        if (i != partIndex) {
                            scrollPanes[i].getVerticalScrollBar().setValue(v);
                        }
                    }
                }
            }
        );
    }
    
    /**
     * Builds a pane around the last table with the same setup as the one made in the constructor.
     */
    JScrollPane createLastScrollPane() {
        return new MyScrollPane(parts.length - 1);
    }

    /**
     * Column-range view of the whole model for one part; rows match the whole model and columns
     * are shifted by the part's start column.
     */
    private class SplittedTableModel extends AbstractTableModel {
        private int partIndex;
        
        public SplittedTableModel(int partIndex) {
            this.partIndex = partIndex;
        }
    
        public int getColumnCount() {
            // With splits {2, 5}, part 1 has 5 - 2 = 3 columns.
            return endColumn() - getStartColumn(partIndex);
        }
    
        public int getRowCount() {
            return tableModel.getRowCount();
        }
    
        public String getColumnName(int column) {
            return tableModel.getColumnName(getStartColumn(partIndex) + column);
        }
    
        public Class getColumnClass(int column) {
            return tableModel.getColumnClass(getStartColumn(partIndex) + column);
        }
    
        public Object getValueAt(int row, int column) {
            int startColumn = getStartColumn(partIndex);
            return tableModel.getValueAt(row, startColumn + column);
        }
    
        public void setValueAt(Object aValue, int row, int column) {
            int startColumn = getStartColumn(partIndex);
            tableModel.setValueAt(aValue, row, startColumn + column);
        }
    
        public boolean isCellEditable(int row, int column) {
            int startColumn = getStartColumn(partIndex);
            return tableModel.isCellEditable(row, startColumn + column);
        }
        
        /**
         * the end column (exclusive) of the current part
         * in the whole table model
         */
        private int endColumn() {
            // The last part has no split of its own, so it ends at the whole model's column count.
            return partIndex != splitColumns.length ?
                splitColumns[partIndex] :
                tableModel.getColumnCount();
        }
    }
    
    /**
     * Scroll pane for one part, sized to show the whole part unless it is the last one.
     */
    private class MyScrollPane extends JScrollPane {
        private int partIndex;
        
        MyScrollPane(int partIndex) {
            super(parts[partIndex]);
            this.partIndex = partIndex;
            configureScrollPane(partIndex, this);
        }
        
        public Dimension getPreferredSize() {
            // A non-last pane asks for the full width of its table plus its insets, so layouts
            // give it room for every column; the last pane uses the normal preferred size.
            if (partIndex != parts.length - 1) {
                Dimension ret = parts[partIndex].getPreferredSize();
                Insets insets = getInsets();
                ret.width += insets.left + insets.right;
                ret.height += insets.top + insets.bottom;
                return ret;
            } else {
                return super.getPreferredSize();
            }
        }
        
        public JScrollBar createVerticalScrollBar() {
            return new JScrollBar(JScrollBar.VERTICAL) {
                public int getUnitIncrement(int direction) {
                    // One unit of scrolling is one row; getRowHeight here is the split table's,
                    // taken from part 0.
                    return getRowHeight();
                }
                
                public int getBlockIncrement(int direction) {
                    int frameHeight = getSize().height;
                    int rowHeight = getRowHeight();
                     
                    // One page is this bar's height rounded to whole rows, rounding up when the
                    // leftover is at least three quarters of a row, e.g. height 107 with rows of
                    // 16 gives 96 and height 108 gives 112.
                    return (frameHeight + rowHeight / 4) / rowHeight * rowHeight;
                }
            };
        }
    }
    
    /**
     * Panel whose sizes come from its scroll panes: widths are summed and the tallest height is
     * used.
     */
    private class MyPanel extends JPanel {
        public Dimension getPreferredSize() {
            Dimension ret = new Dimension();
            ret.width = 0;
            ret.height = 0;
            
            for (int i = 0; i < parts.length; ++i) {
                Dimension sz = scrollPanes[i].getPreferredSize();
                if (sz.height > ret.height) {
                    ret.height = sz.height;
                }
                ret.width += sz.width;
            }
            return ret;
        }
        
        public Dimension getMinimumSize() {
            Dimension ret = new Dimension();
            ret.width = 0;
            ret.height = 0;
            
            for (int i = 0; i < parts.length; ++i) {
                Dimension sz = scrollPanes[i].getMinimumSize();
                if (sz.height > ret.height) {
                    ret.height = sz.height;
                }
                ret.width += sz.width;
            }
            return ret;
        }
        
        public Dimension getMaximumSize() {
            Dimension ret = new Dimension();
            ret.width = 0;
            ret.height = 0;

            for (int i = 0; i < parts.length; ++i) {
                Dimension sz = scrollPanes[i].getMaximumSize();
                if (sz.height > ret.height) {
                    ret.height = sz.height;
                }
                ret.width += sz.width;
            }
            return ret;
        }
        
        /**
         * The width and height are worked out from the scroll panes each time instead of being
         * read from the panel's own bounds.
         */
        public int getWidth() {
            int ret = 0;
            
            for (int i = 0; i < parts.length; ++i) {
                ret += scrollPanes[i].getWidth();
            }
            
            return ret;
        }
        
        public int getHeight() {
            int ret = 0;
            
            for (int i = 0; i < parts.length; ++i) {
                int h = scrollPanes[i].getHeight();
                if (h > ret) {
                    ret = h;
                }
            }
            
            return ret;
        }
    }
}
