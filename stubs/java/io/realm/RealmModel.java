// Stand-in for io.realm.RealmModel: marker for classes that can be stored.
package io.realm;

public interface RealmModel {
}
