package io.realm;

/**
 * Stand-in for Realm's base class of stored objects (see Realm).
 */
public abstract class RealmObject {
    /** Removes this object from the store. */
    public final void deleteFromRealm() {
        Realm.delete(getClass(), java.util.Collections.singletonList(this));
    }
}
