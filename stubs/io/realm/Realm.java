// Stand-in for Realm's database (io.realm): the served Realm ships only Android native libraries,
// which do not load on the JVM. It keeps the objects in memory for the life of the process and has
// only the members that the app calls.
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Realm {

    private static final List<RealmObject> objects = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    // A new process starts with an empty store.
    public static void init(Context context) {
        synchronized (objects) {
            objects.clear();
        }
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> all = new ArrayList<>();
        synchronized (objects) {
            for (RealmObject object : objects) {
                if (clazz.isInstance(object)) {
                    all.add(clazz.cast(object));
                }
            }
        }
        return new RealmQuery<>(all);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (objects) {
            transaction.execute(this);
        }
    }

    /**
     * Returns the argument itself, even outside a transaction. Realm returns a managed copy and
     * throws there.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (objects) {
            objects.add(object);
        }
        return object;
    }

    public void close() {
    }
}
