// Stand-in for the host server's database parameters reader: conf/database_params.conf in
// java.util.Properties form (DATABASE_NAME, URL, DRIVER, USERNAME, PASSWORD, INSTANCE_NAME).
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DBParamsParser {

    private final Properties params = new Properties();

    private DBParamsParser(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            params.load(in);
        } finally {
            in.close();
        }
    }

    public static DBParamsParser getInstance(File file) throws IOException {
        return new DBParamsParser(file);
    }

    public String getDatabaseName() {
        return get("DATABASE_NAME");
    }

    public String getURL() {
        return get("URL");
    }

    public String getDriverName() {
        return get("DRIVER");
    }

    public String getUserName() {
        return get("USERNAME");
    }

    public String getPassword() {
        return get("PASSWORD");
    }

    /** null when not set. */
    public String getInstanceName() {
        return get("INSTANCE_NAME");
    }

    private String get(String key) {
        String value = params.getProperty(key);
        return (value == null || value.trim().length() == 0) ? null : value.trim();
    }
}
