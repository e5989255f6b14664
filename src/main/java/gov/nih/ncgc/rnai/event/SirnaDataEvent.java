/*
 * Holds immutable plate-wise data for an event: nplate, the total plate count, an optional
 * usable-plate count and the plate's PlateId, each exposed only through a getter.
 */
package gov.nih.ncgc.rnai.event;

import gov.nih.ncgc.rnai.data.PlateId;

/**
 * Used to describe sirna calculations on a plate-wise basis
 */
public class SirnaDataEvent {

    int nplate;
    int totalPlates;
    int totalUsablePlates;
    PlateId plateId;

    /**
     * Leaves totalUsablePlates at Java's int default of 0, so getTotalUsablePlates returns 0 for
     * events built with this constructor.
     */
    public SirnaDataEvent(int nplate, int totalPlates, PlateId plateId) {
        this.nplate = nplate;
        this.totalPlates = totalPlates;
        this.plateId = plateId;
    } // end SirnaDataEvent() constructor;

    public SirnaDataEvent(int nplate, int totalPlates, int totalUsablePlates, PlateId plateId) {
        this.nplate = nplate;
        this.totalPlates = totalPlates;
        this.plateId = plateId;
        this.totalUsablePlates = totalUsablePlates;
    } // end SirnaDataEvent() constructor;

    public int getNplate() {
        return nplate;
    }

    public int getTotalPlates() {
        return totalPlates;
    }

    public int getTotalUsablePlates() {
        return totalUsablePlates;
    }

    public PlateId getPlateId() {
        return plateId;
    }
}
