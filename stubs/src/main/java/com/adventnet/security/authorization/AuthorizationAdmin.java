// Stand-in for the host server's authorization administration API (registered as "NmsAuthAdminAPI").
package com.adventnet.security.authorization;

import java.util.Hashtable;
import java.util.Vector;

public interface AuthorizationAdmin {

    void addOperation(String operation, String parentOperation);

    void assignOperationToView(String operation, String view);

    /** exclude = true: the operation is excluded from the view. */
    void assignOperationToView(String operation, String view, boolean exclude);

    void assignOperationToView(Vector operations, String view);

    void assignOperationToView(Vector operations, String view, boolean exclude);

    void assignUserToGroup(String user, String domain, String group);

    void assignViewToGroup(String group, String view);

    void createUser(String user, String domain, String password);

    /** Views of a group. */
    Vector getAllViewNames(String group);

    /** Operation name -> Boolean excluded. */
    Hashtable getOperationsForViewInHash(String view);

    /** Users of a group. */
    Vector getUsers(String group);

    void removeOperation(String operation);

    void removeOperationFromView(String operation, String view);

    void removeUser(String user, String domain, boolean removeFromGroups);

    void removeUserFromGroup(String user, String domain, String group);

    void removeViewFromGroup(String group, String view);
}
