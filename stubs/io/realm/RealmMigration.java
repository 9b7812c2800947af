package io.realm;

/** Stand-in for Realm's migration: run when a file's stored schema version is below the configuration's. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
