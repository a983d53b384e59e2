/*
 * Compares strings alphabetically ignoring case, for use as a sorting comparator.
 */
package au;

import java.util.Comparator;

class stricmp implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
        return o1.compareToIgnoreCase(o2);
    }
}
