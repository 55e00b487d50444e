// Stand-in for the host server's database settings: set by the host from database_params.conf.
package com.adventnet.nms.util;

public class PureServerUtils {

    public static String url;
    public static String userName;
    public static String password;

    /** POSTGRESQL, MYSQL or MSSQL, derived from the JDBC url. */
    public static String getDatabaseName() {
        if (url != null && url.startsWith("jdbc:postgresql:")) {
            return "POSTGRESQL";
        }
        if (url != null && (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:"))) {
            return "MYSQL";
        }
        return "MSSQL";
    }
}
