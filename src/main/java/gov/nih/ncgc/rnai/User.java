/*
 * Holds one user's name, permission string, admin and NIH flags, and the list of protocol ids they
 * may use. The constructor copies the given id list, so later changes to the caller's list do not
 * reach this object. The four-argument constructor marks the user as an NIH user.
 */
package gov.nih.ncgc.rnai;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 *         The representation of the user information
 */
public class User {
    String username, permissions;
    boolean isSuperUser;
    boolean isNihUser;
    List<Integer> protocolIds;

    public User(String username, String permissions, boolean isSuperUser, List<Integer> protocolIds) {
        this(username, permissions, isSuperUser, true, protocolIds);
    }

    public User(String username, String permissions, boolean isSuperUser, boolean isNihUser, List<Integer> protocolIds) {
        this.username = username;
        this.permissions = permissions;
        this.isSuperUser = isSuperUser;
        this.isNihUser = isNihUser;
        // A null list is kept as null, so setProtocolIds then needs a list to have been given
        // here.
        if (protocolIds == null)
            this.protocolIds = null;
        else
            this.protocolIds = new ArrayList<Integer>(protocolIds);
    }

    public boolean isNihUser() {
        return isNihUser;
    }

    public String getUsername() {
        return username;
    }

    public String getPermissions() {
        return permissions;
    }

    public boolean isSuperUser() {
        return isSuperUser;
    }

    public List<Integer> getProtocolIds() {
        return protocolIds;
    }

    /**
     * Replaces the contents in place, so a list obtained earlier from getProtocolIds sees the new
     * ids.
     */
    public void setProtocolIds(List<Integer> pids) {
        protocolIds.clear();
        protocolIds.addAll(pids);
    }

    /**
     * Admins print as the name plus " [Admin]", e.g. "name [Admin]"; other users print as the bare
     * name.
     */
    public String toString() {
        String extra;
        if (isSuperUser)
            extra = " [Admin]";
        else
            extra = "";
        return username + extra;
    }
}
