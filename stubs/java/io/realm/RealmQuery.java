/*
 * Stand-in for Realm's RealmQuery: only the unfiltered lookups the app makes.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final List<RealmObject> table;

    RealmQuery(List<RealmObject> table) {
        this.table = table;
    }

    @SuppressWarnings("unchecked")
    public E findFirst() {
        return table.isEmpty() ? null : (E) table.get(0);
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (RealmObject o : table) found.add((E) o);
        // A fixed copy, unlike Realm's live results, which update themselves.
        return new RealmResults<>(table, found);
    }
}
