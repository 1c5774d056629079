// Stand-in for io.realm.OrderedRealmCollection: a list of stored objects (implemented by RealmResults).
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
