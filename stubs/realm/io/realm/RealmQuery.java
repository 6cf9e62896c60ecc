// Stand-in for Realm's io.realm.RealmQuery: filters and sorts the objects of exactly one class in
// the in-memory store of the stand-in io.realm.Realm. Conditions read the Java fields by reflection
// and are applied when findFirst, findAll or count is called.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmModel> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private final List<Comparator<Object>> sorts = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * In this stub, a value compared with a field of another type raises no error; it matches only
     * when the field value and the given value are both null. This holds for a String against a
     * non-String field, and for a Long against a field that is not Long, Integer, Short or Byte.
     * Realm itself throws IllegalArgumentException on such a type mismatch.
     */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field field = field(fieldName);
        conditions.add(o -> Objects.equals(read(field, o), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        Field field = field(fieldName);
        conditions.add(o -> sameNumber(read(field, o), value));
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        if (sortOrder == null) {
            throw new IllegalArgumentException("Sort order must not be null");
        }
        Field field = field(fieldName);
        Class<?> type = field.getType();
        if (!type.isPrimitive() && !Comparable.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Field '" + fieldName + "' cannot be sorted");
        }
        Comparator<Object> byValue = Comparator.nullsFirst((a, b) -> ((Comparable<Object>) a).compareTo(b));
        Comparator<Object> comparator = Comparator.comparing(o -> read(field, o), byValue);
        sorts.add(sortOrder == Sort.ASCENDING ? comparator : comparator.reversed());
        return this;
    }

    public E findFirst() {
        List<E> result = run();
        return result.isEmpty() ? null : result.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, run());
    }

    public long count() {
        return run().size();
    }

    private List<E> run() {
        realm.checkOpen();
        List<E> result = new ArrayList<>();
        for (E object : Realm.objectsOf(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(object))) {
                result.add(object);
            }
        }
        // Each sort is stable, so a later sort() call takes precedence and earlier ones break ties.
        for (Comparator<Object> comparator : sorts) {
            result.sort(comparator);
        }
        return result;
    }

    private Field field(String fieldName) {
        realm.checkOpen();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in class " + clazz.getSimpleName());
    }

    private static boolean sameNumber(Object fieldValue, Number value) {
        if (fieldValue == null || value == null) {
            return fieldValue == null && value == null;
        }
        boolean integral = fieldValue instanceof Long || fieldValue instanceof Integer
                || fieldValue instanceof Short || fieldValue instanceof Byte;
        return integral && ((Number) fieldValue).longValue() == value.longValue();
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read field " + field.getName(), e);
        }
    }
}
