// Stand-in for Realm's io.realm.DynamicRealm: only carries a schema that migrations can edit
// (there is no file behind it, so it can simply be created with new DynamicRealm()).
package io.realm;

public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public DynamicRealm() {
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
