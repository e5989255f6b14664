/*
 * Parses Envision plate-reader CSV exports into EnvisionPlateData, one data layer per result
 * block. The file-name entry point makes two passes: getInfo first scans for the row count, column
 * count and nickname, then the stream reader walks the file again as a line-driven state machine
 * that tracks the current plate header, collects background values and layers, and copies header
 * metadata onto the result. The other entry point skips the first pass by taking the dimensions
 * from the caller. Both can replace the plate ID with the file's base name and record the source
 * file name.
 */
package gov.nih.ncgc.rnai.reader;

import gov.nih.ncgc.rnai.data.EnvisionPlateData;
import gov.nih.ncgc.rnai.data.PlateId;
import gov.nih.ncgc.util.GuhaMisc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.regex.Pattern;

public class EnvisionReader implements PlateReader {
    private double[][] data;

    /**
     * Scans the whole stream and returns {nickname, rows, columns}; any entry is null if its line
     * is missing, and a later matching line overwrites an earlier one. Only IOException turns into
     * a null result; a non-numeric count throws NumberFormatException.
     */
    protected Object[] getInfo( InputStream inputStream ) {
        BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
        String line;
        Integer nrow = null;
        Integer ncol = null;
        String name = null;
        try {
            while ( (line = reader.readLine()) != null ) {
                if ( line.startsWith( "Number of rows" ) ) {
                    String[] toks = line.trim().split( "," );
                    // The value is the last comma-separated token, so "Number of rows,16" gives
                    // 16.
                    nrow = Integer.parseInt( toks[toks.length - 1] );
                } else if ( line.startsWith( "Number of columns" ) ) {
                    String[] toks = line.trim().split( "," );
                    ncol = Integer.parseInt( toks[toks.length - 1] );
                } else if ( line.startsWith( "Nickname" ) ) {
                    String[] toks = line.trim().split( "," );
                    name = toks[toks.length - 1];
                }
            }
            reader.close();
        } catch ( IOException e ) {
            return null;
        }
        return new Object[]{name, nrow, ncol};
    }


