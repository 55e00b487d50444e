// Stand-in for the host server's password encoding: masks its input with '*'; never reversible.
package com.adventnet.security.authorization;

public class Coding {

    public static String convertToNewBase(String text) {
        return text == null ? null : "*".repeat(text.length());
    }
}
