// Stand-in for Realm's io.realm.RealmMigration. The in-memory stand-in has no file to upgrade, so
// nothing calls migrate() by itself; tests may call it with a new DynamicRealm().
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
