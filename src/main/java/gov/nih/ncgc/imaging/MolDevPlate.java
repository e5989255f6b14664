/*
 * Plain data holder for one row of the plates table, which MolDevUtils.getPlates fills through the
 * five-argument constructor and turns into JSON through the public getters.
 */
package gov.nih.ncgc.imaging;

import java.util.Date;

public class MolDevPlate {

    String plateName;
    String plateDescription;
    String globalId;
    /**
     * Set from ResultSet.getDate on the time_created column in getPlates.
     */
    Date timeCreated;
    /**
     * Plate key from the plates table; getPlates orders its result by this value.
     */
    int plateId;

    public MolDevPlate(String plateName, String plateDescription, String globalId, Date timeCreated, int plateId) {
        this.plateName = plateName;
        this.plateDescription = plateDescription;
        this.globalId = globalId;
        this.timeCreated = timeCreated;
        this.plateId = plateId;
    }

    public MolDevPlate() {
    }

    public String getPlateName() {
        return plateName;
    }

    public void setPlateName(String plateName) {
        this.plateName = plateName;
    }

    public String getPlateDescription() {
        return plateDescription;
    }

    public void setPlateDescription(String plateDescription) {
        this.plateDescription = plateDescription;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    public int getPlateId() {
        return plateId;
    }

    public void setPlateId(int plateId) {
        this.plateId = plateId;
    }
}
