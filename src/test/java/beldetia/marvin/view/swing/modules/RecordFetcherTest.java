/*
 * Tests RecordFetcher, which reads table rows' records from an MDocStorage on a serialized
 * background thread. Documents are handed to the panel and progress goes to a JProgressBar. A
 * fetch is dropped when its row has left the visible rows, and a fetch past the end shrinks the
 * table and scrolls back to the last row. Read errors go to an ErrorDisplay or are printed. The
 * helpers open a file at a fixed number of visible rows and wait for queued jobs plus the Swing
 * work they post.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecordFetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ViewPanel panel = new ViewPanel();
    private MDocStorage storage;
    private RecordFetcher fetcher;
    private JProgressBar bar = new JProgressBar();
    /**
     * The row count follows the storage's current size, so the table grows or shrinks as the
     * storage learns how many records the file holds.
     */
    private AbstractTableModel model = new AbstractTableModel() {
        public int getRowCount() {
            return storage.getSize();
        }

        public int getColumnCount() {
            return 1;
        }

        public Object getValueAt(int row, int column) {
            return null;
        }
    };
    private ResizableTable table = new ResizableTable(model);
    private JScrollPane pane = new JScrollPane(table);
    private int top;

    /**
     * Opens a file in a table showing visibleRows rows.
     */
    private void open(File file, int visibleRows) throws Exception {
        storage = new MDocStorage(file, new SpreadsheetCellFiller(panel), 100);
        fetcher = new RecordFetcher(storage);
        fetcher.setProgressBar(bar);
        table.setRowHeight(20);
        table.setJScrollPane(pane);
        pane.setSize(300, 200);
        Swing.settle(pane);
        // The first layout shows how tall the viewport is inside a 200-pixel pane; the pane is
        // then changed by the difference so the viewport is exactly 20 × visibleRows. For example,
        // a viewport of 180 and 5 rows gives a pane of 200 + 100 - 180 = 120.
        pane.setSize(300, 200 + 20 * visibleRows - pane.getViewport().getHeight());
        Swing.settle(pane);
    }

    private void scrollTo(int top) throws Exception {
        table.scrollToRow(top);
        Swing.settle(pane);
        // Confirms the scroll really took effect before the test goes on.
        assertEquals(top, table.getTopRow());
    }

    /**
     * Waits until the jobs queued so far have run.
     */
    private void await() throws Exception {
        // The latch is released by a job queued behind every earlier one, so its countdown means
        // those jobs have run; flush then runs the Swing work they posted.
        final CountDownLatch done = new CountDownLatch(1);
        fetcher.getThreadSerializer().enqueue(new Runnable() {
            public void run() {
                done.countDown();
            }
        }, -1, null);
        // The ten-second bound makes a stuck serializer fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Swing.flush();
    }

    @Test
    public void aRowsRecordIsReadInTheBackgroundWithItsProgressShown() throws Exception {
        open(Swing.sdf(tmp.getRoot(), 10), 10);
        final List<Integer> values = Collections.synchronizedList(new ArrayList<Integer>());
        bar.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                values.add(bar.getValue());
            }
        });
        // Fetching row 6 reads records 0 to 6 in order, so row 3 reaches the panel too, and the
        // bar passes through 7 on the way.
        fetcher.enqueueFetching(table, model, 6);
        await();
        assertEquals("Mol6", panel.getDocument(6).getMainMoleculeGraph().getName());
        assertNotNull(panel.getDocument(3));
        assertTrue(values.contains(7));
        // After the read the bar is back at its minimum and shows no text.
        assertEquals(bar.getMinimum(), bar.getValue());
        assertFalse(bar.isStringPainted());
    }

    @Test
    public void aFetchWhoseRowLeavesTheVisibleRowsIsCancelled() throws Exception {
        open(Swing.sdf(tmp.getRoot(), 30), 5);
        final CountDownLatch gate = new CountDownLatch(1);
        // This job blocks the serializer until the gate opens, so both fetches are still queued
        // when the view moves to rows 20 to 24. Rows 3 and 0 are then out of view, and neither
        // fetch loads anything.
        fetcher.getThreadSerializer().enqueue(new Runnable() {
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
            }
        }, -2, null);
        fetcher.enqueueFetching(table, model, 3);
        scrollTo(20);
        fetcher.enqueueFetching(table, model, 0);
        gate.countDown();
        await();
        assertNull(panel.getDocument(1));
        assertNull(panel.getDocument(3));
    }

    @Test
    public void aRecordPastTheEndClearsTheBarAndScrollsToTheLastRow() throws Exception {
        // Six records and three visible rows; the first estimate is above the true count of 6.
        open(Swing.sdf(tmp.getRoot(), 6), 3);
        assertTrue(storage.getSize() > 6);
        scrollTo(4);
        // Row 6 lies past the end, so the storage settles at 6 records and the bar is cleared.
        fetcher.enqueueFetching(table, model, 6);
        await();
        assertEquals(6, storage.getSize());
        assertEquals(bar.getMinimum(), bar.getValue());
        assertFalse(bar.isStringPainted());
        JScrollBar vertical = pane.getVerticalScrollBar();
        // Growing the bar by a pixel lets a scroll that waits for the bar's layout run. The table
        // then shows rows 3 to 5, ending at the last row.
        vertical.setSize(vertical.getWidth(), vertical.getHeight() + 1);
        Swing.flush();
        assertEquals(3, table.getTopRow());
        assertEquals(5, table.getBottomRow());
    }

    @Test
    public void anIOErrorsRootCauseGoesToTheErrorDisplayOrIsPrinted() throws Exception {
        // Five records, with record 2 given a coordinate that is not a number.
        open(Swing.sdf(tmp.getRoot(), 5, 2), 5);
        final List<Throwable> errors = new ArrayList<Throwable>();
        fetcher.setErrorDisplay(new ErrorDisplay() {
            public void error(String message, Throwable t) {
                assertEquals(t.getMessage(), message);
                errors.add(t);
            }
        });
        // Fetching row 3 loads record 1 and stops at record 2. The display gets the
        // NumberFormatException root cause once, with its own message as the text.
        fetcher.enqueueFetching(table, model, 3);
        await();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof NumberFormatException);
        assertNotNull(panel.getDocument(1));
        assertNull(panel.getDocument(2));

        // With no display the exception is printed to System.err; the stream is swapped to capture
        // it and restored in finally so later output is unaffected.
        fetcher.setErrorDisplay(null);
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            fetcher.enqueueFetching(table, model, 4);
            await();
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().startsWith("java.lang.NumberFormatException"));
    }

    @Test
    public void progressShowsPercentAndTimesAndStopsForGoodOnceTheRowIsOutOfView()
        throws Exception
    {
        // The monitor watches row 5 and sees rows top to top + 5 as visible; the field top lets
        // the test move that window.
        SpreadsheetProgressMonitor monitor = new SpreadsheetProgressMonitor(bar, 5) {
            public int getTopRow() {
                return top;
            }

            public int getBottomRow() {
                return top + 5;
            }
        };
        // 3725 s is 1 h 2 min 5 s, giving "1:02:05"; 125 s drops the hour field unless the flag
        // asks for it, giving "0:02:05".
        assertEquals("1:02:05", monitor.formatTime(3725, false));
        assertEquals("02:05", monitor.formatTime(125, false));
        assertEquals("0:02:05", monitor.formatTime(125, true));

        // From 0 to 200, the value 50 is 25 %; the 150 ms pause gives an elapsed time for the ETA
        // and total. The pattern accepts either decimal separator to allow for the locale.
        monitor.initProgressMonitor("reading", 0, 200);
        assertTrue(monitor.setProgressValue(0));
        Thread.sleep(150);
        assertTrue(monitor.setProgressValue(50));
        assertTrue(bar.getString(), bar.getString().matches(
            "25[.,]0{7}%  ETA: 00:0\\d  \\(total ~ 00:0\\d\\)"));
        // Reaching the maximum resets the bar to 0 and hides its text.
        assertTrue(monitor.setProgressValue(200));
        assertEquals(0, bar.getValue());
        assertFalse(bar.isStringPainted());

        monitor.initProgressMonitor("reading", 0, 200);
        top = 6;
        // With top 6, the visible rows 6 to 11 exclude row 5, so progress is refused. Bringing row
        // 5 back into view with top 0 does not resume the read: it stays refused and reports
        // cancelled.
        assertFalse(monitor.setProgressValue(10));
        assertFalse(bar.isStringPainted());
        top = 0;
        assertFalse(monitor.setProgressValue(20));
        assertTrue(monitor.isCanceled());
    }
}
