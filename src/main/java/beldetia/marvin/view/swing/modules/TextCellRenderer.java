package beldetia.marvin.view.swing.modules;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class TextCellRenderer extends JTextPane implements TableCellRenderer {
	
	

	public static final int HEADER = 1;


	private int flags;
	private boolean lineWrap;
	private RowColorFunction rowColors;
	private Color gridColor;
	private FindInfo findInfo;


	public TextCellRenderer(int flags, RowColorFunction rowColors, FindInfo findInfo) {
		setEditable(false);
		setLineWrap(true);
		this.flags = flags;
		this.rowColors = rowColors;
		this.findInfo = findInfo;
		this.gridColor = getForeground();
	}


	public boolean getLineWrap() {
		return lineWrap;
	}

	public void setLineWrap(boolean lineWrap) {
		this.lineWrap = lineWrap;
	}

	/**
	 * Override for paint method, to display arrows which indicate that there is more text in the
	 * cell than can be shown.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		Dimension preferred = getPreferredSize();
		Dimension actual = getSize();
		Graphics2D g2 = (Graphics2D)g;
		// The tooth size scales with the font, and is at least 1 so that the loops below move on
		// even for a font height below 3.
		int sz = Math.max(1, g2.getFontMetrics().getHeight()/3);
		if (preferred.height > actual.height) {
			int y = actual.height;
			// Teeth run right to left along the bottom edge, one every 2*sz pixels. With a font
			// height of 15, sz is 5, so the teeth are 10 pixels apart and each is 5 pixels deep.
			for (int x = actual.width - 1; x > 0; x -= 2*sz) {
				drawTooth(g2, x, y, sz, sz, false);
			}
		} else {
			g.setColor(gridColor);
			g.drawLine(0, actual.height-1, actual.width-1, actual.height-1);
		}
		if (preferred.width > actual.width) {
			int x = actual.width;
			for (int y = actual.height - 1; y > 0; y -= 2*sz) {
				drawTooth(g2, x, y, sz, sz, true);
			}		
		} else {
			g.setColor(gridColor);
			g.drawLine(actual.width-1, 0, actual.width-1, actual.height-1);
		}
	}

	private void drawTooth(Graphics2D g2, int x, int y, int w, int h, boolean right) {
		GeneralPath gpath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
		gpath.moveTo((float)x, (float)y);
		if (right) {
			gpath.lineTo((float)(x - w), (float)(y - h));
			gpath.lineTo((float)x, (float)(y - 2*h));
		} else {
			gpath.lineTo((float)(x - w), (float)(y - h));
			gpath.lineTo((float)(x - 2*w), (float)(y));
		}
		// The copy is taken before the path is closed, so only the two slanted strokes are
		// outlined. The fill covers the whole triangle and hides the text beneath it.
		GeneralPath outline = (GeneralPath)gpath.clone();
		gpath.lineTo((float)x, (float)y);

		g2.setColor(getBackground());
		g2.fill(gpath);
		g2.setColor(gridColor);
		g2.draw(outline);
	}

	/**
	 * TableCellRenderer implementation
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {	
		Color bgColor = null;
		Color fgColor = null;
		if (rowColors != null) {
			bgColor = rowColors.rowBackground(row);
			fgColor = rowColors.rowForeground(row);
		}
		// The grid color is refreshed on every call. Until the first call it holds the foreground
		// color set in the constructor.
		gridColor = table.getGridColor();
		// A focused cell always uses the table's selection colors, and the row color function is
		// ignored.
		if (hasFocus) {
			fgColor = table.getSelectionForeground();
			super.setBackground(table.getSelectionBackground());
		} else if ((flags & HEADER) != 0) {
			JTableHeader header = table.getTableHeader();
			if (fgColor == null) {
				fgColor = header.getForeground();
			}
			super.setBackground(
					bgColor != null ? bgColor : header.getBackground());			
		} else {
			if (fgColor == null) {
				fgColor = table.getForeground();
			}
			super.setBackground(
				bgColor != null ? bgColor : table.getBackground());			
		}
		super.setForeground(fgColor);
		String str = (value != null) ? value.toString() : "";
		if (getContentType().equals("text/html")) {
			// StringTokenizer skips empty lines. In a "key=value" line, only the first '=' splits
			// it: the key is trimmed and made bold, and the value is trimmed.
			StringTokenizer t = new StringTokenizer(str, "\n");
			StringBuffer sbuf = new StringBuffer();
			// Without wrapping, each line goes in its own NOWRAP table row, so the pane widens and
			// the right edge gets teeth.
			if (!lineWrap) {
				sbuf.append("<table CELLSPACING=0 CELLPADDING=0><tr>\n<td NOWRAP>");
			}
			for (int i = 0; t.hasMoreTokens(); i++) {
				if (i != 0) {
					if (lineWrap) {
						sbuf.append("<br>\n");
					} else {
						sbuf.append("</td></tr>\n<tr><td NOWRAP>");
					}
				}
				str = t.nextToken();
				int n = str.indexOf('=');
				if (n >= 0) {
					sbuf.append("<b>");
					sbuf.append(str.substring(0, n).trim());
					sbuf.append("</b> = ");
					sbuf.append(str.substring(n + 1).trim());
				} else {
					sbuf.append(str);
				}
			}
			if (!lineWrap) {
				sbuf.append("</td></tr></table>");
			}
			str = sbuf.toString();
		}
		setText(str);
		Font font = getFont();
		if (font != null) {
			applyFont(font, fgColor);
		}
		String findWord = (findInfo != null) ? findInfo.getWord() : null;
		if (findWord != null) {
			int pos = findAndHighlight(this, findWord, findInfo.getMatchCase(), 
					table.getSelectionBackground());
			if (pos != -1) {
				try {
					// Scrolls the pane so that the first match is inside the painted area.
					scrollRectToVisible(modelToView(pos));
				} catch (BadLocationException e) {
				}
			}
		}
		return this;
	}



	/**
	 * highlights texts in the component according to the given parameters
	 * 
	 * @param comp
	 *            the component whose text is searched
	 * @param textToFind
	 *            the text to be highlighted
	 * @param caseSensitive
	 *            determines if case-sensitive search is evaluated
	 * @param color
	 *            color of the highlighted text
	 * @return the position of the first match, or -1 if there is none
	 */
	private static int findAndHighlight(JTextComponent comp, String textToFind,
			boolean caseSensitive, Color color) {
		if (textToFind == null || textToFind.equals("")) {
			return -1;
		}
		int firstPos = -1;
		Highlighter highlighter = comp.getHighlighter();
		Highlighter.Highlight highs[] = highlighter.getHighlights();
		// Earlier highlights are removed first, because this one component renders every cell and
		// would otherwise keep the marks from the previous cell.
		for (int i = 0; i < highs.length; i++) {
			highlighter.removeHighlight(highs[i]);
		}
		String textToSearch = null;
		try {
			Document doc = comp.getDocument();
			textToSearch = doc.getText(0, doc.getLength());
			if (!caseSensitive) {
				textToSearch = textToSearch.toLowerCase();
			}
		} catch (BadLocationException e) {
			return -1;
		}
		if (!caseSensitive) {
			textToFind = textToFind.toLowerCase();
		}
		int len = textToFind.length();
		int lastPos = 0;
		int pos;
		DefaultHighlighter.DefaultHighlightPainter hlPainter = null;
		while ((pos = textToSearch.indexOf(textToFind, lastPos)) != -1) {
			// The search resumes after the end of the match, so matches never overlap. Searching
			// "aaaa" for "aa" marks positions 0 and 2 only.
			lastPos = pos + len;
			if (hlPainter == null) {
				hlPainter = new DefaultHighlighter.DefaultHighlightPainter(color);
			}
			try {
				highlighter.addHighlight(pos, pos + len, hlPainter);

			} catch (BadLocationException e) { // will not occur
			}
			if (firstPos == -1) {
				firstPos = pos;
			}
		}
		return firstPos;
	}




	private void applyFont(Font font, Color fgColor) {
		MutableAttributeSet attrs = getInputAttributes();
		StyleConstants.setFontFamily(attrs, font.getFamily());
		StyleConstants.setFontSize(attrs, font.getSize());
		StyleConstants.setItalic(attrs, (font.getStyle() & Font.ITALIC) != 0);
		if ((font.getStyle() & Font.BOLD) != 0) {
			StyleConstants.setBold(attrs, true);
		} else {
			// Setting bold to false would clear the bold keys of text/html.
			attrs.removeAttribute(StyleConstants.Bold);
		}
		StyleConstants.setForeground(attrs, fgColor);
		StyledDocument doc = getStyledDocument();
		// The range runs one past the document length so that it also covers the document's
		// closing position.
		doc.setCharacterAttributes(0, doc.getLength() + 1, attrs, false);
	}


	/**
	 * Does nothing, so this text pane takes no part in any layout process.
	 */
	public void invalidate() {
	}

	/**
	 * Does nothing, as {@code invalidate()}.
	 */
	public void revalidate() {
	}

	/**
	 * Does nothing, as {@code invalidate()}.
	 */
	public void validate() {
	}

	/**
	 * Does nothing, as {@code invalidate()}.
	 */
	public void repaint() {
	}

	/**
	 * Does nothing, as {@code invalidate()}.
	 */
	public void repaint(Rectangle r) {
	}

	/**
	 * Does nothing, as {@code invalidate()}.
	 */
	public void repaint(int x, int y, int w, int h) {
	}

	/**
	 * Does nothing, as {@code invalidate()}.
	 */
	public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
	}

	/**
	 * Only propertyChange event for "document" property is let through.
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// All other property changes are suppressed. The "document" change is passed on so that
		// listeners tied to the document still see a document being replaced.
		if ("document".equals(propertyName)) {
			super.firePropertyChange(propertyName, oldValue, newValue);
		}
	}
}
