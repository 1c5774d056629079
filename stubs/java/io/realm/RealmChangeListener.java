// Stand-in for io.realm.RealmChangeListener: called on the main thread after a commit changed the watched results or object.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
