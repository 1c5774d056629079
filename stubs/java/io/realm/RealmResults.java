// Stand-in for io.realm.RealmResults: live query results; re-evaluated on access after any write, listeners fire after commits.
package io.realm;

import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    /** The rows as last evaluated, with the store version they were evaluated at. */
    private volatile Map.Entry<Long, List<E>> snapshot;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> rows() {
        long version = Store.VERSION.get();
        Map.Entry<Long, List<E>> last = snapshot;
        if (last == null || last.getKey() != version) {
            last = new AbstractMap.SimpleImmutableEntry<>(version, query.evaluate());
            snapshot = last;
        }
        return last.getValue();
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    /** Throws IndexOutOfBoundsException when there are no results. */
    public E first() {
        return get(0);
    }

    public RealmResults<E> sort(String fieldName) {
        return new RealmQuery<>(realm, this).sort(fieldName).findAll();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(realm, this);
    }

    /**
     * Deletes the rows without checking for an open write transaction, unlike Realm, which throws
     * IllegalStateException when deleteAllFromRealm is called outside one.
     */
    public boolean deleteAllFromRealm() {
        List<E> rows = new ArrayList<>(rows());
        for (E row : rows) {
            realm.store.delete(row);
        }
        return !rows.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.store.watch(this, listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        realm.store.watch(this, listener);
    }

    void removeChangeListener(Object listener) {
        realm.store.unwatch(this, listener);
    }

    public void removeAllChangeListeners() {
        realm.store.unwatch(this, null);
    }
}
