// Stand-in for io.realm.OrderedCollectionChangeSet: the change-set argument of collection listeners (the app never reads it).
package io.realm;

public interface OrderedCollectionChangeSet {
}
