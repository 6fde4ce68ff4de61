/*
 * Orders ApplicationInfo entries by frequency descending, so higher frequency values come first
 * and equal values compare as 0.
 */
package comparator;

import com.valterio.ca.taskbar2.ApplicationInfo;

import java.util.Comparator;

public class useComparator implements Comparator<ApplicationInfo>{
    public int compare(ApplicationInfo a, ApplicationInfo b) {
        return a.frequency > b.frequency ? -1 : (a.frequency < b.frequency)? 1 : 0;
    }
}
