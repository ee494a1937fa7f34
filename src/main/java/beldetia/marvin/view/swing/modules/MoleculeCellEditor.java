/*
 * Lets a molecule cell in a split Swing table be edited in place, using the view canvas itself as
 * the editor component. getTableCellEditorComponent maps the table part's row and column to one
 * index over the whole grid, then to a molecule cell index, and loads that cell's document,
 * painter and center into the canvas. stopCellEditing notifies listeners and writes the canvas
 * center back to the view handler. paint then adds the table's grid lines around the canvas.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

public class MoleculeCellEditor extends ViewCanvas implements TableCellEditor {

	/**
	 * Supplies the part index, start column and total column count used to turn a part's local
	 * column into a grid-wide cell index.
	 */
	private SplittedTable splittedTable;
	private EventListenerList listenerList = new EventListenerList();
	private ChangeEvent changeEvent = new ChangeEvent(this);
	/**
	 * Taken from the edited table on each getTableCellEditorComponent call and used only by paint.
	 */
	private Color gridColor;
	private boolean lastColumn = false;

	public MoleculeCellEditor(final ViewPanel viewPanel,
			final SplittedTable splittedTable) {
		super(viewPanel);
		this.splittedTable = splittedTable;
	}

	@Override
	public void paint(final Graphics g) {
		final Dimension d = getSize();
		super.paint(g);
		g.setColor(gridColor);
		// Bottom edge drawn one pixel inside the component so it stays within the clipped area.
		g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
		// Only the part's rightmost column gets a right border, matching what the renderer draws.
		if (lastColumn) {
			g.drawLine(d.width - 1, 0, d.width - 1, d.height - 1);
		}
	}

	public void addCellEditorListener(final CellEditorListener l) {
		listenerList.add(CellEditorListener.class, l);
	}

	public void removeCellEditorListener(final CellEditorListener l) {
		listenerList.remove(CellEditorListener.class, l);
	}

	protected void fireEditingStopped() {
		Object[] listeners = listenerList.getListenerList();
		// The listener list stores class and listener in pairs, so a match at i means the listener
		// sits at i + 1.
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i] == CellEditorListener.class) {
				((CellEditorListener) listeners[i + 1])
						.editingStopped(changeEvent);
			}
		}
	}

	protected void fireEditingCanceled() {
		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; ++i) {
			if (listeners[i] == CellEditorListener.class) {
				((CellEditorListener) listeners[i + 1])
						.editingCanceled(changeEvent);
			}
		}
	}

	public void cancelCellEditing() {
		fireEditingCanceled();
	}

	public boolean stopCellEditing() {
		// Listeners hear of the stop before the center is saved under this canvas's current cell
		// index, so the edited view position lives on in the view handler.
		fireEditingStopped();
		viewPanel.getViewHandler().setMolCenter(getCellIndex(), getCenter());
		// Editing is never refused, so the table can always end it.
		return true;
	}

	public boolean isCellEditable(final EventObject anEvent) {
		return true;
	}

	public boolean shouldSelectCell(final EventObject anEvent) {
		return true;
	}

	public Object getCellEditorValue() {
		return getDocument();
	}

	public Component getTableCellEditorComponent(final JTable table,
			final Object value, final boolean isSelected, final int row,
			final int column) {

		int partIndex = splittedTable.getPartIndex(table);
		int localCol = table.getColumnModel().getColumn(column).getModelIndex();
		int start = splittedTable.getStartColumn(partIndex);
		// index of the cell in the whole (unsplit) grid
		int cellIndex = row * splittedTable.getColumnCount() + start + localCol;

		MDocument mdoc = null;
		if (value instanceof MDocument) {
			mdoc = (MDocument) value;
		}
		initCellRendering();
		ViewHandler vh = viewPanel.getViewHandler();
		int molCellIndex = vh.molCellIndexFromCellIndex(cellIndex);
		setCenter(vh.getMolCenter(molCellIndex));
		MolPainter mp = vh.getMolPainter(molCellIndex);
		// A cell with no painter yet gets one built from its document and stored, so later calls
		// reuse it.
		if (mp == null) {
			mp = viewPanel.createMolPainter(mdoc);
			vh.setMolPainter(molCellIndex, mp);
		}
		viewPanel.setSelectedCellIndex(molCellIndex);
		viewPanel.setWinmode(0, molCellIndex);

		// The canvas is disabled whenever the view handler reports a frame for that molecule cell.
		setEnabled(vh.getFrame(molCellIndex) == null);
		setDocument(mdoc, mp, molCellIndex);

		gridColor = table.getGridColor();
		lastColumn = (localCol == table.getColumnCount() - 1);

		return this;
	}
}
