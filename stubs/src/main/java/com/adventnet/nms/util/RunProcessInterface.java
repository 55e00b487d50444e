// Stand-in for the host server's run-process module interface (modules the host starts).
package com.adventnet.nms.util;

public interface RunProcessInterface {

    void callMain(String[] argv);

    boolean isInitialized();

    void shutDown();
}
