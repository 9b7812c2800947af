/*
 * Collects conditions into nested AND/OR groups and tests them against the store's rows only when
 * results are read, so findAll and findAllAsync give results that follow later writes, while
 * findFirst, max and count read the store at the call.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for Realm's query: conditions on the models' fields, joined by AND unless or() stands
 * between them, with beginGroup()/endGroup() for brackets. Each method adds to this query and
 * returns it.
 */
public class RealmQuery<E> {
    interface Source<E> {
        List<E> rows();
    }

    interface Condition {
        boolean test(Object row);
    }

    /** Alternatives (joined by or) of conjunctions (joined by and). */
    private static final class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<>());
        }

        @Override
        public boolean test(Object row) {
            for (List<Condition> all : alternatives) {
                boolean ok = true;
                for (Condition condition : all) {
                    ok &= condition.test(row);
                }
                if (ok) {
                    return true;
                }
            }
            return false;
        }
    }

    final Store store;
    private final Source<E> source;
    private final Deque<Group> groups = new ArrayDeque<>();

    RealmQuery(Store store, Class<E> type, Source<E> source) {
        this.store = store;
        this.source = source != null ? source : () -> {
            List<E> rows = new ArrayList<>();
            for (RealmObject object : store.all(type)) {
                rows.add(type.cast(object));
            }
            return rows;
        };
        groups.push(new Group());
    }

    private RealmQuery<E> add(Condition condition) {
        List<List<Condition>> alternatives = groups.peek().alternatives;
        alternatives.get(alternatives.size() - 1).add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String field, Object value) {
        return add(row -> Values.same(Store.get(row, field), value));
    }

    public RealmQuery<E> notEqualTo(String field, Object value) {
        return add(row -> !Values.same(Store.get(row, field), value));
    }

    public RealmQuery<E> greaterThan(String field, long value) {
        return add(row -> Values.compare(Store.get(row, field), value) > 0);
    }

    public RealmQuery<E> contains(String field, String text) {
        return add(row -> String.valueOf(Store.get(row, field)).contains(text));
    }

    public RealmQuery<E> beginsWith(String field, String text) {
        return add(row -> String.valueOf(Store.get(row, field)).startsWith(text));
    }

    public RealmQuery<E> endsWith(String field, String text) {
        return add(row -> String.valueOf(Store.get(row, field)).endsWith(text));
    }

    public RealmQuery<E> in(String field, Object[] values) {
        final List<Object> list = Arrays.asList(values);
        return add(row -> {
            Object value = Store.get(row, field);
            for (Object candidate : list) {
                if (Values.same(value, candidate)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(groups.pop());
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    /** The rows that match now, in stored order. */
    List<E> matches() {
        Group all = groups.getLast();
        List<E> rows = new ArrayList<>();
        for (E row : source.rows()) {
            if (all.test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, new ArrayList<>(), true);
    }

    /** Results that are empty until loaded; their listeners hear of the load on the main looper. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(this, new ArrayList<>(), false);
    }

    public E findFirst() {
        List<E> rows = matches();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The largest value of the field, or null when no row matches. */
    public Number max(String field) {
        Number max = null;
        for (E row : matches()) {
            Number value = (Number) Store.get(row, field);
            if (max == null || Values.compare(value, max) > 0) {
                max = value;
            }
        }
        return max;
    }

    public long count() {
        return matches().size();
    }

    /**
     * Always true here, even after the Realm is closed, whereas Realm reports a query on a closed
     * instance as invalid.
     */
    public boolean isValid() {
        return true;
    }
}
