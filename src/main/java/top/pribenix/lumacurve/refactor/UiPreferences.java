/*
 * Opens the app's private UI preferences store and, on first use, folds in values from three older
 * store names. A flag key marks the merge done so later calls return the store at once, and
 * synchronized keeps two threads in one process from merging together.
 */
package top.pribenix.lumacurve.refactor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class UiPreferences {
    static final String NAME = "refactor.MainActivity";
    static final String MIGRATED = "stable_interface_store_v1";
    static final String LEGACY_NOTICE_ACK = "settings_notice_acknowledged_v1";

    // Opens the UI store, copying over keys from older store names once; existing keys win.
    static synchronized SharedPreferences open(Context context) {
        SharedPreferences store = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (store.getBoolean(MIGRATED, false)) return store;
        Map<String, ?> current = store.getAll();
        // Seeding with this store's own keys makes its values win; after that add() rejects any
        // key already taken, so among old stores the first name listed wins.
        HashSet<String> kept = new HashSet<>(current.keySet());
        // The notice acknowledgement is ORed across all stores instead, so one true anywhere ends
        // up true even if this store held false.
        boolean notice = store.getBoolean(LEGACY_NOTICE_ACK, false);
        SharedPreferences.Editor editor = store.edit();
        String[] names = {"Launcher", context.getPackageName() + ".Launcher", context.getPackageName() + ".refactor.MainActivity"};
        for (String name : names) {
            SharedPreferences old = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            notice |= old.getBoolean(LEGACY_NOTICE_ACK, false);
            for (Map.Entry<String, ?> entry : old.getAll().entrySet()) {
                String key = entry.getKey();
                // The flag is skipped here because it is written explicitly at the end.
                if (key.equals(MIGRATED) || !kept.add(key)) continue;
                Object value = entry.getValue();
                if (value instanceof String) editor.putString(key, (String) value);
                else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else if (value instanceof Integer) editor.putInt(key, (Integer) value);
                else if (value instanceof Long) editor.putLong(key, (Long) value);
                else if (value instanceof Float) editor.putFloat(key, (Float) value);
                else if (value instanceof Set<?>) {
                    HashSet<String> values = new HashSet<>();
                    // Only String members are copied; other set items are dropped.
                    for (Object item : (Set<?>) value) if (item instanceof String) values.add((String) item);
                    editor.putStringSet(key, values);
                }
            }
        }
        // A single apply() writes copies, notice and flag together, in memory at once and to disk
        // in the background.
        editor.putBoolean(LEGACY_NOTICE_ACK, notice).putBoolean(MIGRATED, true).apply();
        return store;
    }
}
