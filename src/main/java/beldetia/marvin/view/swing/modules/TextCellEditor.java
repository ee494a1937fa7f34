/*
 * Edits table cells as plain text in a scrollable text area, starting only on a double click.
 * Setting up the editor component records the cell's starting text and row; stopping the edit
 * compares the current text with it and marks that row fixed in the document storage if they
 * differ. An optional InfoProvider decides per cell whether the text can be changed. Stop and
 * cancel are passed to the registered cell editor listeners.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.MDocStorage;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * Text area used as a table cell editor; the text and row of the cell being edited are kept so
 * that stopping can tell whether anything changed.
 */
public class TextCellEditor extends JTextArea implements TableCellEditor {

    private EventListenerList listeners;
    private ChangeEvent changeEvent;
    private InfoProvider infoProvider;
    private MDocStorage storage;
    private String text;
    private int row;
    
    public TextCellEditor(MDocStorage storage) {
        super();
        listeners = new EventListenerList();
        changeEvent = new ChangeEvent(this);
        this.storage = storage; 
        text = null;
        row = -1;
        setEditable(true);
    }
    
    public void setInfoProvider(InfoProvider ip) {
        infoProvider = ip;
    }
     
    public void addCellEditorListener(CellEditorListener listener) {
        listeners.add(CellEditorListener.class, listener); 
    }
    
    public void removeCellEditorListener(CellEditorListener listener) {
        listeners.remove(CellEditorListener.class, listener);
    }
    
    protected void fireEditingStopped() {
        Object[] list = listeners.getListenerList();
        // The listener list holds pairs of class and listener, so a match at i means the listener
        // is at i + 1.
        for (int i = 0; i < list.length; ++i) {
            if (list[i] == CellEditorListener.class) {
                ((CellEditorListener)list[i+1]).editingStopped(changeEvent);
            }
        }
    }
    
    protected void fireEditingCanceled() {
        Object[] list = listeners.getListenerList();
        for (int i = 0; i < list.length; ++i) {
            if (list[i] == CellEditorListener.class) {
                ((CellEditorListener)list[i+1]).editingCanceled(changeEvent);
            }
        }
    }
    
    public void cancelCellEditing() {
        fireEditingCanceled();
    }
    
    public boolean stopCellEditing() {
        // Relies on getTableCellEditorComponent having run first, since that is where the starting
        // text is set.
        if (!text.equals(getText())) {
            storage.setFixed(row);
        }
        fireEditingStopped();
        return true;
    }
    
    public boolean isCellEditable(EventObject anEvent) {
        if (anEvent instanceof MouseEvent) {
            // Only a double or longer click starts editing; keys and other events never do.
            return ((MouseEvent) anEvent).getClickCount() >= 2;
        }
        return false;
    }

    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    public Object getCellEditorValue() {
        return getText();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, 
					boolean isSelected, int row, int column) {
        String str = value != null ? value.toString() : "";
        if (infoProvider != null) {
            // The view column is turned into a model index before the editable check, so moved
            // columns are judged correctly.
            int col = table.getColumnModel().getColumn( 
						column).getModelIndex();
            setEditable(infoProvider.isFieldEditableIn(row, col));
        }
        // A new scroll pane around this text area is made for each edit.
        JScrollPane sp = new JScrollPane(this);
        setText(str);
        text = str;
        this.row = row;
        return sp;
    }
    
    public static interface InfoProvider {
        public boolean isFieldEditableIn(int row, int col);
    }
}
