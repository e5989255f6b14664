/*
 * Holds four string properties, each read and written only through its own getter and setter with
 * no checks, so any value, null included, is stored as given, and every property stays null until
 * it is set.
 */
package gov.nih.ncgc.rnai.data;

/**
 * Descriptive record of a project: its name, title, principal investigator and description.
 */
public class ProjectMetaData {
    private String name;
    private String title;
    private String pi;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
