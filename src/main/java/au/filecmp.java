/*
 * Orders files with directories ahead of other files; two directories always compare by name, two
 * other files by the criterion chosen at construction.
 */
package au;

import java.io.File;
import java.util.Comparator;

class filecmp implements Comparator<File> { // 0=Name, 1=Size, 2=Date

    int crit;

    public filecmp(int crit) {
        this.crit = crit;
    }

    @Override
    public int compare(File o1, File o2) {
        int r = -1, xcrit = crit;
        if (o1.isDirectory()) {
            if (!o2.isDirectory())
                return r;
            xcrit = Utils.FILESORT_NAME;
        }
        else   {
            if (o2.isDirectory())
                return 1;
        }
        if (xcrit == Utils.FILESORT_NAME)
            r = o1.getName().compareTo(o2.getName());
        else {
            long v;
            if (xcrit == Utils.FILESORT_SIZE)
                v = o1.length() - o2.length();
            else
                v = o1.lastModified() - o2.lastModified();
            // Reduces the long difference to its sign, so no int truncation occurs; a negative
            // difference leaves r at its starting -1.
            if (v >= 0)
                r = (v > 0) ? 1 : 0;
        }
        return r;
    }
}
