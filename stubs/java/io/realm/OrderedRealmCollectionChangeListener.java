// Stand-in for io.realm.OrderedRealmCollectionChangeListener: two-argument listener on live results.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
