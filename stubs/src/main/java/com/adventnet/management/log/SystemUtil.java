// Stand-in for the host server's console holder.
package com.adventnet.management.log;

import java.io.PrintStream;

public class SystemUtil {

    public static PrintStream cout = System.out;
}
