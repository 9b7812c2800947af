package io.realm;

/**
 * Stand-in for Realm's model base class. A stored object knows the store that holds it.
 */
public abstract class RealmObject {
    transient Store store;

    public void deleteFromRealm() {
        if (store != null) {
            store.delete(this);
        }
    }
}
