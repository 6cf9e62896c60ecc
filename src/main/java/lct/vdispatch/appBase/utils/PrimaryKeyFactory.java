/*
 * Gives out primary keys for Realm classes registered with manage, each one more than both the
 * largest key stored and the last key handed out. Each call queries the default Realm for the
 * largest stored key; methods are synchronized so two threads never get the same key.
 */
package lct.vdispatch.appBase.utils;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.Sort;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Hands out increasing primary keys for the managed classes, starting after the largest stored key.
 */
public class PrimaryKeyFactory {
    private static final PrimaryKeyFactory sInstance = new PrimaryKeyFactory();
    private final HashMap<Class<?>, String> mKeyFields = new HashMap<>();
    private final HashMap<Class<?>, Long> mLastKeys = new HashMap<>();

    public static PrimaryKeyFactory getInstance() {
        return sInstance;
    }

    public synchronized PrimaryKeyFactory manage(Class<? extends RealmModel> clazz, String keyFieldName) {
        mKeyFields.put(clazz, keyFieldName);
        return this;
    }

    public synchronized long nextKey(Class<? extends RealmModel> clazz) {
        String fieldName = mKeyFields.get(clazz);
        if (fieldName == null) {
            // Calling nextKey before manage for that class fails here.
            throw new IllegalArgumentException(clazz.getSimpleName() + " is not managed");
        }
        long last = 0;
        Realm realm = Realm.getDefaultInstance();
        try {
            RealmModel top = realm.where(clazz).sort(fieldName, Sort.DESCENDING).findFirst();
            if (top != null) {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                // The key field is read by reflection and may be any numeric type, widened to
                // long.
                last = ((Number) field.get(top)).longValue();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            realm.close();
        }
        Long given = mLastKeys.get(clazz);
        // e.g. stored max 7 gives 8; if 8 is not saved yet, the next call gives max(7, 8) + 1 = 9.
        long next = Math.max(last, given != null ? given : 0) + 1;
        mLastKeys.put(clazz, next);
        return next;
    }
}
