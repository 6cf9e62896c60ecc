// Stand-in for Realm's io.realm.RealmObjectSchema: records the field names and type names of one
// class in insertion order; nothing is stored on disk.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {
    private final String className;
    private final Map<String, String> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Any class is accepted and recorded by its name in this stub, unlike Realm, which rejects
     * field types it does not support with IllegalArgumentException.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (fieldType == null) {
            throw new IllegalArgumentException("Field type must not be null");
        }
        return add(fieldName, fieldType.getName());
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        if (objectSchema == null) {
            throw new IllegalArgumentException("Object schema must not be null");
        }
        return add(fieldName, objectSchema.getClassName());
    }

    public RealmObjectSchema removeField(String fieldName) {
        if (!fields.containsKey(fieldName)) {
            throw new IllegalStateException(fieldName + " does not exist in " + className);
        }
        fields.remove(fieldName);
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.containsKey(fieldName);
    }

    private RealmObjectSchema add(String fieldName, String typeName) {
        if (fieldName == null || fieldName.isEmpty()) {
            throw new IllegalArgumentException("Field name must not be empty");
        }
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in " + className + ": " + fieldName);
        }
        fields.put(fieldName, typeName);
        return this;
    }
}
