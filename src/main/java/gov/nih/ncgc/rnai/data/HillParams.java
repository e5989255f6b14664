/*
 * Stores the four Hill curve parameters and evaluates the curve at a point; the copy constructor
 * duplicates another instance's values.
 */
package gov.nih.ncgc.rnai.data;

/**
 * Hill equation parameters
 *
 */
public class HillParams {


    double hill; // slope
    double zero;
    double inf;
    double ac50;

    public HillParams (HillParams params) {
        this(params.hill,params.zero,params.inf,params.ac50);
    }

    public HillParams (double hill, double zero, double inf, double ac50) {
        this.hill = hill;
        this.zero = zero;
        this.inf = inf;
        this.ac50 = ac50;
    }


    public double getHill () {
        return hill;
    }


    public double getZero () {
        return zero;
    }

    public double getInf () {
        return inf;
    }

    public double getAc50 () {
        return ac50;
    }

    
    public double getY (double x) {

        // At x = ac50 the log term is 0, so y sits midway between zero and inf.
        return zero + (inf-zero)/(1.+Math.exp(hill*Math.log(x/ac50)));

    }

}
