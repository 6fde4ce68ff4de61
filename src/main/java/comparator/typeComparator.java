/*
 * Orders ApplicationInfo entries by type ascending, so smaller type values come first and equal
 * types compare as 0.
 */
package comparator;

import com.valterio.ca.taskbar2.ApplicationInfo;

import java.util.Comparator;

public class typeComparator implements Comparator<ApplicationInfo>{
    public int compare(ApplicationInfo a, ApplicationInfo b) {
        return a.type > b.type ? +1 : (a.type < b.type)? -1 : 0;
    }
}
