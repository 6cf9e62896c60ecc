// Stand-in for Realm's io.realm.RealmResults: a snapshot list of query results from the in-memory
// store of the stand-in io.realm.Realm (it does not update when the store changes).
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = new ArrayList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    // Removes every listed object from the store and empties this list; true when anything was removed.
    public boolean deleteAllFromRealm() {
        // Unlike Realm, this stub needs no write transaction to delete.
        realm.checkOpen();
        boolean removed = Realm.removeAll(items);
        items.clear();
        return removed;
    }
}
