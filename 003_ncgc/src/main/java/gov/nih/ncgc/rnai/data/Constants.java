package gov.nih.ncgc.rnai.data;

import java.util.HashMap;
import java.util.Map;

/**
 *         A collection of constants
 */
public class Constants {
    public static final int LAYER_RAW = 0;
    public static final int LAYER_NORMALIZED = 1;
    /**
     * Not final, unlike the layer constants, so it can be reassigned at run time.
     */
    public static int DATA_TYPE_RAW = 0;

    /**
     * Keys are the type indices used by TypeIndex and DataTypeIndex. The map is public and
     * mutable. Index 0 maps to "", which TypeIndex.toString never shows because raw prints only
     * its name.
     */
    public static Map<Integer, String> TYPE_DESCRIPTION = new HashMap<Integer, String>() {
        {
            put(0, "");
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

    /**
     * Name of the HTTP header that carries the auth token.
     */
    public static final String RNAI_AUTH_HEADER = "X-rnai-authtoken";
    public static final String REST_HOST = "https://screening.example:8443/htsws/rest/rnai";
    public static final String PROTOCOL_MANIFEST_URL = REST_HOST + "/protoxml";
    public static final String HCS_SERVLET_URL = "http://servlets.example/hcs/";
    public static final String GENECARD_SYM_URL = "http://www.genecards.org/cgi-bin/carddisp.pl?gene=";
    public static final String GENEGO_MAP_URL = "http://www.genego.com/mapsearch.php?q=";
    public static final String ENTREZ_SYM_URL = "";
    public static final double GOLDEN_RATIO = 1.618033;
    public static final String VERSION = "4.5.5";
    public static final double CUTOFF_TOXIC_SIRNA = 30;
    public static final String APP_TITLE = "RNAi Data Explorer";

    //Data Layer Types
    public static enum DataTypeIndex {
        /**
         * Values must match keys in TYPE_DESCRIPTION for TypeIndex to find a description. 122 and
         * 132 fall in TypeIndex's 100-200 range, so they display as "corrected".
         */
        BSCORE(20), MEDIAN_CONTROL(21), MEDIAN_NEGATIVE(22), NORM_SCALE(23), CORRECTED_MEDIAN_NEGATIVE(122),
        ADJ_NONE(30), ADJ_PLATE(31), ADJ_EXPERIMENT(32), ADJ_BATCH(33), CORRECTED_ADJ_EXPERIMENT(132),
        CLUSTER(40), AGGREGATE(50);

        private final int typeid;

        private DataTypeIndex(int tid) {
            this.typeid = tid;
        }

        public int getValue() {
            return this.typeid;
        }
    }

    public static enum FilterType {
        EXCLUSION, INCLUSION
    }

    public static enum FilterClass {
        GENE, SIRNA
    }

}
