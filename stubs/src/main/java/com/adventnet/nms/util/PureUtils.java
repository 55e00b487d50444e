// Stand-in for the host server's path holder: the installation root, ending with a separator.
package com.adventnet.nms.util;

import java.io.File;

public class PureUtils {

    public static String rootDir = new File("").getAbsolutePath() + File.separator;
}
