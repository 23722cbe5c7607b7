/*
 * Reshapes a paged task list JSON into a flatter form. count, next and previous are copied, and
 * each result keeps a fixed set of fields. Each result's content array is rebuilt so that a course
 * item with a non-empty inner content array becomes one entry per element of that array. Other
 * content items, and courses whose inner array is empty or missing, are copied as they are. A null
 * input gives null, and an exception during the rebuild is printed and the partly filled object is
 * returned.
 */
package com.ralrano.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONDataConverter {

    public static JSONObject convertTaskAndHistoryJson(JSONObject dataSrc) {
        JSONObject targetObj = null;
        if(null == dataSrc) {
            targetObj = null;
        } else {
            targetObj = new JSONObject();
            try {
                // optInt gives 0 and optString an empty string for a missing key, so these three
                // fields are written even when the source lacks them.
                targetObj.put("count", dataSrc.optInt("count"));
                targetObj.put("next", dataSrc.optString("next"));
                targetObj.put("previous", dataSrc.optString("previous"));
                JSONArray targetResults = new JSONArray();
                // results must be present. If it is missing, datas.length() throws, the catch ends
                // the rebuild, and the returned object has count, next and previous but no
                // results.
                JSONArray datas = dataSrc.optJSONArray("results");
                // 循环results数组
                for(int i = 0; i < datas.length(); i++) {
                    JSONObject targetResult = new JSONObject();
                    // opt returns null for a missing field, and put with a null value removes the
                    // key, so absent source fields stay absent instead of becoming JSON null.
                    targetResult.put("id", datas.optJSONObject(i).opt("id"));
                    targetResult.put("status", datas.optJSONObject(i).opt("status"));
                    targetResult.put("ratio", datas.optJSONObject(i).opt("ratio"));
                    targetResult.put("last_update_time", datas.optJSONObject(i).opt("last_update_time"));
                    targetResult.put("task", datas.optJSONObject(i).opt("task"));
                    targetResult.put("release_time", datas.optJSONObject(i).opt("release_time"));
                    targetResult.put("expired_time", datas.optJSONObject(i).opt("expired_time"));
                    targetResult.put("type", datas.optJSONObject(i).opt("type"));
                    targetResult.put("category", datas.optJSONObject(i).opt("category"));
                    targetResult.put("plan_settop", datas.optJSONObject(i).opt("plan_settop"));
                    targetResult.put("title", datas.optJSONObject(i).opt("title"));
                    targetResult.put("urgency", datas.optJSONObject(i).opt("urgency"));
                    targetResult.put("create_time", datas.optJSONObject(i).opt("create_time"));
                    targetResult.put("finish_time", datas.optJSONObject(i).opt("finish_time"));
                    targetResult.put("order_control", datas.optJSONObject(i).opt("order_control"));
                    targetResult.put("invalid", datas.optJSONObject(i).opt("invalid"));
                    targetResult.put("plan_type", datas.optJSONObject(i).opt("plan_type"));
                    targetResult.put("depends", datas.optJSONObject(i).opt("depends"));
                    JSONArray targetContents = new JSONArray();
                    JSONArray contents = datas.optJSONObject(i).optJSONArray("content");
                    // 循环content数组
                    for(int j = 0; j < contents.length(); j++) {
                        // Only items whose type is exactly "course" are split.
                        String tmpType = contents.optJSONObject(j).optString("type");
                        if("course".equals(tmpType)) {
                            JSONObject tmpContent = contents.optJSONObject(j).optJSONObject("content");
                            JSONArray tmpContents = tmpContent.optJSONArray("content");
                            // 将课程内容数组拆分重构
                            if (null != tmpContents && tmpContents.length() > 0) {
                                for(int k = 0; k < tmpContents.length(); k++) {
                                    JSONObject targetContent = new JSONObject();
                                    // Each split entry repeats the item's id, status, ratio and
                                    // type. Its content wraps the course id, name, big_cover and
                                    // category around one inner element. For example, a course
                                    // with three inner elements becomes three entries that differ
                                    // only in content.content.
                                    targetContent.put("id", contents.optJSONObject(j).opt("id"));
                                    targetContent.put("status", contents.optJSONObject(j).opt("status"));
                                    targetContent.put("ratio", contents.optJSONObject(j).opt("ratio"));
                                    targetContent.put("type", contents.optJSONObject(j).opt("type"));
                                    JSONObject tmpObj = new JSONObject();
                                    tmpObj.put("id", tmpContent.opt("id"));
                                    tmpObj.put("name", tmpContent.opt("name"));
                                    tmpObj.put("big_cover", tmpContent.opt("big_cover"));
                                    tmpObj.put("category", tmpContent.opt("category"));
                                    tmpObj.put("content", tmpContents.opt(k));
                                    targetContent.put("content", tmpObj);
                                    targetContents.put(targetContent);
                                }
                            } else {
                                // An empty or missing inner array leaves the course item unsplit.
                                targetContents.put(contents.optJSONObject(j));
                            }
                        } else {
                            // Non-course items are appended unchanged, so source order is kept,
                            // with split entries taking the place of their course.
                            targetContents.put(contents.optJSONObject(j));
                        }
                    }
                    // The rebuilt array replaces the source's content field in the output result.
                    targetResult.put("content", targetContents);
                    targetResults.put(targetResult);
                }
                targetObj.put("results", targetResults);
            } catch (Exception e) {
                // The partly built object is still returned after a failure, so a non-null result
                // does not prove that every result was converted.
                e.printStackTrace();
            }
        }
        return targetObj;
    }
}
