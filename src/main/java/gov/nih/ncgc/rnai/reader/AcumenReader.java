package gov.nih.ncgc.rnai.reader;

import gov.nih.ncgc.rnai.data.AcumenPlateData;
import gov.nih.ncgc.rnai.data.PlateData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Parses an Acumen well-per-line CSV export: a header line "Well,name1,name2,..." and then one line
 * per well ("B03,12.5,0.3,..."), the well given by its row letters and 1-based column. Each column
 * after the well is one layer, named by its header; empty, "NaN" and missing wells are NaN.
 * Barcodes cannot be read from the export, so the plate id is always the file name up to its
 * first dot, and the measure date is the file's modification time.
 */
public class AcumenReader implements PlateReader {

    public PlateData read( String filename, boolean useFilenameForID ) throws IOException {
        throw new IOException( "Must specify nrow, ncol for Acumen reader" );
    }

    public PlateData read( String filename, int nrow, int ncol, boolean useFilenameForID ) throws IOException {
        File file = new File( filename );
        AcumenPlateData plateData = new AcumenPlateData( file.getName().split( "\\." )[0], nrow, ncol );
        try ( BufferedReader reader = new BufferedReader( new FileReader( file ) ) ) {
            String header = reader.readLine();
            if ( header == null ) {
                throw new IOException( "Empty Acumen file " + filename );
            }
            String[] names = header.trim().split( "," );
            Double[][][] layers = new Double[names.length - 1][nrow][ncol];
            for ( Double[][] layer : layers ) {
                for ( Double[] row : layer ) {
                    Arrays.fill( row, Double.NaN );
                }
            }
            String line;
            while ( (line = reader.readLine()) != null ) {
                if ( line.trim().length() == 0 ) continue;
                String[] toks = line.trim().split( "," );
                String well = toks[0].trim().toUpperCase();
                int split = 0;
                int row = 0;
                while ( split < well.length() && Character.isLetter( well.charAt( split ) ) ) {
                    row = row * 26 + well.charAt( split++ ) - 'A' + 1;
                }
                int col;
                try {
                    col = Integer.parseInt( well.substring( split ) );
                } catch ( NumberFormatException e ) {
                    throw new IOException( "Invalid well " + toks[0] + " in " + filename );
                }
                if ( split == 0 || row > nrow || col < 1 || col > ncol ) {
                    throw new IOException( "Well " + toks[0] + " outside a " + nrow + "x" + ncol + " plate" );
                }
                for ( int j = 1; j < toks.length && j < names.length; j++ ) {
                    String v = toks[j].trim();
                    layers[j - 1][row - 1][col - 1] = v.length() == 0 || v.equals( "NaN" ) ? Double.NaN : Double.parseDouble( v );
                }
            }
            for ( Double[][] layer : layers ) {
                plateData.addData( layer );
            }
            plateData.setLayerNames( Arrays.copyOfRange( names, 1, names.length ) );
        } catch ( NumberFormatException e ) {
            throw new IOException( "Invalid value in " + filename, e );
        }
        plateData.setMeasureDate( new Date( file.lastModified() ) );
        plateData.setSourceFileName( filename );
        return plateData;
    }

    public String getReaderName() {
        return "Acumen";
    }
}
