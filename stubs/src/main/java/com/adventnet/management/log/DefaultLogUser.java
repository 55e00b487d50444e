// Stand-in for the host server's default logger: prints to the console, or to logs/<file> under the root.
package com.adventnet.management.log;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DefaultLogUser implements LogUser {

    private final String name;
    private final int level;
    private final String fileName;
    private PrintStream out;

    /** name may be null; level: messages up to this level are written; file null = console. */
    public DefaultLogUser(String name, int level, String fileName) {
        this.name = name;
        this.level = level;
        this.fileName = fileName;
    }

    public synchronized void log(String message, int msgLevel) {
        if (msgLevel <= level) {
            stream().println(prefix() + message);
        }
    }

    public synchronized void fail(String message, Throwable cause) {
        PrintStream ps = stream();
        ps.println(prefix() + "ERROR " + message);
        if (cause != null) {
            cause.printStackTrace(ps);
        }
    }

    private String prefix() {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        return "[" + time + "]" + (name == null ? "" : " [" + name + "]") + " ";
    }

    /** The file is opened at the first message, when the root is known. */
    private PrintStream stream() {
        if (out == null) {
            out = System.out;
            if (fileName != null) {
                File dir = new File(PureUtils.rootDir, "logs");
                dir.mkdirs();
                try {
                    out = new PrintStream(new FileOutputStream(new File(dir, fileName), true), true);
                } catch (IOException e) {
                    System.err.println("Cannot open log file " + fileName + ": " + e);
                }
            }
        }
        return out;
    }
}
