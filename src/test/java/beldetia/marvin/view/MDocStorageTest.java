/*
 * Checks how MDocStorage estimates its record count while it reads a file whose records shrink
 * from first to last, so the estimate would fall. Once the end is reached the count is exact, and
 * asking for a record beyond it fails without changing that count.
 */
package beldetia.marvin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.SpreadsheetCellFiller;
import beldetia.marvin.view.swing.modules.Swing;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MDocStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Monitor stub: it keeps the maximum passed to initProgressMonitor, accepts every progress
     * value and never reports a cancel, so getMainDoc always reads through to the asked record.
     */
    private MProgressMonitor monitor = new MProgressMonitor() {
        private int max;

        public void initProgressMonitor(String message, int min, int max) {
            this.max = max;
        }

        public boolean setProgressValue(int value) {
            return true;
        }

        public int getMaximum() {
            return max;
        }

        public boolean isCanceled() {
            return false;
        }
    };

    @Test
    public void theSizeIsNeverBelowTheRecordsFoundPlusOneUntilTheEnd() throws Exception {
        // The records from the longest to the shortest, so that the mean falls as they are read.
        File file = Swing.sdf(tmp.getRoot(), 6);
        // The lookbehind split leaves each "$$$$\n" terminator on its own record, so writing the
        // reversed list back gives a file of the same bytes with the longest record (six atoms)
        // first.
        List<String> records = Arrays.asList(new String(Files.readAllBytes(file.toPath()), "UTF-8")
                                             .split("(?<=\\$\\$\\$\\$\n)"));
        Collections.reverse(records);
        // The same file is overwritten, so its total size stays 1686 bytes while the order
        // changes.
        FileOutputStream out = new FileOutputStream(file);
        for (String record : records) {
            out.write(record.getBytes("UTF-8"));
        }
        out.close();

        MDocStorage storage = new MDocStorage(file, new SpreadsheetCellFiller(new ViewPanel()), 10);
        // 1686 bytes: after the first (413 bytes) 1686 / 413 = 4 records; after five (1537
        // bytes) 1686 * 5 / 1537 = 5, but the file goes on.
        assertEquals(4, storage.getSize());
        storage.getMainDoc(4, monitor);
        // Reading index 4 means five records are found; the estimate of 5 is below found plus one,
        // so the size is held at 6.
        assertEquals(6, storage.getSize());
        storage.getMainDoc(5, monitor);
        assertEquals(6, storage.getSize());
        try {
            // Indices 0 to 5 exist, so index 6 runs into the end of the file; the exception is
            // expected, and the size then stays at the true count 6.
            storage.getMainDoc(6, monitor);
            fail();
        } catch (MDocStorage.RecordUnavailableException e) {
        }
        assertEquals(6, storage.getSize());
    }
}
