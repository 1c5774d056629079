// Stand-in for io.realm.RealmObject: base class of stored models; keeps no state of its own (the store knows which objects it holds).
package io.realm;

public abstract class RealmObject implements RealmModel {

    public final boolean isManaged() {
        return Store.of(this) != null;
    }

    public final Realm getRealm() {
        Store store = Store.of(this);
        return store == null ? null : new Realm(store);
    }

    public final void deleteFromRealm() {
        Store.of(this).delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        Store.of(this).watch(this, listener);
    }
}
