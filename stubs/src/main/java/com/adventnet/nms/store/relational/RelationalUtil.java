// Stand-in for the host server's column alias lookup: column names are used as they are.
package com.adventnet.nms.store.relational;

public class RelationalUtil {

    public static String getAlias(String column) {
        return column;
    }
}
