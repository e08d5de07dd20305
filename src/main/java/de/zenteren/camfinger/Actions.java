/*
 * Actions wraps a list of Action and offers query-style steps (ofType, after, before, filter,
 * unique, add), each of which builds a new Actions instead of changing this one. forEach, actAll
 * and map consume the list. fromPrefs is the usual entry point, and it reuses its last snapshot
 * while the stored list keeps the same size. Each instance remembers its ofType results per Type,
 * so a repeated query on the same instance does not rescan the list.
 */
package de.zenteren.camfinger;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.zenteren.camfinger.Action.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class Actions {

    /**
     * Starts as an empty list, so while Prefs holds no actions fromPrefs keeps returning this
     * instance.
     */
    @NonNull
    private static Actions lastFromPrefs = Actions.from(new LinkedList<>());
    private static final int typeCount = Type.values().length;
    @NonNull
    private HashMap<Type, Actions> typeCache = new HashMap<>(typeCount);
    @NonNull
    private final List<Action> elements;

    /**
     * Stores the list itself without copying, and from() passes callers' lists straight through.
     */
    private Actions(@NonNull final List<Action> elements) {
        this.elements = elements;
    }

    /**
     * First element, or Action.EMPTY when the list is empty.
     */
    @NonNull
    private Action any() {
        return exist() ? getElements().get(0) : Action.EMPTY;
    }

    @NonNull
    public static Actions from(@NonNull final List<Action> actions) {
        return new Actions(actions);
    }

    /**
     * Creates a new Actions object from preferences.
     * @return [[Actions]]
     */
    @NonNull
    public static Actions fromPrefs() {
        final List<Action> actions = Prefs.getInstance().getActions();
        // Only the sizes are compared: with 3 stored actions and a 3-element snapshot, the old
        // snapshot is returned as is; otherwise the list is copied into a new ArrayList, which
        // becomes the new snapshot.
        if (actions.size() == lastFromPrefs.elements.size()) {
            return lastFromPrefs;
        } else {
            lastFromPrefs = from(new ArrayList<>(actions));
            return lastFromPrefs;
        }
    }

    @NonNull
    public Actions actAll() {
        for (final Action action : elements) {
            action.act();
        }
        return this;
    }

    @NonNull
    public Actions add(@NonNull final Action action) {
        // Copies into a new list one slot larger, so the receiver keeps its elements unchanged.
        final ArrayList<Action> newActions = new ArrayList<>(elements.size() + 1);
        newActions.addAll(getElements());
        newActions.add(action);
        return from(newActions);
    }

    @NonNull
    public Actions add(@NonNull final Actions actions) {
        final List<Action> other = actions.getElements();
        final ArrayList<Action> newActions = new ArrayList<>(elements.size() + other.size());
        newActions.addAll(getElements());
        newActions.addAll(other);
        return from(newActions);
    }

    @NonNull
    public Actions after(final int id) {
        final ArrayList<Action> newActions = new ArrayList<>(elements.size());
        for (final Action action : elements) {
            // Strictly greater: after(5) keeps ids 6 and up and drops 5 itself; before mirrors
            // this with strictly less.
            if (action.id > id) {
                newActions.add(action);
            }
        }
        return from(newActions);
    }

    @NonNull
    public Actions before(final int id) {
        final ArrayList<Action> newActions = new ArrayList<>(elements.size());
        for (final Action action : elements) {
            if (action.id < id) {
                newActions.add(action);
            }
        }
        return from(newActions);
    }

    public int count() {
        return getElements().size();
    }

    public boolean exist() {
        return count() > 0;
    }

    @NonNull
    public Actions filter(@NonNull final Filter filter) {
        final ArrayList<Action> newActions = new ArrayList<>(elements.size());
        for (final Action action : elements) {
            if (filter.keep(action)) {
                newActions.add(action);
            }
        }
        return from(newActions);
    }

    @NonNull
    public Actions forEach(@NonNull final Callback callback) {
        for (final Action action : elements) {
            callback.handle(action);
        }
        return this;
    }

    @NonNull
    public List<Action> getElements() {
        return elements;
    }


    @NonNull
    public <T> List<T> map(@NonNull final MapFunction<T> fn) {
        final List<T> result = new ArrayList<>(elements.size());
        for (final Action action : elements) {
            result.add(fn.map(action));
        }
        return result;
    }

    @NonNull
    public Actions ofType(@NonNull final Type type) {
        {
            // The first call for a type scans the list and caches the result, so calling
            // ofType(PATTERN_DONE) twice returns the very same Actions object.
            final Actions cached = typeCache.get(type);
            if (cached != null) {
                return cached;
            }
        }
        final ArrayList<Action> filtered = new ArrayList<>(elements.size());
        for (final Action action : elements) {
            if (action.type.equals(type)) {
                filtered.add(action);
            }
        }
        final Actions ret = from(filtered);
        typeCache.put(type, ret);
        return ret;
    }

    @Override
    @NonNull
    public String toString() {
        // Each element appears as its toJson text, so the result reads as a JSON array.
        return "[" + TextUtils.join(", ", map(Action::toJson)) + "]";
    }

    /**
     * Returns a new [[Actions]] object with only unique elements, compared to the results returned by `getter`.
     * @param getter [[ValueGetter]]
     * @return [[Actions]]
     */
    @NonNull
    public Actions unique(final @NonNull ValueGetter getter) {
        // Keeps the first action for each value in list order and drops later ones with an equal
        // value; a null value counts as one value of its own.
        final ArrayList<Action> uniqueElements = new ArrayList<>(elements.size());
        final HashSet<String> seenValues = new HashSet<>();
        for (final Action action : elements) {
            final String value = getter.getValue(action);
            if (!seenValues.contains(value)) {
                seenValues.add(value);
                uniqueElements.add(action);
            }
        }
        return from(uniqueElements);
    }

    public interface Callback {
        void handle(@NonNull final Action action);
    }

    public interface Filter {
        boolean keep(@NonNull final Action action);
    }

    public interface MapFunction<T> {
        T map(@NonNull final Action action);
    }

    public interface ValueGetter {
        String getValue(@NonNull final Action action);
    }
}
