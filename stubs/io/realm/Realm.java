package io.realm;

import android.content.Context;

import org.json.JSONArray;

/**
 * Stand-in for Realm: a small object store that keeps each configuration's objects in one plain
 * JSON file in the app's files dir (see Store). Every instance of one configuration shares one
 * store, so a write through one instance is seen through every other.
 */
public class Realm {
    static Context context;
    private final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(Store.open(configuration));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(store, type, null);
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
        store.commit();
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.copyOrUpdate(object);
    }

    public <E extends RealmObject> E createObject(Class<E> type, Object primaryKeyValue) {
        return store.create(type, primaryKeyValue);
    }

    /** Stores each JSON object as an object of the class, updating the one with its key. */
    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> type, JSONArray json) {
        store.createOrUpdateAllFromJson(type, json);
    }

    public void close() {
        if (!closed) {
            closed = true;
            store.release();
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
