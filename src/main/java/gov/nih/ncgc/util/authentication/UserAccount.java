/*
 * Represents a user account as a Contact that adds a username, a given name, an integer function
 * code and a list of group names. The display name has no field of its own: it is stored as the
 * inherited name, so getDisplayName and setDisplayName act on the same value as getName and
 * setName. The setters are protected, the function code stays 0 unless setFunction is called, and
 * groups only grow through addGroup.
 */
package gov.nih.ncgc.util.authentication;

import java.util.ArrayList;

public class UserAccount extends Contact {
    private String username;
    private String givenName;
    private int function;
    private ArrayList<String> groups = new ArrayList<>();


    public UserAccount(){
    }

    public UserAccount(String username, String displayName, String givenName, String email, String phone) {
        setUsername(username);
        setName(displayName);
        setGivenName(givenName);
        setEmail(email);
        setPhone(phone);
    }

    public String getUsername() {
        return username;
    }

    protected void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return getName();
    }

    protected void setDisplayName(String displayName) {
        setName(displayName);
    }

    public String getGivenName() {
        return givenName;
    }

    protected void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public int getFunction() {
        return function;
    }

    protected void setFunction(int function) {
        this.function = function;
    }

    /**
     * Duplicates and nulls are kept as given, in insertion order.
     */
    public void addGroup(String group) {
        groups.add(group);
    }

    /**
     * Each call builds a fresh array, so changing it leaves the stored groups unchanged.
     */
    public String[] getGroups() {
        return groups.toArray(new String[]{});
    }

    @Override
    public String toString() {
        return "{contact=" + super.toString() +
                ",username=" + getUsername() +
                ",display=" + getDisplayName() +
                ",given=" + getGivenName() +
                ",email=" + getEmail() +
                ",phone=" + getPhone() +
                ",function=" + getFunction() +
                "}";
    }
}
