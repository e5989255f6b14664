package gov.nih.ncgc.rnai.statistics;

/**
 * Holds the center value and a scaling factor.  As such, it can be used to center and scale data points.
 * A common technique for transforming data points is to set the center point as the mean and the scale factor
 * as the standard deviation for the empirical data.  However, any desired center and scaling factor can be used.
 */
public class ScaleInfo {

    /**
     * Defaults of 0 and 1 leave a point unchanged when centered and scaled, e.g. (7 - 0) / 1 = 7.
     */
    double centerValue = 0;
    double scaleFactor = 1;

    public ScaleInfo(){}
    
    /**
     * Alternative constructor that allows centerValue and scaleFactor to be set to any value.
     */
    public ScaleInfo(double center, double scale){
        // Any values are stored as given; nothing here checks them.
        this.centerValue = center;
        this.scaleFactor  = scale;
    }

    public double getCenterValue() {
        return centerValue;
    }

    public double getScaleFactor() {
        return scaleFactor;
    }

    public void setCenterValue(double centerValue) {
        this.centerValue = centerValue;
    }

    public void setScaleFactor(double scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

}
