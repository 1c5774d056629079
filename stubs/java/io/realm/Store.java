// Stand-in for io.realm (engine): the one shared store behind every Realm of a configuration, in memory, saved as JSON on each commit.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Rows are the model objects themselves, one table per class in insertion order, so objects handed
 * out by queries are live. One lock guards the tables; a write transaction holds it from begin to
 * commit. The file has one JSON array of rows per class; a nested stored object is written as its
 * index in its own table, so links (and identity) survive a restart.
 */
final class Store {

    /** Raised by every write and commit, so live results know to evaluate again. */
    static final AtomicLong VERSION = new AtomicLong();

    /**
     * One store per absolute path is shared by every thread, and its rows are plain objects that
     * any thread may read or change, whereas Realm confines each Realm instance and its managed
     * objects to the thread that opened it and throws IllegalStateException on access from another
     * thread.
     */
    private static final Map<String, Store> STORES = new HashMap<>();
    /** Which store holds an object (by identity); absent for unmanaged objects. */
    private static final Map<Object, Store> OWNERS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    /**
     * Every ordered-collection listener gets this same fixed change set, whatever changed, unlike
     * Realm, which passes the inserted, deleted and changed ranges of that commit.
     */
    private static final OrderedCollectionChangeSet NO_CHANGES = new OrderedCollectionChangeSet() { };
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .registerTypeAdapter(Date.class, new Dates()).create();

    private final ReentrantLock lock = new ReentrantLock();
    private final File file;
    private final Map<Class<?>, ArrayList<Object>> tables = new LinkedHashMap<>();
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    /** The text last written to (or read from) the file. */
    private String saved;

    private Store(File file) {
        this.file = file;
        load();
    }

    static synchronized Store open(File file) {
        Store store = STORES.get(file.getAbsolutePath());
        if (store == null) {
            store = new Store(file);
            STORES.put(file.getAbsolutePath(), store);
        }
        return store;
    }

    static Store of(Object object) {
        return OWNERS.get(object);
    }

    // Transactions

    void begin() {
        lock.lock();
    }

    void commit() {
        try {
            VERSION.incrementAndGet();
            save();
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        } finally {
            lock.unlock();
        }
        // Listeners always run on the main looper, whichever thread committed, whereas Realm calls
        // each listener on the looper thread that registered it.
        new Handler(Looper.getMainLooper()).post(this::fire);
    }

    /** Ends the transaction; changes already made stay in memory (there is no rollback). */
    void cancel() {
        lock.unlock();
    }

    // Writes

    @SuppressWarnings("unchecked")
    <E> E put(E object) {
        // Each write takes the lock itself, so put, create and the deletes work without begin,
        // unlike Realm, which throws IllegalStateException for a write outside a write
        // transaction; such writes also raise VERSION but are saved and announced only at the next
        // commit.
        lock.lock();
        try {
            VERSION.incrementAndGet();
            return (E) copy(object, true);
        } finally {
            lock.unlock();
        }
    }

    <E> E create(Class<E> type) {
        lock.lock();
        try {
            VERSION.incrementAndGet();
            E row = instantiate(type);
            table(type).add(row);
            OWNERS.put(row, this);
            return row;
        } finally {
            lock.unlock();
        }
    }

    void delete(Object row) {
        lock.lock();
        try {
            VERSION.incrementAndGet();
            remove(row);
        } finally {
            lock.unlock();
        }
    }

    void delete(Class<?> type) {
        lock.lock();
        try {
            VERSION.incrementAndGet();
            ArrayList<Object> table = tables.get(type);
            if (table != null) {
                for (Object row : table) {
                    OWNERS.remove(row);
                }
                table.clear();
            }
        } finally {
            lock.unlock();
        }
    }

