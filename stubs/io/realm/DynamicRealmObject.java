package io.realm;

/**
 * Stand-in for Realm's untyped object view, used by migrations: reads and writes fields by name.
 */
public class DynamicRealmObject extends RealmObject {
    final RealmObject object;

    DynamicRealmObject(RealmObject object) {
        this.object = object;
    }

    public int getInt(String field) {
        return ((Number) Store.get(object, field)).intValue();
    }

    public void set(String field, Object value) {
        Store.set(object, field, value);
    }

    @Override
    public void deleteFromRealm() {
        object.deleteFromRealm();
    }
}
