/*
 * Static helpers keep offline actions in one private SharedPreferences file. Each entry is keyed
 * by a random UUID and holds a JSON string of label and epoch milliseconds. create only builds the
 * object and save stores it. getAll reads every entry back sorted by date, isSendable filters by
 * label and age, and remove deletes one by id.
 */
package jp.co.valvilio.reward.rewardsdk.data.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.data.store.model.OfflineAction;

/**
 * The actions kept offline, one stored entry each, until the next ONLINE status sends them.
 */
public class ActionStore {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("jp.co.valvilio.rewardsdk.offline", Context.MODE_PRIVATE);
    }

    public static int count(Context context) {
        // Counts every stored key, whether sendable or not.
        return preferences(context).getAll().size();
    }

    public static OfflineAction create(Context context, String label, Date date) {
        // Nothing is written until save is called with the result.
        return new OfflineAction(UUID.randomUUID().toString(), label, date);
    }

    public static void save(Context context, OfflineAction action) {
        try {
            String value = new JSONObject().put("label", action.getLabel())
                    .put("time", action.getDate().getTime()).toString();
            // The id is the key, so saving the same action again replaces its entry instead of
            // adding one.
            preferences(context).edit().putString(action.getId(), value).apply();
        } catch (JSONException e) {
            // label and time always make a JSON object
        }
    }

    /**
     * The stored actions, oldest first.
     */
    public static List<OfflineAction> getAll(Context context) {
        List<OfflineAction> actions = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
            try {
                JSONObject value = new JSONObject(String.valueOf(entry.getValue()));
                actions.add(new OfflineAction(entry.getKey(), value.getString("label"),
                        new Date(value.getLong("time"))));
            } catch (JSONException e) {
                // An entry that is not valid JSON, or lacks label or time, is still returned with
                // a null label and the epoch as its date. It sorts first, and isSendable rejects
                // it, so only remove clears it.
                actions.add(new OfflineAction(entry.getKey(), null, new Date(0)));
            }
        }
        // The sort is stable, but entries with equal dates keep the preferences map's iteration
        // order, which is not defined.
        actions.sort(Comparator.comparing(OfflineAction::getDate));
        return actions;
    }

    /**
     * An action is sent when it has a label and is younger than the configured number of days.
     */
    public static boolean isSendable(Context context, OfflineAction action) {
        // The setting is parsed on each call; a missing or non-numeric value throws
        // NumberFormatException.
        long days = Long.parseLong(RewardConfig.getInstance().getValue("rewardactionofflinedays"));
        // With 7 days the limit is 604800000 ms: an action tracked 8 days ago fails, one tracked 6
        // days ago passes, and a future date gives a negative age and passes.
        return action.getLabel() != null
                && System.currentTimeMillis() - action.getDate().getTime() < TimeUnit.DAYS.toMillis(days);
    }

    public static void remove(Context context, String id) {
        preferences(context).edit().remove(id).apply();
    }
}
