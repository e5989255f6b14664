package gov.nih.ncgc.chemical;

/**
 * Makes the objects of one implementation of the chemical API.
 */
public interface ChemicalFactory {

    Chemical createChemical();

    ChemicalReader createChemicalReader();

    ChemicalMatcher createChemicalMatcher();

    ChemicalRenderer createChemicalRenderer();
}
