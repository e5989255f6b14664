package gov.nih.ncgc.rnai.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Object to encapsulate all information for a given gene
 *
 */
public class GeneData implements Comparable {


    private String gene;
    private List<SirnaData> sirna;

    /**
     * Vector of siRNAs per gene
     * @param geneName   name of the gene
     */
    public GeneData (String geneName) {
        this.gene = geneName;
        this.sirna = new ArrayList<SirnaData>();

    }


    /**
     * Remove all siRNAs for this gene (useful when refilling data after 
     * a particular normalization or data extraction step)
     */
    public void clearSirnaData () {
        sirna.clear();
    }





    /**
     * Add data for one siRNA for a gene
     * @param d         The siRNA object
     */

    public void addSirna (SirnaData d) {
        sirna.add(d);
    }

    public int getNumSi () {
        return sirna.size();
    }

    /**
     * Counts only the siRNAs whose isSelected is true.
     */
    public int getNumSiSelected () {

        int n = 0;

        for (SirnaData d: sirna) {

            if (d.isSelected())
                n++;

        }

        return n;

    }




    public String getName () {
        return this.gene;
    }





    public SirnaData getSirna (int which) {

        // sirna is assigned only in the constructor, so an index outside 0..getNumSi()-1 throws
        // IndexOutOfBoundsException rather than returning null.
        if (sirna != null)
            return sirna.get(which);

        return null;

    }




    /**
     * Orders by gene name only, in case-sensitive String order; comparing with anything but a
     * GeneData throws ClassCastException.
     */
    public int compareTo (Object o) {

        return gene.compareTo(((GeneData)o).getName());

    }
}
