/*
 * Keeps a serializable list of raw JSON strings, each identified by the value of its result_id
 * field. Adding a string first looks up and removes any entry with the same result id, so the list
 * holds one entry per id. Lookups and deletes find an entry by parsing each stored string in list
 * order. Parse errors are printed and swallowed rather than thrown.
 */
package com.ralrano.model.exam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ExamOrSurveyCacheEntity implements Serializable {

    private static final long serialVersionUID = 2459209867154501823L;

    public static final String TYPE = "type";
    public static final String RESULT_ID = "result_id";
    public static final String JSON_DATA = "json_data";
    public static final String SAVE_TIME = "save_time";

    /**
     * Entries are kept as raw JSON text and parsed again on every lookup.
     */
    private List<String> mCacheObjects = new ArrayList<>();

    public List<String> getCacheObjects() {
        return mCacheObjects;
    }

    public void addCacheObject(String jsonStr) {
        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                if (jsonObj != null) {
                    // Replace any cached entry that has the same result id
                    String resultId = jsonObj.optString(RESULT_ID);
                    String object = getObjectFromResultId(resultId);
                    if (object != null) {
                        mCacheObjects.remove(object);
                    }
                    // The new string is appended, so a replaced entry moves to the end of the
                    // list.
                    mCacheObjects.add(jsonStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or unknown id leaves the list unchanged.
     */
    public void deleteObjectFromResultId(String resultId) {
        try {
            String object = getObjectFromResultId(resultId);
            if (object != null) {
                mCacheObjects.remove(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getObjectFromResultId(String resultId) {
        String rslt = null;
        if (resultId != null) {
            try {
                // The first match wins, and a stored string that fails to parse ends the whole
                // search with null.
                for (int i = 0; i < mCacheObjects.size(); i++) {
                    String jsonStr = mCacheObjects.get(i);
                    if (resultId.equals(new JSONObject(jsonStr).optString(RESULT_ID))) {
                        rslt = jsonStr;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rslt;
    }

}