    /**
     * The caller must supply plate dimensions that match the file. Every layer reads exactly nrow
     * lines, and the result holds the layers in file order.
     */
    protected EnvisionPlateData read( InputStream inputStream, int nrow, int ncol ) throws IOException {
        BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
        String line = null;
        boolean inPlate = false;
        boolean isLayerCopy = false;
        // Starts empty, so a data block seen before any "Plate information" line fails when its
        // header fields are read; a plate header must come first.
        String[] headerData = new String[0];
        Date measureDate = null;
        EnvisionPlateData plateData = new EnvisionPlateData( nrow, ncol );

        // nbackground counts background values read and nlayer counts layers kept; the two are
        // compared after the loop.
        int nbackground = 0;
        int nlayer = 0;
        String previousLine = null;

        while ( true ) {
            // Tracks only lines read at the top of this loop; lines consumed inside a branch never
            // become previousLine.
            previousLine = line;
            if ( (line = reader.readLine()) == null ) {
                break;
            }
            if ( line.trim().startsWith( "Plate information" ) ) {
                reader.readLine(); // line of labels
                headerData = reader.readLine().split( "," );
                // Fields 3 to 8 all "N/A" marks a plate with no layer; skipping one line, nrow
                // rows and a blank line keeps the reader aligned with the next block.
                if ( headerData[3].equals( "N/A" )
                        && headerData[4].equals( "N/A" )
                        && headerData[5].equals( "N/A" )
                        && headerData[6].equals( "N/A" )
                        && headerData[7].equals( "N/A" )
                        && headerData[8].equals( "N/A" ) ) {
                    // no layer data for this plate, skip its block
                    reader.readLine();
                    for ( int i = 0; i < nrow; i++ ) {
                        reader.readLine();
                    }
                    reader.readLine(); // blank line
                    continue;
                }
                // The measurement date comes from the last header field and is kept until the next
                // plate header.
                measureDate = GuhaMisc.processEnvisionDate( headerData[headerData.length - 1] );
            } else if ( line.trim().startsWith( "Background information" ) && nbackground == 0 ) {
                // only the first background block is read
                reader.readLine(); // labels for info
                String bgLine;
                while ( true ) {
                    bgLine = reader.readLine();
                    // The block ends at a blank line or one holding only commas; such a line must
                    // appear before the end of the file.
                    if ( bgLine.trim().length() == 0 || bgLine.replace( ",", "" ).trim().length() == 0 ) {
                        break;
                    }
                    String[] toks = bgLine.split( "," );
                    // Each background value comes from the fourth column, one per line.
                    plateData.addBackground( Double.parseDouble( toks[3] ) );
                    nbackground++;
                }
            } else if ( line.trim().startsWith( "Results for" ) ) {
                reader.readLine(); // line of column labels
                double[][] data = new double[nrow][ncol];
                String currentLine = null;
                for ( int i = 0; i < nrow; i++ ) {
                    currentLine = reader.readLine();
                    currentLine = currentLine.trim();
                    String[] toks = currentLine.split( "," );
                    // String.split drops trailing empty tokens, so a short row is padded. With
                    // ncol 24 and the row "A,1,,2", the tokens become "A","1","0","2" followed by
                    // 21 "0"s, 25 in all.
                    if ( toks.length != ncol + 1 ) {
                        System.out.println( "WARN: Row did not have " + ncol + " explicit elements. Filling with zeros" );
                        String[] ntoks = new String[ncol + 1];
                        for ( int j = 0; j < ntoks.length; j++ ) {
                            ntoks[j] = "0";
                        }
                        for ( int j = 0; j < toks.length; j++ ) {
                            if ( toks[j].equals( "" ) ) {
                                ntoks[j] = "0";
                            } else {
                                ntoks[j] = toks[j];
                            }
                        }
                        toks = ntoks;
                    }

                    for ( int j = 0; j < ncol; j++ ) {
                        // Index j + 1 skips the row label in the first column.
                        data[i][j] = Double.parseDouble( toks[j + 1] );
                    }
                }
                plateData.addData( data );
                nlayer++;
                // These plate-level values are overwritten by each layer, so the result carries
                // the header of the last layer read.
                plateData.setPlateNumber( Integer.parseInt( headerData[0] ) );
                plateData.setPlateRepeat( Integer.parseInt( headerData[1] ) );
                plateData.setMeasureDate( measureDate );
                plateData.setChamberTempStart( Double.parseDouble( headerData[4] ) );
                plateData.setChamberTempEnd( Double.parseDouble( headerData[5] ) );
                plateData.setHumidityStart( Double.parseDouble( headerData[6] ) );
                plateData.setHumidityEnd( Double.parseDouble( headerData[7] ) );
                plateData.setAmbientStart( Double.parseDouble( headerData[8] ) );
                plateData.setAmbientEnd( Double.parseDouble( headerData[9] ) );
                if ( headerData[2].equals( "" ) ) {
                    plateData.setPlateId( null );
                } else {
                    plateData.setPlateId( new PlateId( headerData[2], null ) );
                }
            } else if ( line.trim().length() == 0 ) {
                continue;
            } else if ( !line.trim().startsWith( ",,,,,,,,,,,,,,,,,,,,,,,," ) ) {
                continue;
            } else {
                // a comma-padded line introduces a data layer that's not labeled as 'results'
                if ( previousLine != null && previousLine.trim().equals( line.trim() ) ) {
                    continue;
                }
                // Rows in these blocks have no label column, so each must have exactly ncol
                // tokens.
                boolean strange = false;
                double[][] data = new double[nrow][ncol];
                for ( int i = 0; i < nrow; i++ ) {
                    String[] toks = reader.readLine().trim().split( "," );
                    if ( toks.length != ncol ) {
                        strange = true;
                        // Breaking leaves the rest of the block unread; the outer loop then
                        // ignores those lines unless they start with the comma run.
                        break;
                    }
                    for ( int j = 0; j < ncol; j++ ) {
                        data[i][j] = Double.parseDouble( toks[j] );
                    }
                }
                if ( !strange && !isLayerCopy ) {
                    plateData.addData( data );
                    nlayer++;
                    plateData.setPlateNumber( Integer.parseInt( headerData[0] ) );
                    plateData.setPlateRepeat( Integer.parseInt( headerData[1] ) );
                    plateData.setMeasureDate( measureDate );
                    plateData.setChamberTempStart( Double.parseDouble( headerData[4] ) );
                    plateData.setChamberTempEnd( Double.parseDouble( headerData[5] ) );
                    plateData.setHumidityStart( Double.parseDouble( headerData[6] ) );
                    plateData.setHumidityEnd( Double.parseDouble( headerData[7] ) );
                    plateData.setAmbientStart( Double.parseDouble( headerData[8] ) );
                    plateData.setAmbientEnd( Double.parseDouble( headerData[9] ) );
                    if ( headerData[2].equals( "" ) ) {
                        plateData.setPlateId( null );
                    } else {
                        plateData.setPlateId( new PlateId( headerData[2], null ) );
                    }
                }
            }
        }
        // The check runs only if backgrounds were read; for example, 2 background values with 3
        // layers throws, while 0 background values never does.
        if ( nbackground != 0 && nbackground != nlayer ) {
            throw new IOException( "Mismatch between number of background signals and layer data" );
        }
        return plateData;
    }

