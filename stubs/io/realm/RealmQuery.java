// Stand-in for Realm's io.realm.RealmQuery (see Realm.java): matches the stored objects' fields.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final List<E> all;
    private List<E> matches;
    private boolean or;

    RealmQuery(List<E> all) {
        this.all = all;
        this.matches = all;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return match(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return match(fieldName, value);
    }

    // The next condition widens the matches instead of narrowing them.
    public RealmQuery<E> or() {
        or = true;
        return this;
    }

    /**
     * The results are a copy of the matches at this moment, unlike Realm's, which are live and
     * follow later changes to the stored objects.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(matches);
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Values are compared with Objects.equals, so a value of another type than the field just
     * matches nothing, whereas Realm rejects a field of the wrong type with an exception.
     */
    private RealmQuery<E> match(String fieldName, Object value) {
        List<E> result = new ArrayList<>(or ? matches : new ArrayList<E>());
        for (E object : or ? all : matches) {
            if (Objects.equals(value, RealmResults.get(object, fieldName)) && !result.contains(object)) {
                result.add(object);
            }
        }
        matches = result;
        or = false;
        return this;
    }
}
