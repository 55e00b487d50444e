// Stand-in for the host server's licence validator marker interface (no members are called).
package com.adventnet.nms.util;

public interface LicenseValidatorIfc {
}
