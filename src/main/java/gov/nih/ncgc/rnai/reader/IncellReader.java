/*
 * Parses a CSV export made of an image-stack header and a per-well summary table into
 * IncellPlateData, with one layer for each measured parameter. The stream reader depends on fixed
 * line offsets after two marker lines. It takes the acquisition protocol, image stack path and
 * measurement date from the header, builds layer names from two label rows, then fills the layers
 * from one line per well. The file-name entry point needs the plate size from the caller and can
 * replace the plate ID with the file's base name.
 */
package gov.nih.ncgc.rnai.reader;

import gov.nih.ncgc.rnai.data.IncellPlateData;
import gov.nih.ncgc.rnai.data.PlateData;
import gov.nih.ncgc.rnai.data.PlateId;
import gov.nih.ncgc.util.GuhaMisc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class IncellReader implements PlateReader {
    private double[][] data;

    private enum FieldMethod {
        MEAN, MEDIAN
    }

    private FieldMethod fieldMethod = FieldMethod.MEAN;

    public void setFieldMethod( FieldMethod fieldMethod ) {
        this.fieldMethod = fieldMethod;
    }


    /**
     * Reads every part of the file at a fixed offset from a marker, so any added or missing header
     * line shifts all later reads. A missing marker ends in an exception.
     */
    protected IncellPlateData read( InputStream inputStream, int nrow, int ncol ) throws IOException {
        BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
        String line;
        boolean inPlate = false;
        String[] headerData = new String[0];
        Date measureDate = null;
        IncellPlateData plateData = new IncellPlateData( nrow, ncol );

        int nlayer1 = 0;
        int nlayer2 = 0;

        do {
            line = reader.readLine();
        } while ( !line.trim().equals("Image stack") );

        // The value is the second comma-separated token of the line after the marker.
        String aqproto = reader.readLine().trim().split( "," )[1];
        reader.readLine();
        String stackpath = reader.readLine().trim().split(",")[1];
        plateData.setAquisitionProtocol( aqproto );
        plateData.setImageStackPath( stackpath );
        // Seven lines are skipped to reach the date line and then the time line.
        for ( int i=0;i<7;i++ ) reader.readLine();
        String date = reader.readLine().trim().split( "," )[1];
        String time = reader.readLine().trim().split( "," )[1];
        plateData.setMeasureDate( GuhaMisc.processIncellDate( date, time ) );
        reader.readLine();
        List<String> prefixes = new ArrayList<String>();
        List<String> paramNames = new ArrayList<String>();
        String[] labels = reader.readLine().trim().split( "," );
        for ( int i=1;i<labels.length;i++ ) {
            // Spaces are removed, so the prefix "Nuclei Count" becomes "NucleiCount".
            prefixes.add(labels[i].replace(" ", "" ));
        }

        labels = reader.readLine().trim().split( "," );
        for ( int i=1;i<labels.length;i++ ) {
            // The second label row is paired by position with the prefixes, giving names such as
            // "NucleiCount.Mean"; it may not have more entries than the prefix row.
            paramNames.add( prefixes.get(i-1) + "." + labels[i] );
        }

        plateData.setLayerNames( paramNames.toArray( new String[0] ) );

        do {
            line = reader.readLine();
        } while ( line.indexOf( "Well Summary" ) == -1 );

        // Four lines separate the summary marker from the first well line.
        for ( int i=0;i<4;i++ ) reader.readLine();
        
        List<Double[][]> layers = new ArrayList<Double[][]>();
        for ( int i=0;i<paramNames.size();i++ ) {
            Double[][] d = new Double[nrow][ncol];
            layers.add( d );
        }

        // one line per well, parameter values start at the third column
        for ( int row=0;row<nrow;row++ ) {
            for ( int col=0;col<ncol;col++ ) {
                String wellLine;
                if ( (wellLine = reader.readLine() ) == null ) throw new IOException( "Fewer than " + nrow*ncol + " well lines" );
                String[] toks = wellLine.split(",");
                // Token j goes to layer j - 2, so each well line needs exactly two leading fields
                // plus one value per parameter.
                for ( int j=2;j<toks.length;j++ ) {
                    Double value;
                    if ( toks[j].trim().equals( "NaN" ) ) {
                        value = Double.NaN;
                    } else {
                        value = Double.parseDouble( toks[j] );
                    }
                    layers.get( j-2 )[row][col] = value;
                }
            }
        }

        // Copying unboxes each cell, so every well must have supplied a value for every layer.
        for ( Double[][] layer : layers ) {
            double[][] x = new double[nrow][ncol];
            for ( int i=0;i<nrow;i++ ) {
                for ( int j=0;j<ncol;j++ ) {
                    x[i][j] = layer[i][j];
                }
            }
            plateData.addData( x );
        }
        return plateData;
    }

    /**
     * Closes the stream even when parsing fails, then optionally takes the ID from the text before
     * the first dot of the file's base name.
     */
    public IncellPlateData read( String filename, int nrow, int ncol, boolean useFileInfoForID ) throws IOException {
        InputStream is = new FileInputStream( filename );
        IncellPlateData plateData;
        try {
            plateData = read( is, nrow, ncol );
        } finally {
            is.close();
        }
        if ( useFileInfoForID ) {
            String[] toks = filename.split( Pattern.quote( System.getProperty( "file.separator" ) ) );
            String basename = toks[toks.length-1];
            basename = basename.split( "\\." )[0];
            plateData.setPlateId( new PlateId( basename, null ) );
        }
        plateData.setSourceFileName( filename );
        return plateData;
    }

    public PlateData read( String filename, boolean useFilenameForID ) throws IOException {
        // Always throws, because this format gives no plate size to read.
        throw new IOException("Must specify nrow, ncol for Incell reader");
    }

    public String getReaderName() {
        return "Envision";
    }

    /**
     * Reads one file as a 16 by 24 plate and prints its first layer.
     */
    public static void main( String args[] ) throws IOException {
        IncellReader reader = new IncellReader();
        IncellPlateData data = reader.read( "/Users/labuser/work/rna/runs/kinome-cpt-090722/vo/KIN3000001.csv", 16, 24, true );
        Double[][] d = data.getData( 0 );
        System.out.println("ID = " + data.getPlateId());
        for ( int i=0;i<16;i++ ) {
            for (int j=0;j<24;j++)
                System.out.print(d[i][j] + " ");
            System.out.println("");
        }
    }
}
