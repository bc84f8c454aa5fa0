/*
 * convertTaskAndHistoryJson copies the page and passes each entry of "results" through
 * convertTask. convertTask gathers the task's items from one of three sources into a new array,
 * normalises each one with convertItem, then fills a missing title and ratio from those items.
 * itemOfSingleTask builds the lone item out of the task's own fields before the same
 * normalisation. itemName and isBlank serve the title fallback, and no state is kept between
 * calls.
 */
package com.ralrano.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a page of the learner's tasks or history (v2 "ongoing-plan" and history lists, or a
 * single task wrapped by the caller as a one-item page) into the one shape the task and history
 * lists read:
 * <pre>
 * {count, next, previous, results: [
 *     {id, title, ratio, status, ..., content: [               one group per task
 *         {id, type, status, ratio, content: {...}}, ...]}]}   one child per item of the task
 * </pre>
 * A task's items may come as that "content" array already, as its sub-tasks under "children",
 * or, for a task of one item, as a single "content" object with the item's fields (type, status,
 * ratio) on the task itself; each becomes the "content" array. An item's type may also come as
 * "content_type" or inside its content object. A task without a title takes its name (or its
 * first item's name), and one without a ratio the mean of its items' ratios. Everything else is
 * passed on unchanged; the input itself is not modified.
 */
public class JSONDataConverter {

    private static final String TAG = "JSONDataConverter";

    private JSONDataConverter() {
    }

    /** The converted page, or null when there is none or it cannot be read. */
    public static JSONObject convertTaskAndHistoryJson(JSONObject page) {
        if (page == null) {
            return null;
        }
        try {
            // Reparsing the text makes a deep copy, so all later changes touch only the copy's
            // tasks and never the caller's page.
            JSONObject converted = new JSONObject(page.toString());
            JSONArray results = converted.optJSONArray("results");
            if (results != null) {
                // Entries of "results" that are not objects are dropped, so the new list can be
                // shorter than the input.
                JSONArray groups = new JSONArray();
                for (int i = 0; i < results.length(); i++) {
                    JSONObject task = results.optJSONObject(i);
                    if (task != null) {
                        groups.put(convertTask(task));
                    }
                }
                // A page without a "results" array comes back as an unchanged copy.
                converted.put("results", groups);
            }
            return converted;
        } catch (JSONException e) {
            Log.w(TAG, "unreadable task page: " + e);
            return null;
        }
    }

    private static JSONObject convertTask(JSONObject task) throws JSONException {
        JSONArray items = new JSONArray();
        // The sources are tried in order: a "content" array, then a "content" object, and only
        // when content is neither of these, "children".
        Object content = task.opt("content");
        if (content instanceof JSONArray) {
            JSONArray array = (JSONArray) content;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    items.put(convertItem(item));
                }
            }
        } else if (content instanceof JSONObject) {
            items.put(itemOfSingleTask(task, (JSONObject) content));
        } else {
            JSONArray children = task.optJSONArray("children");
            if (children != null) {
                for (int i = 0; i < children.length(); i++) {
                    JSONObject child = children.optJSONObject(i);
                    if (child != null) {
                        items.put(convertItem(child));
                    }
                }
            }
        }
        // "children" is always removed, even when "content" supplied the items. "content" then
        // becomes the new array, which is empty when no source was found.
        task.remove("children");
        task.put("content", items);

        // The title falls back from title to name to the first item's name; if all of them are
        // blank, nothing is set.
        if (isBlank(task.optString("title"))) {
            String title = task.optString("name");
            if (isBlank(title) && items.length() > 0) {
                title = itemName(items.optJSONObject(0));
            }
            if (!isBlank(title)) {
                task.put("title", title);
            }
        }
        // A ratio is added only when the key is absent, so a present one, even a JSON null, is
        // kept. The mean is rounded: ratios 100, 50 and 0 give 50, and 100 and 45 give 72.5, which
        // rounds to 73.
        if (!task.has("ratio") && items.length() > 0) {
            int sum = 0;
            for (int i = 0; i < items.length(); i++) {
                // Every entry is an object, because only objects were added above; an item with no
                // ratio already carries 0.
                sum += items.optJSONObject(i).optInt("ratio", 0);
            }
            task.put("ratio", Math.round((float) sum / items.length()));
        }
        return task;
    }

    /** A one-item task: the item is the task's content with the task's own item fields. */
    private static JSONObject itemOfSingleTask(JSONObject task, JSONObject content)
            throws JSONException {
        JSONObject item = new JSONObject();
        // put with a null value stores nothing, so a task without an id gives an item without one.
        item.put("id", task.opt("id"));
        copyIfPresent(task, item, "status");
        copyIfPresent(task, item, "ratio");
        copyIfPresent(task, item, "type");
        copyIfPresent(task, item, "content_type");
        item.put("content", content);
        // The built item then gets the same type and ratio defaults as any other item.
        return convertItem(item);
    }

    private static JSONObject convertItem(JSONObject item) throws JSONException {
        // The type falls back from type to content_type to the type inside the content object;
        // content_type itself is left in place.
        if (isBlank(item.optString("type"))) {
            String type = item.optString("content_type");
            JSONObject content = item.optJSONObject("content");
            if (isBlank(type) && content != null) {
                type = content.optString("type");
            }
            if (!isBlank(type)) {
                item.put("type", type);
            }
        }
        // A missing ratio becomes 0, so the task's mean counts that item as not started.
        if (!item.has("ratio")) {
            item.put("ratio", 0);
        }
        return item;
    }

    /** An item's name as the lists show it: a course's title, otherwise its content's name. */
    private static String itemName(JSONObject item) {
        // A null item, or one without a content object, has no name and gives "".
        JSONObject content = item == null ? null : item.optJSONObject("content");
        if (content == null) {
            return "";
        }
        JSONObject inner = content.optJSONObject("content");
        // A course keeps its title one level deeper, in content.content.title.
        if ("course".equals(item.optString("type")) && inner != null) {
            return inner.optString("title");
        }
        String name = content.optString("name");
        // The content's name is used first, then its title; a blank name includes the text "null".
        return isBlank(name) ? content.optString("title") : name;
    }

    private static void copyIfPresent(JSONObject from, JSONObject to, String name)
            throws JSONException {
        // The value is copied as it is, a JSON null included, only when the key exists.
        if (from.has(name)) {
            to.put(name, from.get(name));
        }
    }

    private static boolean isBlank(String text) {
        // "null" counts as blank, because optString renders a JSON null as that text.
        return text == null || text.trim().length() == 0 || "null".equals(text);
    }
}
