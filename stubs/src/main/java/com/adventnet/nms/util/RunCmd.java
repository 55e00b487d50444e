// Stand-in for the host server's command runner: runs one command line on its own thread.
package com.adventnet.nms.util;

import java.io.File;

public class RunCmd extends Thread {

    private final String command;

    public RunCmd(String command) {
        this.command = command;
    }

    /** The line is split on white space (no shell); output goes to the server's console. */
    public void run() {
        try {
            Process p = new ProcessBuilder(command.trim().split("\\s+"))
                    .directory(new File(PureUtils.rootDir))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .start();
            int rc = p.waitFor();
            System.out.println("Command finished with exit code " + rc + ": " + command);
        } catch (Exception e) {
            System.err.println("Cannot run command: " + command + ": " + e);
        }
    }
}
