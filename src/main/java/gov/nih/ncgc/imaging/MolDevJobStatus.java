package gov.nih.ncgc.imaging;

/**
 * Plain data holder for one job of the image analysis queue, returned as JSON by
 * MolDevUtils.getJobStatus through its public getters.
 */
public class MolDevJobStatus {

    int jobId;
    int assayProfileId;
    String plateName;
    String assayName;
    String status;
    String progress;

    public MolDevJobStatus(int jobId, int assayProfileId, String plateName, String assayName, String status, String progress) {
        this.jobId = jobId;
        this.assayProfileId = assayProfileId;
        this.plateName = plateName;
        this.assayName = assayName;
        this.status = status;
        this.progress = progress;
    }

    public int getJobId() {
        return jobId;
    }

    public int getAssayProfileId() {
        return assayProfileId;
    }

    public String getPlateName() {
        return plateName;
    }

    public String getAssayName() {
        return assayName;
    }

    public String getStatus() {
        return status;
    }

    public String getProgress() {
        return progress;
    }

}
