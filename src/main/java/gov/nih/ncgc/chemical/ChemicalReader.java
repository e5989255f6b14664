package gov.nih.ncgc.chemical;

import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the chemicals of a file or stream one by one, and makes the objects of its
 * implementation.
 */
public abstract class ChemicalReader
    implements ChemicalFactory, Iterator<Chemical>, Iterable<Chemical> {

    public abstract void load(String filename) throws Exception;

    public abstract void load(InputStream st) throws Exception;

    /**
     * The number of records in the input, as far as it can be told before reading them.
     */
    public abstract int estimateNumber();

    public Chemical createChemical(String data, int format) throws Exception {
        Chemical c = createChemical();
        c.load(data, format);
        return c;
    }
}
