// Stand-in for io.realm.RealmQuery: conditions, sort and limit over the rows of one class or over one list, evaluated in memory.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Collection<E> source;
    /** Conditions within a group must all hold; or() starts the next group. */
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private String sortField;
    private Sort sortOrder = Sort.ASCENDING;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this(realm, clazz, null);
    }

    RealmQuery(Realm realm, Collection<E> source) {
        this(realm, null, source);
    }

    private RealmQuery(Realm realm, Class<E> clazz, Collection<E> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return condition(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return condition(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        // Lower-cases any Unicode letter, whereas Realm's case-insensitive matching covers Latin-1
        // characters only.
        return condition(fieldName, v -> v != null && (casing == Case.INSENSITIVE
                ? v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                : v.toString().contains(value)));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return condition(fieldName, v -> v != null && ((Date) v).compareTo(value) >= 0);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    /**
     * Takes any value, and a negative one means no limit; Realm rejects a limit below 1 with
     * IllegalArgumentException.
     */
    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this);
    }

    /** Evaluated like findAll: the results are filled when returned. */
    public RealmResults<E> findAllAsync() {
        return findAll();
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    private RealmQuery<E> condition(String fieldName, Predicate<Object> test) {
        groups.get(groups.size() - 1).add(row -> test.test(Store.value(row, fieldName)));
        return this;
    }

    /** Matching rows in stored (insertion) order, then sorted (stable, nulls first) and cut to the limit. */
    List<E> evaluate() {
        List<E> rows = new ArrayList<>();
        List<E> candidates = source != null ? new ArrayList<E>(source) : realm.store.rows(clazz);
        for (E row : candidates) {
            if (matches(row)) {
                rows.add(row);
            }
        }
        if (sortField != null) {
            Comparator<E> order = (a, b) -> compare(Store.value(a, sortField), Store.value(b, sortField));
            rows.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        return limit >= 0 && rows.size() > limit ? new ArrayList<>(rows.subList(0, (int) limit)) : rows;
    }

    private boolean matches(Object row) {
        for (List<Predicate<Object>> group : groups) {
            if (group.stream().allMatch(test -> test.test(row))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
