/*
 * Presents the records of an SD file as a three-column table model, with structure, name and data
 * columns. The storage reads records on demand and hands each one to the cell filler. The filler
 * then queues recordArrived on the event thread, where the row count is resynced and the row
 * repainted. getValueAt reads documents from the view panel. An empty structure cell asks the
 * fetcher to read its record, so rows are loaded only as they are drawn.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.SDFColoring;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Shows an SD file in the spreadsheet controls: each record's structure, name and data items,
 * read as the rows come into view. Usage: SpreadsheetExample file.sdf
 */
public class SpreadsheetExample extends AbstractTableModel {
    private static final String[] COLUMNS = {"Structure", "Name", "Data"};

    private ViewPanel viewPanel = new ViewPanel();
    private MDocStorage storage;
    private RecordFetcher fetcher;
    private SplittedTable table;
    private int rowCount;

    public SpreadsheetExample(File file) throws IOException {
        SpreadsheetCellFiller filler = new SpreadsheetCellFiller(viewPanel) {
            // Called for each record the storage reads. The callback may run before this
            // constructor ends, so the table events are deferred to the event thread, after table
            // and rowCount are set.
            public void fillCellInViewApp(final int row, MDocument mdoc, String info,
                                          int flag) {
                super.fillCellInViewApp(row, mdoc, info, flag);
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        recordArrived(row);
                    }
                });
            }
        };
        // The colouring keys on the CLASS data item. A record whose CLASS value has no entry here
        // keeps its molecule colour unchanged.
        Map<String, Color> colors = new HashMap<String, Color>();
        colors.put("alcohol", new Color(0, 0, 180));
        colors.put("acid", new Color(200, 0, 0));
        colors.put("amine", new Color(0, 140, 0));
        colors.put("aromatic", new Color(160, 0, 160));
        filler.setSDFColoring(new SDFColoring("CLASS", colors));
        // Keeps up to 100 documents that are not marked fixed. The constructor reads the first
        // record, so the filler fires at once.
        storage = new MDocStorage(file, filler, 100);
        rowCount = storage.getSize();
        fetcher = new RecordFetcher(storage);

        table = new SplittedTable(this, new int[] {1});
        addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                table.forwardTableModelEvent(e);
            }
        });
        table.setJScrollPane(table.createLastScrollPane());
        // Three grid columns with molecules only in column 0, so each molecule cell index equals
        // its row. For example, cell 3*5+0 = 15 maps to 5*1+0 = 5.
        viewPanel.getViewHandler().setGrid(COLUMNS.length, new int[] {0});
        table.setRowHeight(110);
        table.setDefaultColumnWidth(0, 150);
        table.setDefaultColumnWidth(1, 150);
        table.setDefaultColumnWidth(2, 250);
        table.getPart(0).putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        TableColumn structure = table.getColumn(0);
        // Column 0 gets its renderer and editor from the shared view panel.
        structure.setCellRenderer(new MoleculeCellRenderer(viewPanel, table));
        structure.setCellEditor(new MoleculeCellEditor(viewPanel, table));
        table.getColumn(1).setCellRenderer(new TextCellRenderer(0, null, null));
        table.getColumn(1).setCellEditor(new TextCellEditor(storage));
        TextCellRenderer data = new TextCellRenderer(0, null, null);
        data.setContentType("text/html");
        table.getColumn(2).setCellRenderer(data);
    }

    public JFrame createFrame(String title) {
        JProgressBar progressBar = new JProgressBar();
        fetcher.setProgressBar(progressBar);
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(table.getJComponent(), BorderLayout.CENTER);
        frame.getContentPane().add(progressBar, BorderLayout.SOUTH);
        frame.setSize(640, 560);
        return frame;
    }

    /**
     * Follows the storage's row count, and shows the record that has arrived.
     */
    private void recordArrived(int row) {
        // getSize is an estimate that can grow or shrink as more of the file is read. For example,
        // a row count of 10 moving to 12 inserts rows 10 and 11, and moving to 8 deletes rows 8
        // and 9.
        int size = storage.getSize();
        int old = rowCount;
        rowCount = size;
        if (size > old) {
            fireTableRowsInserted(old, size - 1);
        } else if (size < old) {
            fireTableRowsDeleted(size, old - 1);
        }
        // The row may now lie past a shrunken count, and updating it would then name a row that no
        // longer exists.
        if (row < size) {
            fireTableRowsUpdated(row, row);
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return COLUMNS.length;
    }

    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    public boolean isCellEditable(int row, int column) {
        // Structure and name can be edited. The data column is read-only.
        return column < 2;
    }

    public Object getValueAt(int row, int column) {
        MDocument doc = viewPanel.getDocument(row);
        if (doc == null) {
            if (column == 0) {
                // Only the structure column asks for a fetch, so a row triggers one request rather
                // than three. Until the record arrives, every column of the row shows empty.
                fetcher.enqueueFetching(table.getLastTable(), this, row);
            }
            return null;
        }
        Molecule mol = doc.getMainMoleculeGraph();
        if (column == 0) {
            return doc;
        } else if (column == 1) {
            return mol.getName();
        }
        // Joins each data item as key=value lines in file order, for example "CLASS=acid\n". A
        // value spanning several lines keeps its inner newlines.
        StringBuffer data = new StringBuffer();
        for (Map.Entry<String, String> item : mol.getProperties().entrySet()) {
            data.append(item.getKey()).append('=').append(item.getValue()).append('\n');
        }
        return data.toString();
    }

    public void setValueAt(Object value, int row, int column) {
        MDocument doc = viewPanel.getDocument(row);
        // A name typed into a row whose document has not arrived yet is discarded.
        if (column == 1 && doc != null) {
            doc.getMainMoleculeGraph().setName((String) value);
        }
    }

    public static void main(final String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    File file = new File(args[0]);
                    new SpreadsheetExample(file).createFrame(file.getName()).setVisible(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        });
    }
}
