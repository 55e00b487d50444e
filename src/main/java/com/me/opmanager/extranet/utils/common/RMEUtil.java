/*
 * Static helpers for comma-separated strings, key ordering and readable durations. getString joins
 * list or array entries with commas, and getArray splits such a string back into an array.
 * getSortedEnumeration walks a Hashtable's keys in sorted order, with one chosen key first.
 * getFormatedTimeString turns a count of seconds into text.
 */
package com.me.opmanager.extranet.utils.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class RMEUtil {
    /**
     * Each entry is cast to String, and null entries are appended as "null"; a null or empty list
     * gives null, not "".
     */
    public static String getString(ArrayList list) {
        if(list == null || list.size() == 0 ) {
            return null;
        }
        StringBuffer sb = new StringBuffer(10*list.size());
        for(int i = 0; i < list.size(); i++) {
            if(i != 0) {
                sb.append(",");   //No I18N
            }
            sb.append((String)list.get(i));
        }
        return sb.toString();
    }

    /**
     * Null elements become "null", e.g. {"a", null} gives "a,null".
     */
    public static String getString(String[] array) {
        if (array == null || array.length == 0 ) {
            return null;
        }
        StringBuffer buff = new StringBuffer(array.length*20);
        for (int i = 0;i < array.length;i++) {
            if (i != 0) {
                buff.append(",");   //No I18N
            }
            buff.append(array[i]);
        }
        return buff.toString();
    }

    public static String[] getArray(String str) {
        if((str == null) || (str.equals(""))) { //No I18N
            return null;
        }
        // StringTokenizer skips empty tokens and keeps spaces: "a,,b" gives [a, b], "a, b" gives
        // ["a", " b"], and "," gives an empty array rather than null.
        StringTokenizer token = new StringTokenizer(str, ",");   //No I18N
        String[] array = new String[token.countTokens()];
        int i = 0;
        while(token.hasMoreTokens()) {
            array[i++] = (String)token.nextElement();
        }
        return array;
    }

    /**
     * Sorts a copy of the keys. The key equal to first comes before all others, and the rest keep
     * natural String order; e.g. keys {b, a, c} with first "c" give c, a, b.
     */
    public static Enumeration getSortedEnumeration(Hashtable hash,final String first) {
        ArrayList keyList = new ArrayList(hash.keySet());
        Collections.sort(keyList,new Comparator() {
            public int compare(Object o1, Object o2) {
                if(o1 instanceof String && o2 instanceof String) {
                    if(first == null) {
                        return ((String)o1).compareTo((String)o2);
                    } else if(((String)o1).equals(first)) {
                        return -1;
                    } else if(((String)o2).equals(first)) {
                        return 1;
                    } else {
                        return ((String)o1).compareTo((String)o2);
                    }
                }
                return 1;
            }
        });
        final Iterator iterator = keyList.iterator();

        return new Enumeration() {
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }

            public Object nextElement() {
                Object obj = iterator.next();
                // Removes only from the copied key list, so the Hashtable itself is not changed.
                iterator.remove();
                return obj;
            }
        };
    }

    public static Enumeration getSortedEnumeration(Hashtable hash) {
        return getSortedEnumeration(hash,null);
    }

    /**
     * Splits seconds into the two largest units and drops smaller ones. For example, 125 gives "2
     * minute(s) 5 second(s)", 3725 gives "1 hour(s)2 minute(s) ", and 90061 gives "1 day(s)1
     * hour(s)". Negative input takes the first branch, e.g. "-5 second(s)".
     */
    public static String getFormatedTimeString(long interval){
        long timeInt = interval;
        if (interval < 60) {
            return (interval + " second(s)");
        } else {
            timeInt = interval % 60;
            interval = interval / 60;
            if (interval < 60) {
                if (timeInt != 0) {
                    return (interval + " minute(s) " + timeInt + " second(s)" );
                } else {
                    return (interval + " minute(s)" );
                }
            } else {
                timeInt = interval % 60;
                interval = interval / 60;
                if (interval < 24) {
                    if (timeInt != 0) {
                        return (interval + " hour(s)" + timeInt + " minute(s) " );
                    } else {
                        return (interval + " hour(s)" );
                    }
                } else {
                    timeInt = interval % 24;
                    interval = interval / 24;
                    if (timeInt != 0) {
                        return (interval + " day(s)" + timeInt + " hour(s)" );
                    } else {
                        return (interval + " day(s)" );
                    }
                }
            }
        }
    }
}
