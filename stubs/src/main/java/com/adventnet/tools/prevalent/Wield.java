// Stand-in for the host server's licence-module check: no module is present.
package com.adventnet.tools.prevalent;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public boolean isModulePresent(String module) {
        return false;
    }
}
