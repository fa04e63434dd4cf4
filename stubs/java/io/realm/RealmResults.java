/*
 * Stand-in for Realm's RealmResults: the objects a query found, which can be deleted together.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final List<RealmObject> table;

    RealmResults(List<RealmObject> table, List<E> found) {
        super(found);
        this.table = table;
    }

    public boolean deleteAllFromRealm() {
        boolean any = !isEmpty();
        for (E e : this) {
            table.remove(e);
            e.managed = false;
        }
        clear();
        return any;
    }
}
