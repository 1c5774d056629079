// Stand-in for io.realm.Realm: a handle on the shared store of one configuration; opening and closing it cost nothing.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Realm implements Closeable {

    /** The app's files dir, where each configuration's store is saved. */
    static volatile File filesDir;

    final Store store;

    Realm(Store store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(Store.open(configuration.file));
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Commits when the transaction returns; on an exception the lock is released and the exception passes on. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    public void cancelTransaction() {
        store.cancel();
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.put(object);
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(store.put(object));
        }
        return stored;
    }

    public void insertOrUpdate(RealmModel object) {
        store.put(object);
    }

    public void insert(RealmModel object) {
        store.put(object);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) {
            store.put(object);
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        return store.create(clazz);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.delete(clazz);
    }

    public void deleteAll() {
        store.deleteAll();
    }

    public boolean isEmpty() {
        return store.isEmpty();
    }

    /** The store stays open for every other handle and for the objects already handed out. */
    @Override
    public void close() {
    }
}