    /**
     * Opens the file twice, first for dimensions and nickname and then for data; both streams are
     * closed even on failure.
     */
    public EnvisionPlateData read( String filename, boolean useFileInfoForID ) throws IOException {
        InputStream is = new FileInputStream( filename );
        Object[] basicInfo;
        try {
            basicInfo = getInfo( is );
        } finally {
            is.close();
        }
        if ( basicInfo == null ) {
            throw new IOException( "Problem getting basic info for plate file " + filename );
        }
        // All three basic values must be found, even though the nickname isn't used below.
        if ( basicInfo[0] == null || basicInfo[1] == null || basicInfo[2] == null ) {
            throw new IOException( "One or more basic info elements were null" );
        }
        is = new FileInputStream( filename );
        EnvisionPlateData plateData;
        try {
            plateData = read( is, (Integer) basicInfo[1], (Integer) basicInfo[2] );
        } finally {
            is.close();
        }
        if ( useFileInfoForID ) {
            // The separator is quoted because on Windows "\" would be a regex escape. For
            // "runs/vo/KIN3000001.csv" the last token is "KIN3000001.csv".
            String[] toks = filename.split( Pattern.quote( System.getProperty( "file.separator" ) ) );
            String basename = toks[toks.length - 1];
            // Keeps the text before the first dot, so "a.b.csv" becomes "a"; this replaces any ID
            // taken from a plate header.
            basename = basename.split( "\\." )[0];
            plateData.setPlateId( new PlateId( basename, null ) );
        }
        plateData.setSourceFileName( filename );
        return plateData;
    }

    /**
     * Same as the file-name overload above, but uses the caller's dimensions and doesn't scan for
     * the nickname.
     */
    public EnvisionPlateData read( String filename, int nrow, int ncol, boolean useFileInfoForID ) throws IOException {
        InputStream is = new FileInputStream( filename );
        EnvisionPlateData plateData;
        try {
            plateData = read( is, nrow, ncol );
        } finally {
            is.close();
        }
        if ( useFileInfoForID ) {
            String[] toks = filename.split( Pattern.quote( System.getProperty( "file.separator" ) ) );
            String basename = toks[toks.length - 1];
            basename = basename.split( "\\." )[0];
            plateData.setPlateId( new PlateId( basename, null ) );
        }
        plateData.setSourceFileName( filename );
        return plateData;
    }


    public String getReaderName() {
        return "Envision";
    }


    /**
     * Reads one file and prints its first layer as a 16 by 24 grid, so it only works for plates at
     * least that large.
     */
    public static void main( String args[] ) throws IOException {
        EnvisionReader reader = new EnvisionReader();
        EnvisionPlateData data = reader.read( "/Users/labuser/work/rna/runs/kinome-cpt-090722/vo/KIN3000001.csv", true );
        Double[][] d = data.getData( 0 );
        System.out.println( "ID = " + data.getPlateId() );
        for ( int i = 0; i < 16; i++ ) {
            for ( int j = 0; j < 24; j++ ) {
                System.out.print( d[i][j] + " " );
            }
            System.out.println( "" );
        }
    }
}
