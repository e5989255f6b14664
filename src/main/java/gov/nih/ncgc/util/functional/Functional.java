package gov.nih.ncgc.util.functional;

import java.util.ArrayList;
import java.util.List;

/**
 * This implements the Functional library
 */
public class Functional {

    // filters a list with the given eval closure
    public static <T> List<T> Filter(List<T> list, IFilterFunction<T> function) {
        // Always builds a new list that keeps the input order. A null list throws
        // NullPointerException.
        List<T> ret = new ArrayList<T>();
        for(T o : list ) {
            if(function.eval(o))
                ret.add(o);
        }
        return ret;
    }

    /**
     * Same as the list overload, but for an array.
     */
    public static <T> List<T> Filter(T[] list, IFilterFunction<T> function) {
        List<T> ret = new ArrayList<T>();
        for(T o : list ) {
            if(function.eval(o))
                ret.add(o);
        }
        return ret;
    }

    // applies the given function across the list
    public static <T, R> List<R> Apply(List<T> list, IApplyFunction<T, R> function) {
        List<R> ret = new ArrayList<R>();
        for(T o : list ) {            
            // One result per input element, in order, including any null the function returns.
            ret.add(function.eval(o));
        }
        return ret;
    }
}
