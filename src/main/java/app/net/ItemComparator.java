/*
 * Orders Lesson objects by ascending index: indices 2 and 5 give -3, so 2 sorts first.
 */
package app.net;

import app.model.Lesson;

import java.util.Comparator;

public final class ItemComparator implements Comparator
{
    @Override
    public int compare(Object o1, Object o2) {
        Lesson first = (Lesson) o1;
        Lesson second = (Lesson) o2;
        return first.index - second.index;
    }
}
