// Stand-in for the host server's query comparator codes.
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;
    int LESS_THAN = 1;
    int GREATER_THAN = 2;
}
