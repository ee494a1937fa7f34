package beldetia.marvin.view;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The records of one structure-data (SD) file, read on demand. Each record read is handed to the
 * cell filler. A number of documents read are kept, and the one read longest ago is dropped
 * first, but never one marked fixed; a dropped one is read again from the file when asked for.
 */
public class MDocStorage {
    private File file;
    private CellFiller cellFiller;
    private int capacity;
    private long fileLength;
    // The start of each record found, and the end of the last one.
    private List<Long> offsets = new ArrayList<Long>();
    private long endOffset = 0;
    private long readEnd;
    private boolean ended = false;
    private volatile int size = 0;
    // Guarded by itself; in the order they were read.
    private Map<Integer, MDocument> docs = new LinkedHashMap<Integer, MDocument>();
    private Set<Integer> fixed = new HashSet<Integer>();

    /**
     * Opens the file and reads its first record.
     * @param capacity how many documents are kept, besides the fixed ones
     */
    public MDocStorage(File file, CellFiller cellFiller, int capacity) throws IOException {
        this.file = file;
        this.cellFiller = cellFiller;
        this.capacity = capacity;
        fileLength = file.length();
        readNext();
    }

    /**
     * The record count: an estimate from the mean length of the records read so far, never
     * below the records found plus one while the file goes on, and the real count once the end
     * of the file has been read.
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns record index. A record not found yet is reached by reading forward, with the
     * records read reported to the monitor.
     * @throws CancellationException when the monitor says stop
     * @throws RecordUnavailableException when the file ends before that record
     * @throws IOException when the file can't be read
     */
    public synchronized MDocument getMainDoc(int index, MProgressMonitor monitor)
        throws IOException
    {
        synchronized (docs) {
            MDocument doc = docs.get(index);
            if (doc != null) {
                return doc;
            }
        }
        if (index < offsets.size()) {
            return keep(index, read(offsets.get(index), index));
        }
        monitor.initProgressMonitor("Reading records", offsets.size(), index + 1);
        MDocument doc = null;
        while (offsets.size() <= index) {
            if (monitor.isCanceled()) {
                throw new CancellationException();
            }
            doc = readNext();
            if (doc == null) {
                throw new RecordUnavailableException(
                    "Record " + (index + 1) + " is past the end of " + file);
            }
            if (!monitor.setProgressValue(offsets.size())) {
                throw new CancellationException();
            }
        }
        return doc;
    }

    /**
     * Marks a record the user changed, so that its document is never dropped.
     */
    public void setFixed(int index) {
        synchronized (docs) {
            fixed.add(index);
        }
    }

    /**
     * Reads the record after the last one found, or returns null at the end of the file.
     */
    private MDocument readNext() throws IOException {
        MDocument doc = ended ? null : read(endOffset, offsets.size());
        if (doc == null) {
            ended = true;
        } else {
            offsets.add(endOffset);
            endOffset = readEnd;
            ended = (endOffset >= fileLength);
        }
        int found = offsets.size();
        size = ended ? found : (int) Math.max(found + 1, fileLength * found / endOffset);
        return (doc == null) ? null : keep(found - 1, doc);
    }

    private MDocument keep(int index, MDocument doc) {
        synchronized (docs) {
            docs.put(index, doc);
            int loose = 0;
            for (Integer i : docs.keySet()) {
                if (!fixed.contains(i)) {
                    ++loose;
                }
            }
            for (Iterator<Integer> it = docs.keySet().iterator(); loose > capacity; ) {
                if (!fixed.contains(it.next())) {
                    it.remove();
                    --loose;
                }
            }
        }
        cellFiller.fillCellInViewApp(index, doc, null, 0);
        return doc;
    }

    /**
     * Reads the record that starts at offset, leaving its end in readEnd. Returns null when
     * nothing but blank lines is left.
     */
    private MDocument read(long offset, int index) throws IOException {
        FileInputStream fin = new FileInputStream(file);
        try {
            fin.getChannel().position(offset);
            InputStream in = new BufferedInputStream(fin);
            readEnd = offset;
            List<String> lines = new ArrayList<String>();
            boolean blank = true;
            String line;
            while ((line = readLine(in)) != null && !line.equals("$$$$")) {
                lines.add(line);
                blank &= line.trim().isEmpty();
            }
            if (line == null && blank) {
                return null;
            }
            try {
                return new MDocument(parse(lines));
            } catch (RuntimeException e) {
                throw new IOException(
                    "Record " + (index + 1) + " of " + file + " is malformed", e);
            }
        } finally {
            fin.close();
        }
    }

    private String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            ++readEnd;
            if (c == '\n') {
                break;
            }
            bytes.write(c);
        }
        if (c == -1 && bytes.size() == 0) {
            return null;
        }
        String s = new String(bytes.toByteArray(), "UTF-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Parses a molfile (name, two more lines, the counts line, atom and bond lines, M  END)
     * followed by data items, each a "> <NAME>" line and value lines up to a blank line.
     */
    private static Molecule parse(List<String> lines) {
        Molecule mol = new Molecule();
        mol.setName(lines.get(0));
        String counts = lines.get(3);
        int atoms = Integer.parseInt(field(counts, 0, 3));
        int bonds = Integer.parseInt(field(counts, 3, 6));
        for (int i = 0; i < atoms; ++i) {
            String s = lines.get(4 + i);
            mol.addAtom(field(s, 31, 34), Double.parseDouble(field(s, 0, 10)),
                        Double.parseDouble(field(s, 10, 20)));
        }
        for (int i = 0; i < bonds; ++i) {
            String s = lines.get(4 + atoms + i);
            mol.addBond(Integer.parseInt(field(s, 0, 3)) - 1,
                        Integer.parseInt(field(s, 3, 6)) - 1);
        }
        int i = 4 + atoms + bonds;
        while (!lines.get(i).startsWith("M  END")) {
            ++i;
        }
        String name = null;
        String value = null;
        for (++i; i < lines.size(); ++i) {
            String s = lines.get(i);
            if (name == null) {
                if (s.startsWith(">")) {
                    name = s.substring(s.indexOf('<') + 1, s.lastIndexOf('>'));
                }
            } else if (s.trim().isEmpty()) {
                mol.getProperties().put(name, (value != null) ? value : "");
                name = null;
                value = null;
            } else {
                value = (value == null) ? s : value + "\n" + s;
            }
        }
        if (name != null) {
            mol.getProperties().put(name, (value != null) ? value : "");
        }
        return mol;
    }

    private static String field(String s, int from, int to) {
        return s.substring(from, Math.min(to, s.length())).trim();
    }

    public static class CancellationException extends IOException {
        public CancellationException() {
            super("Reading was cancelled");
        }
    }

    public static class RecordUnavailableException extends IOException {
        public RecordUnavailableException(String message) {
            super(message);
        }
    }
}
