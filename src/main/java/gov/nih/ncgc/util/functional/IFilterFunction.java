package gov.nih.ncgc.util.functional;

/**
 * Mimics the functionality of a Groovy closure
 */
public interface IFilterFunction<T> {
    /**
     * Return true to keep the element in the filtered result.
     */
    public boolean eval(T o);
}
