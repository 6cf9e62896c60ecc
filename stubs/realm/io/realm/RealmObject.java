// Stand-in for Realm's io.realm.RealmObject: base class for objects kept in the in-memory store of
// the stand-in io.realm.Realm. An object is "managed" once it has been added to the store.
package io.realm;

public abstract class RealmObject implements RealmModel {
    // Set when the object is added to the store; never cleared.
    boolean managed;
    // True while the object is in the store; cleared when it is deleted, replaced or the store is emptied.
    boolean stored;

    public final boolean isValid() {
        return !managed || stored;
    }

    public final void deleteFromRealm() {
        if (!managed) {
            throw new IllegalStateException("Object is not managed by Realm, so it cannot be removed.");
        }
        Realm.remove(this);
    }
}
