// Stand-in for Realm's io.realm.RealmSchema: a map of class name to RealmObjectSchema, filled on first use.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema() {
    }

    public RealmObjectSchema get(String className) {
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("Class name must not be empty");
        }
        // Unknown names get a new schema here, whereas Realm returns null.
        return classes.computeIfAbsent(className, RealmObjectSchema::new);
    }
}
