/*
 * Keeps one configuration's objects in memory, one list per model class, and mirrors them to a
 * JSON file holding the schema version and a data object keyed by simple class name. open() shares
 * one instance per file path with a user count that release() lowers, so the file is read again
 * only after every user has closed. Reads and writes use reflection over non-static, non-transient
 * fields up to RealmObject. Inserts, deletes, updates and commits bump version, which RealmResults
 * compares to drop cached rows; commit() saves, then posts watched listeners to the main looper.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Realm stand-in: the objects of one configuration, shared by every Realm instance
 * opened on it and kept in one plain JSON file in the app's files dir, with its schema version.
 */
final class Store {
    private static final Map<String, Store> OPEN = new HashMap<>();

    final File file;
    private final Map<String, Class<? extends RealmObject>> classes = new LinkedHashMap<>();
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private final List<RealmResults<?>> watched = new ArrayList<>();
    private long schemaVersion;
    long version;
    private int users;

    private Store(RealmConfiguration config) {
        this.file = config.file();
        for (Object module : config.modules) {
            for (Class<?> type : module.getClass().getAnnotation(RealmModule.class).classes()) {
                classes.put(type.getSimpleName(), type.asSubclass(RealmObject.class));
            }
        }
    }

    /** Opens the store of a configuration, loading its file and migrating it the first time. */
    static Store open(RealmConfiguration config) {
        synchronized (OPEN) {
            Store store = OPEN.get(config.file().getAbsolutePath());
            if (store == null) {
                store = new Store(config);
                store.load(config);
                OPEN.put(store.file.getAbsolutePath(), store);
            }
            store.users++;
            return store;
        }
    }

    /** Drops the store once no instance uses it, so the next open reads the file again. */
    void release() {
        synchronized (OPEN) {
            if (--users <= 0) {
                OPEN.remove(file.getAbsolutePath());
            }
        }
    }

    private void load(RealmConfiguration config) {
        String text = read();
        if (text == null) {
            schemaVersion = config.schemaVersion;
            save();
            return;
        }
        parse(text);
        // Only a lower stored version migrates; a file whose schema version is above the
        // configuration's loads unchanged, whereas Realm rejects that case with an
        // IllegalArgumentException.
        if (schemaVersion < config.schemaVersion) {
            if (config.migration != null) {
                config.migration.migrate(new DynamicRealm(this), schemaVersion, config.schemaVersion);
            }
            String after = read();
            // a migration may replace the file itself; the fresh copy is read then
            if (after != null && !after.equals(text)) {
                tables.clear();
                parse(after);
            }
            schemaVersion = config.schemaVersion;
            save();
        }
    }

    private String read() {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            schemaVersion = json.optLong("schemaVersion");
            JSONObject data = json.optJSONObject("data");
            for (Map.Entry<String, Class<? extends RealmObject>> entry : classes.entrySet()) {
                JSONArray rows = data == null ? null : data.optJSONArray(entry.getKey());
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    RealmObject object = newObject(entry.getValue());
                    JSONObject row = rows.getJSONObject(i);
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        set(object, key, row.isNull(key) ? null : row.get(key));
                    }
                    insert(object);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Cannot parse " + file, e);
        }
    }

    synchronized void save() {
        try {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, Class<? extends RealmObject>> entry : classes.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject object : all(entry.getValue())) {
                    JSONObject row = new JSONObject();
                    for (Field field : fields(object.getClass())) {
                        row.put(field.getName(), field.get(object) == null ? JSONObject.NULL : field.get(object));
                    }
                    rows.put(row);
                }
                data.put(entry.getKey(), rows);
            }
            JSONObject json = new JSONObject().put("schemaVersion", schemaVersion).put("data", data);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), json.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IOException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /** Writes the file and tells every watched result on the main looper. */
    void commit() {
        save();
        List<RealmResults<?>> targets;
        synchronized (this) {
            version++;
            targets = new ArrayList<>(watched);
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (final RealmResults<?> results : targets) {
            main.post(results::notifyListeners);
        }
    }

    synchronized void watch(RealmResults<?> results, boolean on) {
        watched.remove(results);
        if (on) {
            watched.add(results);
        }
    }

    Class<? extends RealmObject> classNamed(String name) {
        Class<? extends RealmObject> type = classes.get(name);
        if (type == null) {
            throw new IllegalArgumentException("No class " + name + " in " + file.getName());
        }
        return type;
    }

    synchronized List<RealmObject> all(Class<?> type) {
        List<RealmObject> rows = tables.get(type);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    synchronized RealmObject find(Class<?> type, Object key) {
        Field keyField = primaryKey(type);
        for (RealmObject object : all(type)) {
            if (Values.same(get(object, keyField.getName()), key)) {
                return object;
            }
        }
        return null;
    }

    synchronized void insert(RealmObject object) {
        tables.computeIfAbsent(object.getClass(), k -> new ArrayList<>()).add(object);
        object.store = this;
        version++;
    }

    synchronized void delete(RealmObject object) {
        List<RealmObject> rows = tables.get(object.getClass());
        if (rows != null && rows.removeIf(row -> row == object)) {
            object.store = null;
            version++;
        }
    }

    synchronized <E extends RealmObject> E create(Class<E> type, Object key) {
        if (find(type, key) != null) {
            throw new IllegalArgumentException("Primary key " + key + " already in " + type.getSimpleName());
        }
        E object = newObject(type);
        set(object, primaryKey(type).getName(), key);
        insert(object);
        return object;
    }

    /** Stores a copy of an unmanaged object, or copies its fields onto the one with its key. */
    synchronized <E extends RealmObject> E copyOrUpdate(E object) {
        if (object.store == this) {
            return object;
        }
        @SuppressWarnings("unchecked")
        E target = (E) find(object.getClass(), get(object, primaryKey(object.getClass()).getName()));
        boolean fresh = target == null;
        if (fresh) {
            @SuppressWarnings("unchecked")
            E copy = (E) newObject(object.getClass());
            target = copy;
        }
        try {
            for (Field field : fields(object.getClass())) {
                field.set(target, field.get(object));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (fresh) {
            insert(target);
        } else {
            version++;
        }
        return target;
    }

    synchronized void createOrUpdateAllFromJson(Class<? extends RealmObject> type, JSONArray rows) {
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                RealmObject object = find(type, row.get(primaryKey(type).getName()));
                if (object == null) {
                    object = newObject(type);
                    insert(object);
                }
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    set(object, key, row.isNull(key) ? null : row.get(key));
                }
            }
            version++;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static <E> E newObject(Class<E> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type, e);
        }
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        throw new IllegalArgumentException(type.getSimpleName() + " has no primary key");
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field field(Object row, String name) {
        for (Field field : fields(row.getClass())) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException(row.getClass().getSimpleName() + " has no field " + name);
    }

    static Object get(Object row, String name) {
        if (row instanceof DynamicRealmObject) {
            row = ((DynamicRealmObject) row).object;
        }
        try {
            return field(row, name).get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object row, String name, Object value) {
        Field field = field(row, name);
        try {
            field.set(row, Values.convert(value, field.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
