package io.realm;

/** Stand-in for Realm's change listener: told when results are loaded and after each commit. */
public interface RealmChangeListener<T> {
    void onChange(T element);
}