    void deleteAll() {
        lock.lock();
        try {
            VERSION.incrementAndGet();
            for (ArrayList<Object> table : tables.values()) {
                for (Object row : table) {
                    OWNERS.remove(row);
                }
            }
            tables.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Upserts by primary key: an existing row with the same key is updated in place (its lists keep
     * their identity), else a new row is added; classes without a key always add a row. Nested
     * objects and lists are stored the same way. A nested object whose key is null is its parent's
     * own row; when the parent is updated, such rows it no longer holds are removed.
     */
    @SuppressWarnings("unchecked")
    private Object copy(Object object, boolean topLevel) {
        if (OWNERS.get(object) == this) {
            return object;
        }
        Class<?> type = object.getClass();
        Field key = keyField(type);
        Object id = key == null ? null : get(key, object);
        Object row = key != null && (id != null || topLevel) ? find(type, key, id) : null;
        Set<Object> before = row == null ? null : owned(row);
        if (row == null) {
            row = instantiate(type);
        }
        for (Field field : fields(type)) {
            Object value = copyValue(get(field, object));
            Object old = get(field, row);
            if (old instanceof RealmList && value instanceof RealmList) {
                ((RealmList<Object>) old).clear();
                ((RealmList<Object>) old).addAll((RealmList<Object>) value);
            } else {
                set(field, row, value);
            }
        }
        if (before == null) {
            table(type).add(row);
            OWNERS.put(row, this);
        } else {
            before.removeAll(owned(row));
            for (Object child : before) {
                drop(child);
            }
        }
        return row;
    }

    private Object copyValue(Object value) {
        if (value instanceof RealmModel) {
            return copy(value, false);
        }
        if (value instanceof List) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (List<?>) value) {
                list.add(copyValue(item));
            }
            return list;
        }
        return value;
    }

    private Object find(Class<?> type, Field key, Object id) {
        for (Object row : table(type)) {
            if (Objects.equals(get(key, row), id)) {
                return row;
            }
        }
        return null;
    }

