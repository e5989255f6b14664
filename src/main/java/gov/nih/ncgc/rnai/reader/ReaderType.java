/*
 * Names four plate reader kinds; constants only, with no behavior.
 */
package gov.nih.ncgc.rnai.reader;

public enum ReaderType {
    ENVISION, ACUMEN, INCELL, IX
}
