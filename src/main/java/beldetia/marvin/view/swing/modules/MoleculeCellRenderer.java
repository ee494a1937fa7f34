/*
 * Paints molecule documents into the cells of a split table, again mapping each part's row and
 * column to a grid-wide cell index and then to a molecule cell index. Most cells share one default
 * canvas that is filled anew for each paint. Cells flagged by setAnimated get a canvas of their
 * own that keeps its state. Each call wraps the chosen canvas in a new panel that draws the
 * table's grid lines.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class MoleculeCellRenderer implements TableCellRenderer {

	private ViewPanel viewPanel;
	private SplittedTable splittedTable;
	private ViewCanvas defaultCanvas;
	/**
	 * Kept in the order cells were added, with at most one canvas per cell index.
	 */
	private ViewCanvas[] animatedCanvases;

	public MoleculeCellRenderer(final ViewPanel viewPanel,
			final SplittedTable splittedTable) {
		defaultCanvas = new ViewCanvas(viewPanel);
		this.viewPanel = viewPanel;
		this.splittedTable = splittedTable;
		animatedCanvases = new ViewCanvas[0];
	}

	/**
	 * Turning animation off copies the array without the matching entry, for example 3 canvases
	 * with the match at 1 leave entries 0 and 2. Turning it on when no canvas matches appends a
	 * fresh one with its own painter.
	 */
	public void setAnimated(final int cellIndex, final boolean animated) {
		ViewCanvas[] canv;
		int i, n = animatedCanvases.length;
		for (i = 0; i < n; ++i) {
			if (animatedCanvases[i].getCellIndex() == cellIndex) {
				if (animated) {
					// The cell already has its own canvas, so nothing changes.
					return;
				}
				canv = new ViewCanvas[n - 1];
				System.arraycopy(animatedCanvases, 0, canv, 0, i);
				System.arraycopy(animatedCanvases, i + 1, canv, i, n - i - 1);
				animatedCanvases = canv;
				break;
			}
		}
		if (animated) {
			canv = new ViewCanvas[n + 1];
			System.arraycopy(animatedCanvases, 0, canv, 0, n);
			canv[n] = new ViewCanvas(viewPanel);
			canv[n].setDocument(null, new MolPainter(viewPanel.painterCommon),
					cellIndex);
			animatedCanvases = canv;
		}
	}

	public ViewCanvas getAnimatedCanvas(final int cellIndex) {
		for (int i = 0; i < animatedCanvases.length; ++i) {
			ViewCanvas canv = animatedCanvases[i];
			if (canv.getCellIndex() == cellIndex) {
				return canv;
			}
		}
		return null;
	}

	@SuppressWarnings("serial")
	JComponent createCellComponent(final JTable table, final Object value,
			final int row, final int column, final boolean hasFocus) {
		int partIndex = this.splittedTable.getPartIndex(table);
		int localCol = table.getColumnModel().getColumn(column).getModelIndex();
		int start = this.splittedTable.getStartColumn(partIndex);
		int cellIndex = row * this.splittedTable.getColumnCount() + start
				+ localCol;

		ViewHandler vh = this.viewPanel.getViewHandler();
		int molCellIndex = vh.molCellIndexFromCellIndex(cellIndex);
		ViewCanvas canv = getAnimatedCanvas(molCellIndex);
		if (canv == null) {
			// Non-animated cells share the default canvas, so every setting below has to be reset
			// for each cell.
			canv = defaultCanvas;
		}
		canv.initCellRendering();
		canv.setMolbg(hasFocus ? table.getSelectionBackground() : null);
		canv.setCenter(vh.getMolCenter(molCellIndex));
		MolPainter mp = vh.getMolPainter(molCellIndex);
		if (value == null) {
			canv.setDocument(null, mp, molCellIndex);
		} else if (value instanceof MDocument) {
			canv.setDocument((MDocument) value, mp, molCellIndex);
		}
		canv.getWindowAction().setEnabled(this.viewPanel.isDetachable());
		final boolean lastColumn = (localCol == table.getColumnCount() - 1);

		// A new panel is built on each call and draws the grid lines itself, since the canvas
		// fills it completely.
		final JPanel panel = new JPanel() {
			@Override
			public void paint(final Graphics g) {
				final Dimension d = getSize();
				super.paint(g);
				g.setColor(table.getGridColor());
				g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
				if (lastColumn) {
					g.drawLine(d.width - 1, 0, d.width - 1, d.height - 1);
				}
			}
		};
		panel.setLayout(new GridLayout(1, 1));
		panel.add(canv);
		return panel;
	}

	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		return createCellComponent(table, value, row, column, hasFocus);
	}
}
