package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.ThreadSerializer;
import beldetia.marvin.view.MDocStorage;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JProgressBar;
import javax.swing.table.AbstractTableModel;

public class RecordFetcher {
	private MDocStorage storage;

	private JProgressBar progressBar = null;
	private ErrorDisplay errorDisplay = null;
	private ThreadSerializer threadSerializer;
	private int topRow;
	private int bottomRow;
	
	/**
	 * Creates a <code>RecordFetcher</code> that is associated to the given 
	 * <code>storage</code> object.
	 * @param storage The <code>MDocStorage</code> object that is used to fetch
	 * records.
	 */
	public RecordFetcher(MDocStorage storage) {
		this.storage = storage;
		threadSerializer = new ThreadSerializer();
	}
	
	/**
	 * Sets the specified <code>JProgressBar</code> for tracking progress of 
	 * records fetching.
	 * @param progressBar The <code>JProgressBar</code> used to track record 
	 * fetching.
	 */
	public void setProgressBar(JProgressBar progressBar)
	{
		this.progressBar = progressBar;
	}
	
	/**
	 * Sets a given <code>ErrorDisplay</code> to display possible errors.
	 * @param errorDisplay The preliminarily set <code>ErrorDisplay</code>.
	 */
	public void setErrorDisplay(ErrorDisplay errorDisplay) 
	{
		this.errorDisplay = errorDisplay;
	}
	
	/**
	 * Returns the <code>ThreadSerializer</code> used to serialize multiple 
	 * threads that run processes which display progress in the same progress 
	 * bar.
	 * @return The <code>ThreadSerializer</code> used during record fetching.
	 */
	public ThreadSerializer getThreadSerializer() 
	{
		return threadSerializer;
	}
	
	/**
	 * Enqueues a fetch job of data from the given <code>index</code> with the 
	 * given dimensions.
	 * @param table The <code>ResizableTable</code> of the spreadsheet module
	 * being shown.
	 * @param model The table model associated with <code>table</code>.
	 * @param index The index of the row to be fetched.
	 */
	public void enqueueFetching(final ResizableTable table, 
			             final AbstractTableModel model,
			             final int index) {
		// The visible range is kept in fields rather than captured per job. Every monitor reads
		// these fields, so each new call also moves the range seen by jobs already queued or
		// running.
		topRow = table.getTopRow();
		bottomRow = table.getBottomRow();
		final MProgressMonitor monitor = 
			new SpreadsheetProgressMonitor(progressBar, index) {
				public int getTopRow() 
				{
					return topRow;
				}
			  
				public int getBottomRow() 
				{
					return bottomRow;
				}
		};
		
		threadSerializer.enqueue(new Runnable() {
			public void run() {
				// The storage may hold fewer records than the requested row, so such rows are
				// skipped without fetching.
				if (index >= storage.getSize()) {
					return;
				}
				try {
					storage.getMainDoc(index, monitor);
				} catch (MDocStorage.CancellationException e) {
				} catch (MDocStorage.RecordUnavailableException e) {
					try {
						// Swing components are touched only on the event dispatch thread, and this
						// call waits until that update has run. Setting the monitor to its maximum
						// clears the bar.
						EventQueue.invokeAndWait(new Runnable() {
							public void run() {
								monitor.setProgressValue(
									monitor.getMaximum());
								table.scrollToRowEnd(model.getRowCount() - 1);
							}
						});
					} catch (InterruptedException e1) {
					} catch (InvocationTargetException e1) {
					}
				} catch (IOException e) {
					// Only the innermost cause is reported, since the IOException may wrap the
					// actual failure.
					Throwable cause = rootCause(e);
					if (errorDisplay == null) {
						cause.printStackTrace();
					} else {
						errorDisplay.error(cause.getMessage(), cause);
					}
				}
			}
		}, index, null);
	}

	/**
	 * Follows getCause to the end of the chain and returns e itself when it has no cause.
	 */
	private static Throwable rootCause(Throwable e) {
		Throwable ret = e;
		Throwable cause;
		
		for (cause = e; cause != null; cause = cause.getCause()) 
		{
			ret = cause;
		}
		return ret;
	}
}
