// Stand-in for Realm's io.realm.Realm: an in-memory store of RealmModel objects, one per process and
// shared by every Realm instance (the served Realm needs Android-only native libraries and a Gradle
// bytecode plugin). The store holds the caller's objects themselves, not copies, and nothing is saved
// to a file. One write transaction is open at a time in the process: beginTransaction waits while
// another thread holds it and fails when the calling thread already does. There is no rollback:
// when an executeTransaction block throws, the transaction only ends, and every change made so far
// (field changes, added and deleted objects) stays in place.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Realm {
    private static final Object LOCK = new Object();
    // Every stored object, in insertion order.
    private static final List<RealmModel> objects = new ArrayList<>();
    private static boolean initialized;
    private static RealmConfiguration defaultConfiguration;
    // Thread that holds the open write transaction, or null when none is open.
    private static Thread writer;

    private boolean closed;

    private Realm() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        synchronized (LOCK) {
            initialized = true;
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (LOCK) {
            defaultConfiguration = configuration;
        }
    }

    public static RealmConfiguration getDefaultConfiguration() {
        synchronized (LOCK) {
            return defaultConfiguration;
        }
    }

    /**
     * Each call builds a new instance in this stub, unlike Realm, which hands out one
     * reference-counted instance per thread, so close() here affects only the instance it is
     * called on.
     */
    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            if (!initialized) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            if (defaultConfiguration == null) {
                throw new IllegalStateException("Set a default configuration with Realm.setDefaultConfiguration() first.");
            }
        }
        return new Realm();
    }

    /**
     * The configuration is only null-checked here, and every stored object of the process is
     * dropped, unlike Realm, which deletes the files of that configuration and throws
     * IllegalStateException while an instance of it is still open.
     */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        synchronized (LOCK) {
            for (RealmModel object : objects) {
                unlink(object);
            }
            objects.clear();
        }
        return true;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable t) {
            endTransaction();
            throw t;
        }
        endTransaction();
    }

    public void beginTransaction() {
        checkOpen();
        synchronized (LOCK) {
            Thread current = Thread.currentThread();
            if (writer == current) {
                throw new IllegalStateException("The Realm is already in a write transaction.");
            }
            while (writer != null) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for a write transaction", e);
                }
            }
            writer = current;
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        if (clazz == null) {
            throw new IllegalArgumentException("Class must not be null");
        }
        return new RealmQuery<>(this, clazz);
    }

    /**
     * No primary key check is made in this stub, unlike Realm, which rejects this overload for a
     * class that has a primary key and requires the key value instead.
     */
    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkOpen();
        synchronized (LOCK) {
            checkWritable();
            E object;
            try {
                Constructor<E> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                object = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not create " + clazz.getName() + " through a no-arg constructor", e);
            }
            objects.add(object);
            link(object);
            return object;
        }
    }

    public void insert(RealmModel object) {
        put(object, false);
    }

    public void insertOrUpdate(RealmModel object) {
        put(object, true);
    }

    public void close() {
        closed = true;
    }

    // Package-private helpers for RealmObject, RealmQuery and RealmResults.

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    static <E> List<E> objectsOf(Class<E> clazz) {
        List<E> result = new ArrayList<>();
        synchronized (LOCK) {
            for (RealmModel object : objects) {
                if (object.getClass() == clazz) {
                    result.add(clazz.cast(object));
                }
            }
        }
        return result;
    }

    static void remove(RealmObject object) {
        synchronized (LOCK) {
            checkWritable();
            if (!removeStored(object)) {
                throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
            }
        }
    }

    static boolean removeAll(List<?> items) {
        boolean removed = false;
        synchronized (LOCK) {
            checkWritable();
            for (Object item : items) {
                removed |= removeStored(item);
            }
        }
        return removed;
    }

    // Private helpers.

    private void put(RealmModel object, boolean update) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        synchronized (LOCK) {
            checkWritable();
            boolean present = indexOf(object) >= 0;
            Field key = primaryKeyField(object.getClass());
            if (key != null) {
                Object value = read(key, object);
                for (int i = 0; i < objects.size(); i++) {
                    RealmModel other = objects.get(i);
                    if (other == object || other.getClass() != object.getClass()
                            || !Objects.equals(read(key, other), value)) {
                        continue;
                    }
                    if (!update) {
                        // A duplicate primary key gives IllegalArgumentException in this stub,
                        // while Realm throws its RealmPrimaryKeyConstraintException.
                        throw new IllegalArgumentException("Primary key value already exists: " + value);
                    }
                    if (present) {
                        objects.remove(i);
                    } else {
                        objects.set(i, object);
                        link(object);
                    }
                    unlink(other);
                    return;
                }
            }
            if (!present) {
                objects.add(object);
                link(object);
            }
        }
    }

    private static boolean endTransaction() {
        synchronized (LOCK) {
            if (writer != Thread.currentThread()) {
                return false;
            }
            writer = null;
            LOCK.notifyAll();
            return true;
        }
    }

    private static void checkWritable() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private static int indexOf(Object object) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == object) {
                return i;
            }
        }
        return -1;
    }

    private static boolean removeStored(Object object) {
        int index = indexOf(object);
        if (index < 0) {
            return false;
        }
        objects.remove(index);
        unlink(object);
        return true;
    }

    private static void link(Object object) {
        if (object instanceof RealmObject) {
            ((RealmObject) object).managed = true;
            ((RealmObject) object).stored = true;
        }
    }

    private static void unlink(Object object) {
        if (object instanceof RealmObject) {
            ((RealmObject) object).stored = false;
        }
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + field.getName(), e);
        }
    }
}
