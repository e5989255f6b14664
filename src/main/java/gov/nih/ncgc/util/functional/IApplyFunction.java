package gov.nih.ncgc.util.functional;

/**
 * Mimics the functionality of a Groovy closure
 */
public interface IApplyFunction<T,R> {
    /**
     * Functional.Apply calls this once per element, in list order.
     */
    public R eval(T o);
}
