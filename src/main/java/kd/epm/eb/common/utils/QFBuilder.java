/*
 * Collects QFilter objects in the order they are added. add returns the builder so calls chain,
 * clear empties it for reuse, and toArrays gives the same result as toArray.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects query filters, all of which must hold.
 */
public class QFBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public void clear() {
        filters.clear();
    }

    public QFilter[] toArray() {
        // Returns a new array each time, so later calls to add or clear do not change an array
        // already handed out.
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }
}
