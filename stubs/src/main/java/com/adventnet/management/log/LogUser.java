// Stand-in for the host server's logging interface: one logger writing messages by level.
package com.adventnet.management.log;

public interface LogUser {

    /** Level 1 is the most important, 4 the most verbose. */
    void log(String message, int level);

    void fail(String message, Throwable cause);
}
