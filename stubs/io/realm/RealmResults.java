package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's query results (see Realm): a list of the matching stored objects.
 */
public class RealmResults<E> extends ArrayList<E> {
    private final Class<E> clazz;

    RealmResults(Class<E> clazz) {
        this.clazz = clazz;
    }

    public boolean deleteAllFromRealm() {
        Realm.delete(clazz, this);
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }
}
