/*
 * Gathers shared codes and fixed values: layer positions, numeric data-type codes with their
 * display descriptions, filter kinds, service endpoints and lookup link prefixes, a header name
 * and application labels. The type codes follow the ranges in the block comment, which TypeIndex
 * uses to name a code's category.
 */
package gov.nih.ncgc.rnai.data;

import java.util.HashMap;
import java.util.Map;

public class Constants {
    public static final int LAYER_RAW = 0;
    public static final int LAYER_NORMALIZED = 1;

    /*
     DATA_TYPE_RAW 0
     DATA_TYPE_NORM 20..29
     DATA_TYPE_ADJ 30..39
     DATA_TYPE_CORR 100..200
     DATA_TYPE_BACKGROUND 12
     DATA_TYPE_AGGREGATED 50
    */
    public enum DataTypeIndex { BACKGROUND(12), BSCORE(20),
                                /**
                                 * Each code sits in its category's range. For example, the
                                 * CORRECTED_ values at 122 and 132 fall in 100..200, and the ADJ_
                                 * values fall in 30..39.
                                 */
                                MEDIAN_CONTROL(21), MEDIAN_NEGATIVE(22),
                                NORM_SCALE(23), CORRECTED_MEDIAN_NEGATIVE(122),
                                ADJ_NONE(30), ADJ_PLATE(31), ADJ_EXPERIMENT(32),
                                ADJ_BATCH(33), CORRECTED_ADJ_EXPERIMENT(132),
                                CLUSTER(40), AGGREGATE(50);

        private final int typeid;
        DataTypeIndex(int id) {
            this.typeid = id;
        }

        /**
         * Returns the numeric code, the same key used in TYPE_DESCRIPTION.
         */
        public int getValue() {
            return this.typeid;
        }
    };
    
    public static int DATA_TYPE_RAW = 0;

    /**
     * Built as an anonymous HashMap subclass with an instance initializer. It holds every
     * DataTypeIndex code plus 0 for raw data, and lookups of any other code return null.
     */
    static public Map<Integer, String> TYPE_DESCRIPTION = new HashMap<Integer, String>() { {
            put(0, "");
            put(12, "background");
            put(20, "bscore");
            put(21, "median control");
            put(22, "median negative");
            put(23, "norm scale");
            put(30, "none");
            put(31, "plate");
            put(32, "experiment");
            put(33, "batch");
            put(40, "cluster");
            put(50, "sirna median aggregated");
            put(122, "median negative");
            put(132, "adjusted experiment");
        }
    };

    public enum FilterType { EXCLUSION, INCLUSION };
    public enum FilterClass { GENE, SIRNA };

    public static final String RNAI_AUTH_HEADER = "X-rnai-authtoken";
    public static final String REST_HOST = "https://services.example:8443/servlet/htsws/rest/rnai";
    /**
     * Sits under the same base as REST_HOST.
     */
    public static final String PROTOCOL_MANIFEST_URL = "https://services.example:8443/servlet/htsws/rest/rnai/protoxml";
    public static final String HCS_SERVLET_URL = "http://imaging.example/hcs/";
    /**
     * Link prefixes; a gene symbol or search term is appended after the trailing "=".
     */
    public static final String GENECARD_SYM_URL = "http://www.genecards.org/cgi-bin/carddisp.pl?gene=";
    public static final String GENEGO_MAP_URL = "http://www.genego.com/mapsearch.php?q=";
    public static final String ENTREZ_SYM_URL = "";
    public static final double GOLDEN_RATIO = 1.618033;
    public static final String VERSION = "4.5.6";
    public static final double CUTOFF_TOXIC_SIRNA = 30.0;
    public static final String APP_TITLE = "RNAi Data Explorer";
}
