// Stand-in for the program's own missing string decoder: it decodes nothing and hands each stored
// entry back as it is, with '/' turned to '_' so that an entry used as a file name stays one.
package org.apache.commons.collections.list;

public class AbstractHashMap {

    /**
     * Every slash is replaced and all other characters are kept, so "a/b/c" gives "a_b_c"; a null
     * argument throws NullPointerException.
     */
    public static String newMap(String text) {
        return text.replace('/', '_');
    }
}
