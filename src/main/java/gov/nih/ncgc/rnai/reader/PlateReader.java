/*
 * Common contract for plate-file readers: read into PlateData, with or without caller-given
 * dimensions, and report the reader's name.
 */
package gov.nih.ncgc.rnai.reader;

import gov.nih.ncgc.rnai.data.PlateData;

import java.io.IOException;

public interface PlateReader {
    public PlateData read( String filename, boolean useFilenameForID ) throws IOException;

    public PlateData read( String filename, int nrow, int ncol, boolean useFilenameForID ) throws IOException;

    public String getReaderName();
}