    /** The stored objects without a key value that a row holds directly or in its lists. */
    private Set<Object> owned(Object row) {
        Set<Object> children = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Field field : fields(row.getClass())) {
            Object value = get(field, row);
            for (Object item : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                if (item instanceof RealmModel && OWNERS.get(item) == this) {
                    Field key = keyField(item.getClass());
                    if (key == null || get(key, item) == null) {
                        children.add(item);
                    }
                }
            }
        }
        return children;
    }

    private void drop(Object row) {
        Set<Object> children = owned(row);
        remove(row);
        for (Object child : children) {
            drop(child);
        }
    }

    private void remove(Object row) {
        ArrayList<Object> table = tables.get(row.getClass());
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == row) {
                    table.remove(i);
                    break;
                }
            }
        }
        OWNERS.remove(row);
    }

    private ArrayList<Object> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new ArrayList<>());
    }

    // Reads

    @SuppressWarnings("unchecked")
    <E> List<E> rows(Class<E> type) {
        lock.lock();
        try {
            ArrayList<Object> table = tables.get(type);
            return table == null ? new ArrayList<E>() : new ArrayList<E>((List<E>) (List<?>) table);
        } finally {
            lock.unlock();
        }
    }

    boolean isEmpty() {
        lock.lock();
        try {
            for (ArrayList<Object> table : tables.values()) {
                if (!table.isEmpty()) {
                    return false;
                }
            }
            return true;
        } finally {
            lock.unlock();
        }
    }

    // Listeners: each remembers what it last saw and is called when that differs after a commit.

    void watch(Object owner, Object listener) {
        Watch watch = new Watch(owner, listener);
        watch.seen = fingerprint(owner);
        watches.add(watch);
    }

    /** Removes the owner's listeners: the given one, or all of them when it is null. */
    void unwatch(Object owner, Object listener) {
        watches.removeIf(w -> w.owner == owner && (listener == null || w.listener == listener));
    }

    @SuppressWarnings("unchecked")
    private void fire() {
        for (Watch watch : watches) {
            String now = fingerprint(watch.owner);
            if (now.equals(watch.seen) || !watches.contains(watch)) {
                continue;
            }
            watch.seen = now;
            if (watch.listener instanceof RealmChangeListener) {
                ((RealmChangeListener<Object>) watch.listener).onChange(watch.owner);
            } else {
                ((OrderedRealmCollectionChangeListener<Object>) watch.listener).onChange(watch.owner, NO_CHANGES);
            }
        }
    }

    private String fingerprint(Object owner) {
        List<?> items = owner instanceof RealmResults
                ? new ArrayList<>((RealmResults<?>) owner) : Collections.singletonList(owner);
        StringBuilder text = new StringBuilder();
        lock.lock();
        try {
            for (Object item : items) {
                text.append(System.identityHashCode(item))
                        .append(OWNERS.get(item) == this ? json(item, null) : "deleted").append('\n');
            }
        } finally {
            lock.unlock();
        }
        return text.toString();
    }

    private static final class Watch {
        final Object owner;
        final Object listener;
        String seen;

        Watch(Object owner, Object listener) {
            this.owner = owner;
            this.listener = listener;
        }
    }

    // Persistence

    private void save() throws IOException {
        Map<Object, Integer> index = new IdentityHashMap<>();
        for (ArrayList<Object> table : tables.values()) {
            for (int i = 0; i < table.size(); i++) {
                index.put(table.get(i), i);
            }
        }
        JsonObject all = new JsonObject();
        for (Map.Entry<Class<?>, ArrayList<Object>> table : tables.entrySet()) {
            JsonArray rows = new JsonArray();
            for (Object row : table.getValue()) {
                rows.add(json(row, index));
            }
            all.add(table.getKey().getName(), rows);
        }
        String text = GSON.toJson(all);
        if (text.equals(saved)) {
            return;
        }
        File temp = new File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        saved = text;
    }

    /** Without an index (listener fingerprints), nested objects are written by identity. */
    private JsonObject json(Object row, Map<Object, Integer> index) {
        JsonObject object = new JsonObject();
        for (Field field : fields(row.getClass())) {
            object.add(field.getName(), write(get(field, row), index));
        }
        return object;
    }

    private JsonElement write(Object value, Map<Object, Integer> index) {
        if (value instanceof RealmModel) {
            Integer position = index == null ? Integer.valueOf(System.identityHashCode(value)) : index.get(value);
            return position == null ? JsonNull.INSTANCE : new JsonPrimitive(position);
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object item : (List<?>) value) {
                array.add(write(item, index));
            }
            return array;
        }
        return GSON.toJsonTree(value);
    }

    /** A file that no longer fits the model classes is dropped, as deleteRealmIfMigrationNeeded does. */
    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JsonObject all = JsonParser.parseString(text).getAsJsonObject();
            // Create every row first, so that links can point at rows of any table.
            for (Map.Entry<String, JsonElement> table : all.entrySet()) {
                Class<?> type = Class.forName(table.getKey());
                ArrayList<Object> rows = table(type);
                for (int i = 0; i < table.getValue().getAsJsonArray().size(); i++) {
                    rows.add(instantiate(type));
                }
            }
            for (Map.Entry<String, JsonElement> table : all.entrySet()) {
                ArrayList<Object> rows = tables.get(Class.forName(table.getKey()));
                JsonArray stored = table.getValue().getAsJsonArray();
                for (int i = 0; i < rows.size(); i++) {
                    JsonObject object = stored.get(i).getAsJsonObject();
                    for (Field field : fields(rows.get(i).getClass())) {
                        if (object.has(field.getName())) {
                            set(field, rows.get(i), read(object.get(field.getName()), field.getGenericType()));
                        }
                    }
                    OWNERS.put(rows.get(i), this);
                }
            }
            saved = text;
        } catch (Exception e) {
            for (ArrayList<Object> rows : tables.values()) {
                for (Object row : rows) {
                    OWNERS.remove(row);
                }
            }
            tables.clear();
        }
    }

    private Object read(JsonElement json, Type type) {
        if (json.isJsonNull()) {
            return null;
        }
        Class<?> raw = raw(type);
        if (RealmModel.class.isAssignableFrom(raw)) {
            return tables.get(raw).get(json.getAsInt());
        }
        if (List.class.isAssignableFrom(raw)) {
            Type itemType = ((ParameterizedType) type).getActualTypeArguments()[0];
            boolean models = RealmModel.class.isAssignableFrom(raw(itemType));
            RealmList<Object> list = new RealmList<>();
            for (JsonElement item : json.getAsJsonArray()) {
                Object value = read(item, itemType);
                // a link to a row deleted before the save was written as null: leave it out
                if (value != null || !models) {
                    list.add(value);
                }
            }
            return list;
        }
        return GSON.fromJson(json, type);
    }

    private static Class<?> raw(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof WildcardType) {
            return raw(((WildcardType) type).getUpperBounds()[0]);
        }
        return (Class<?>) type;
    }

    private static final class Dates implements JsonSerializer<Date>, JsonDeserializer<Date> {
        @Override
        public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(date.getTime());
        }

        @Override
        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            return new Date(json.getAsLong());
        }
    }

    // Reflection over the stored fields: declared fields of the class and its superclasses, private
    // ones included, except static, transient and @Ignore fields.

    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = t; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            return fields;
        });
    }

    private static Field keyField(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /** The value of a row's field by its declared name, as queries and sorts use it. */
    static Object value(Object row, String fieldName) {
        for (Field field : fields(row.getClass())) {
            if (field.getName().equals(fieldName)) {
                return get(field, row);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + row.getClass().getName());
    }

    private static Object get(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object row, Object value) {
        try {
            field.set(row, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E instantiate(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
