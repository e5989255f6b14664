// Stand-in for ChemAxon's chemaxon.formats.MolImporter: reads SMILES files (SMILES, then the name,
// one per line), molfiles and SD files, the format told from the content.
package chemaxon.formats;

import chemaxon.struc.CdkBridge;
import chemaxon.struc.Molecule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MolImporter {
    private final InputStream in;
    private final List<String> records = new ArrayList<>();
    private int next;

    public MolImporter(String filename) throws IOException {
        this(new FileInputStream(filename));
    }

    /** Reads the whole stream and splits it into records: SD records, or non-blank lines. */
    public MolImporter(InputStream in) throws IOException {
        this.in = in;
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
        String sep = text.contains("M  END") ? "(?m)^\\$\\$\\$\\$.*\\n?" : "\n";
        for (String r : text.split(sep)) {
            if (!r.isBlank()) {
                records.add(r);
            }
        }
    }

    /** Parses a SMILES, molfile or SD record. */
    public static Molecule importMol(String text) throws IOException {
        return CdkBridge.read(text);
    }

    /** The next molecule, null at the end. */
    public Molecule read() throws IOException {
        return next < records.size() ? importMol(records.get(next++)) : null;
    }

    /** Reads the next molecule into m; false at the end. */
    public boolean read(Molecule m) throws IOException {
        Molecule r = read();
        if (r == null) {
            return false;
        }
        r.clonecopy(m);
        return true;
    }

    /** The number of records in the input (it is read whole, so the count is exact). */
    public int estimateNumRecords() {
        return records.size();
    }

    public void close() throws IOException {
        in.close();
    }
}
