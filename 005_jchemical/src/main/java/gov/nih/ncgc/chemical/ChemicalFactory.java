package gov.nih.ncgc.chemical;

/**
 * Makes the objects of one implementation of the chemical API.
 */
public interface ChemicalFactory {

    Chemical createChemical();

    /**
     * A new chemical loaded from data in the given format code (see Chemical).
     */
    Chemical createChemical(String data, int format) throws Exception;

    ChemicalReader createChemicalReader();

    ChemicalMatcher createChemicalMatcher();

    ChemicalRenderer createChemicalRenderer();
}
