/*
 * Holds an nrow-by-ncol grid of control markers, filled either from a comma-separated file or from
 * a supplied array; file cells must be lowercase x, n or p. readFromFile writes rows into the grid
 * in file order, starting at row 0.
 */
package gov.nih.ncgc.rnai.data;

import gov.nih.ncgc.rnai.RnaiException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Object to hold information about control plate data (usually a grid of X, P, and N
 * characters).
 *
 */
public class PlateMap {

    private int nrow;
    private int ncol;

    private String [][] map;
    List<String> validMapChars = new ArrayList<String>();

    public PlateMap (int nrow, int ncol) {

        this.nrow = nrow;
        this.ncol = ncol;

        map = new String[nrow][ncol];
        validMapChars.add("x");
        validMapChars.add("n");
        validMapChars.add("p");

    }

    public void readFromFile (String filename) throws IOException, RnaiException{

        BufferedReader reader = new BufferedReader(new FileReader(filename));
        String line;

        int rowc = 0;
        try {
            while ((line = reader.readLine()) != null) {

                String [] toks = line.split(",");

                // Each line must split into exactly ncol tokens. Because split drops trailing
                // empty strings, "x,n," on a 3-column plate gives 2 tokens and is rejected.
                if (toks.length != ncol)
                    throw new RnaiException("Invalid number of columns in plate map specification");

                for (int i = 0 ; i < toks.length; i++) {
                    if (!validMapChars.contains(toks[i]))
                        throw new RnaiException("Invalid plate map character specified");

                    map[rowc][i] = toks[i];
                }


                // Rows are counted but not checked against nrow: more lines than nrow throw
                // ArrayIndexOutOfBoundsException, and fewer leave the remaining rows null.
                rowc++;

            }
        }
        finally {
            reader.close();
        }
        
    }


    public String[][] getMap() {
        return map;
    }

    public void setMap(String[][] map) throws RnaiException{

        if (map.length != nrow || map[0].length != ncol)
            throw new RnaiException("Supplied map data does not match specification");

        this.map = new String[nrow][ncol];

        for (int i = 0; i < nrow; i++) {
            System.arraycopy(map[i],0,this.map[i],0,ncol);
        }
    }

}
