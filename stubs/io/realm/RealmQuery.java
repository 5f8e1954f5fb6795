package io.realm;

/**
 * Stand-in for Realm's query (see Realm): all stored objects of a class.
 */
public class RealmQuery<E> {
    private final Class<E> clazz;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(clazz);
        results.addAll(Realm.rows(clazz));
        return results;
    }
}
