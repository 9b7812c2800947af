/*
 * Lets migrations query and create rows of a named class, each wrapped for field access by name.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's untyped realm, handed to migrations: classes are named by their simple names.
 */
public class DynamicRealm {
    private final Store store;

    DynamicRealm(Store store) {
        this.store = store;
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        final Class<? extends RealmObject> type = store.classNamed(className);
        return new RealmQuery<>(store, null, new RealmQuery.Source<DynamicRealmObject>() {
            @Override
            public List<DynamicRealmObject> rows() {
                List<DynamicRealmObject> rows = new ArrayList<>();
                for (RealmObject object : store.all(type)) {
                    rows.add(new DynamicRealmObject(object));
                }
                return rows;
            }
        });
    }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        return new DynamicRealmObject(store.create(store.classNamed(className), primaryKeyValue));
    }
}
