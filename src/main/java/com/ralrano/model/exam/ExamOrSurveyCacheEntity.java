/*
 * Keeps a list of JSON strings keyed by their "result_id" field: adding an entry first removes
 * every entry with the same id, and every read hands out a copy.
 */
package com.ralrano.model.exam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Exam and survey answers that could not be submitted, kept in the ACache under
 * Constants.EXAM_SURVEY_CACHE_KEY until NetStateService submits them. Each entry is the JSON text
 * of one submission: "type" (0 exam, 1 survey), "result_id", "json_data" (the answers) and
 * "save_time".
 */
public class ExamOrSurveyCacheEntity implements Serializable {

    /**
     * A fixed version id keeps an entity already written to the cache readable while its fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private List<String> cacheObjects = new ArrayList<String>();

    /**
     * A copy of the entries, so a caller may delete entries while it walks the returned list.
     */
    public List<String> getCacheObjects() {
        return new ArrayList<String>(cacheObjects);
    }

    /**
     * Adds the JSON text of one submission; an earlier entry with the same "result_id" is
     * replaced, so one result is never submitted twice.
     */
    public void addCacheObject(String jsonStr) {
        try {
            // Text that is not JSON throws here and is never stored. An entry without "result_id"
            // uses the empty id and replaces other entries that lack it.
            deleteObjectFromResultId(new JSONObject(jsonStr).optString("result_id"));
        } catch (Exception e) {
            return;
        }
        cacheObjects.add(jsonStr);
    }

    /**
     * Drops every entry whose "result_id" equals resultId.
     */
    public void deleteObjectFromResultId(String resultId) {
        // The loop walks from the end, so removing index i leaves the indices still to visit
        // unchanged.
        for (int i = cacheObjects.size() - 1; i >= 0; i--) {
            String jsonStr = cacheObjects.get(i);
            if (jsonStr == null) {
                cacheObjects.remove(i);
                continue;
            }
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                if (jsonObj.optString("result_id").equals(resultId)) {
                    cacheObjects.remove(i);
                }
            } catch (Exception e) {
                // An entry that is no JSON can never be submitted; drop it too.
                cacheObjects.remove(i);
            }
        }
    }
}
