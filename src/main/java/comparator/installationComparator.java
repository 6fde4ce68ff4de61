/*
 * Orders ApplicationInfo entries by install value descending, so larger values come first and
 * equal values compare as 0.
 */
package comparator;

import com.valterio.ca.taskbar2.ApplicationInfo;

import java.util.Comparator;

public class installationComparator implements Comparator<ApplicationInfo>{
    public int compare(ApplicationInfo a, ApplicationInfo b) {
        return a.install > b.install ? -1 : (a.install < b.install)? 1 : 0;
    } 
}
