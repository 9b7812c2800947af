/*
 * Async results load through one post to the main looper, and commits also reach listeners there,
 * whatever thread ran the query, whereas Realm uses the looper of the calling thread.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Realm's live results: every read sees the store as it is now, in the query's
 * order and sorts. Iteration runs over a snapshot, so rows may be deleted while iterating.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final List<Object[]> sorts;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean loaded;
    private List<E> cache;
    private long cacheVersion = -1;

    RealmResults(RealmQuery<E> query, List<Object[]> sorts, boolean loaded) {
        this.query = query;
        this.sorts = sorts;
        this.loaded = loaded;
        if (!loaded) {
            new Handler(Looper.getMainLooper()).post(() -> {
                this.loaded = true;
                notifyListeners();
            });
        }
    }

    private List<E> rows() {
        if (!loaded) {
            return new ArrayList<>();
        }
        synchronized (query.store) {
            if (cache == null || cacheVersion != query.store.version) {
                List<E> rows = query.matches();
                for (int i = sorts.size() - 1; i >= 0; i--) {
                    final String field = (String) sorts.get(i)[0];
                    Comparator<E> order = (a, b) -> Values.compare(Store.get(a, field), Store.get(b, field));
                    rows.sort(sorts.get(i)[1] == Sort.DESCENDING ? order.reversed() : order);
                }
                cache = rows;
                cacheVersion = query.store.version;
            }
            return cache;
        }
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public RealmResults<E> sort(String field, Sort order) {
        List<Object[]> more = new ArrayList<>();
        more.add(new Object[]{field, order});
        more.addAll(sorts);
        return new RealmResults<>(query, more, true);
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(query.store, null, () -> new ArrayList<>(rows()));
    }

    /** Deletes every row; true when there were rows to delete. */
    public boolean deleteAllFromRealm() {
        // Realm throws outside a write transaction; this stub deletes the rows whenever it is
        // called.
        List<E> rows = new ArrayList<>(rows());
        for (E row : rows) {
            ((RealmObject) row).deleteFromRealm();
        }
        return !rows.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.add(listener);
        query.store.watch(this, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        query.store.watch(this, !listeners.isEmpty());
    }

    void notifyListeners() {
        if (loaded) {
            for (RealmChangeListener<RealmResults<E>> listener : listeners) {
                listener.onChange(this);
            }
        }
    }
}
