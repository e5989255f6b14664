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

    public MolDevJobStatus() {
    }

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public int getAssayProfileId() {
        return assayProfileId;
    }

    public void setAssayProfileId(int assayProfileId) {
        this.assayProfileId = assayProfileId;
    }

    public String getPlateName() {
        return plateName;
    }

    public void setPlateName(String plateName) {
        this.plateName = plateName;
    }

    public String getAssayName() {
        return assayName;
    }

    public void setAssayName(String assayName) {
        this.assayName = assayName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }
}
