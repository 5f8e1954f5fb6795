package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm (a native database that does not run here): an in-memory store of objects
 * per class, with the members the app calls. Transactions only take a lock.
 */
public class Realm {
    private static final Map<Class<?>, List<Object>> STORE = new HashMap<>();
    private static final Realm DEFAULT = new Realm();
    private static boolean initialised;

    public static synchronized void init(Context context) {
        initialised = true;
    }

    public static Realm getDefaultInstance() {
        if (!initialised) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm.");
        }
        return DEFAULT;
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /** Gives back the instance; the in-memory store has nothing to release. */
    public void close() {
    }

    public <E> E copyToRealm(E object) {
        synchronized (STORE) {
            STORE.computeIfAbsent(object.getClass(), k -> new ArrayList<>()).add(object);
        }
        return object;
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    static <E> List<E> rows(Class<E> clazz) {
        synchronized (STORE) {
            List<E> copy = new ArrayList<>();
            for (Object o : STORE.getOrDefault(clazz, new ArrayList<>())) {
                copy.add(clazz.cast(o));
            }
            return copy;
        }
    }

    static void delete(Class<?> clazz, List<?> objects) {
        synchronized (STORE) {
            List<Object> list = STORE.get(clazz);
            if (list != null) {
                list.removeIf(o -> objects.stream().anyMatch(x -> x == o));
            }
        }
    }
}
