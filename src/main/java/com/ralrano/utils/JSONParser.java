/*
 * Fills plain objects from org.json trees by reflection. Each public field's name is read as a
 * lookup path, with the character '1' separating nesting levels. parseResponse creates the target
 * instance and hands it to fillParameters. fillParameters walks every public field, resolves its
 * path against the JSON, and writes a String, a boolean or a newly built array; non-String array
 * elements are filled by calling fillParameters again on the element class. Three helpers turn a
 * missing or mistyped key into null instead of an exception, and the nested static classes are the
 * target shapes whose field names double as JSON paths.
 */
package com.ralrano.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
    // 动态地根据 Entity 类 自动填充 Field

    public static <T> T parseResponse(Class<T> entityClass,JSONObject response)  {
        // Returns a filled instance, or null in two cases: the class cannot be built through its
        // no-arg constructor, or fillParameters throws. In the second case the error is printed
        // and the partly filled object is dropped rather than returned.
        T result = null;
        try {
            result = entityClass.newInstance();
        } catch (Exception e) {
            return result;
        }
        try {
            fillParameters(entityClass, response, result);
        } catch (Exception e) {
            e.printStackTrace();
            result=null;
        }
        return result;
    }

    /**
     * Writes into result and returns it, creating result when it is null, as the recursive
     * array-element call does. Fields come from getFields, so only public ones are seen, inherited
     * public fields included. Any failure during the walk is printed and rethrown as
     * JSONException, so one bad field aborts the whole fill.
     */
    public static <T> T fillParameters(Class<T> entityClass,JSONObject response,T result) throws JSONException
    {
        if(result==null)
        {
            try {
                result = entityClass.newInstance();
            } catch (Exception e) {
                // Instantiation failures are wrapped so callers only ever handle JSONException
                // from this method.
                throw new JSONException(e.getMessage());
            }
        }
    	try
		{
            for (Field field : entityClass.getFields())
            {
                String name = field.getName();
                // Scalar fields: the path prefix selects the object holding the value and the last
                // segment is its key. A name without '1' leaves child as the response itself.
                if(!field.getType().isArray())
                {
                    // Example: content1content_txt splits into [content, content_txt], so the
                    // value is read from response.content.content_txt. Because every '1' acts as a
                    // separator, a JSON key that itself contains the digit 1 cannot be reached.
                    String[] path = name.split("1");
                    JSONObject child = response;
                    for (int i = 0; i < path.length - 1; i++)
                    {
                        child = getSafeObject(child, path[i]);
                        if (child != null)
                        {
                            continue;
                        }
                        else
                        {
                            // When a step is not an object, an array of that name is looked up on
                            // the top-level response, not on the current child. The first element
                            // object that has the final key becomes child, and elements that are
                            // not objects are skipped. With no such array the walk stops with
                            // child null.
                            JSONArray childarray = getSafeArray(response,
                                    path[i]);

                            if (childarray != null) {
                                for (int j = 0; j < childarray.length(); j++) {
                                    try {
                                        JSONObject childobject = childarray
                                                .getJSONObject(j);
                                        if (childobject
                                                .has(path[path.length - 1])) {
                                            child = childobject;
                                            break;
                                        }
                                    } catch (JSONException e) {
                                        continue;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    }
                    // A null child means the path could not be resolved, so the field keeps its
                    // default value.
                    if (child != null)
                    {
                        String fieldname = path[path.length - 1];
                        // optString yields an empty string rather than null for an absent key, so
                        // once the parent object is found the field is set even when the key
                        // itself is missing.
                        String val = getSafeString(child, fieldname);
                        if (val != null) {
                            if (field.getType() == boolean.class) {
                                // Only the strings Y and 1 map to true; anything else, the text
                                // true included, gives false. Example: "Y" gives true, "N" gives
                                // false.
                                boolean result2 = val.equals("Y") || val.equals("1") ? true: false;
                                field.setBoolean(result, result2);
                            } else {
                                // Every other scalar field receives the raw string, so it must
                                // accept a String; any other type makes field.set throw and the
                                // whole fill fail.
                                field.set(result, val);
                            }
                        }
                    }
                }
                else
                {
                    // Array fields: every segment but the last must name an object, and the last
                    // names the JSON array. Example: TestRecords.detail1passed reads
                    // response.detail.passed.
                    String[] path = name.split("1");
                    JSONObject child = response;
                    for (int i = 0; i < path.length - 1; i++) {
                        child = getSafeObject(child, path[i]);
                    }
                    JSONArray array = getSafeArray(child,
                            path[path.length - 1]);
                    if (array != null) {
                        int length = array.length();
                        Class<?> itemType = field.getType().getComponentType(); // 得到数组的 type
                        // The Java array is sized to the JSON array and assigned to the field
                        // before its elements are filled, so a failure midway leaves a partly
                        // filled array in result.
                        Object array0 = Array.newInstance(itemType, length);
                        field.set(result, array0);
                        for (int i = 0; i < length; i++) {
                            if (itemType == String.class) {
                                Array.set(array0, i, array.getString(i));
                            } else {
                                // Non-String components get one new instance per element, filled
                                // from that element's object. Example: FinishTask.user_info1icon
                                // reads element.user_info.icon.
                                Array.set(array0, i, fillParameters(itemType,array.getJSONObject(i),null));
                            }
                        }
                    }
                }
            }
		}catch (Exception e) {
            e.printStackTrace();
            throw new JSONException(e.getMessage());
		}
    return result;
    }

    private static String getSafeString(JSONObject json,String key){
        return json.optString(key);
    }
    /**
     * Returns null when the key is absent or its value is not an object, so callers test for null
     * instead of catching.
     */
    private static JSONObject getSafeObject(JSONObject json,String name){
        JSONObject result = null;
        try {
            result = json.getJSONObject(name);
        } catch (JSONException e) {
        }
        return result;
    }
    /**
     * Same null-on-failure rule as getSafeObject, for arrays. It serves both array fields and the
     * scalar fallback search.
     */
    private static JSONArray getSafeArray(JSONObject json,String key){
        JSONArray result = null;
        try {
            result = json.getJSONArray(key);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Element shape for TestRecords detail arrays; each field is a single-segment key read
     * straight from the element object.
     */
    public static class Test {
        public String icon;
        public String account_name;
        public String real_name;

        @Override
        public String toString() {
            return "Test [icon=" + icon + ", account_name=" + account_name
                    + ", real_name=" + real_name + "]";
        }
    }

    /**
     * Element shape for NoticeRecords detail arrays, with the same flat keys as Test.
     */
    public static class Notice {
        public String icon;
        public String account_name;
        public String real_name;

        @Override
        public String toString() {
            return "Notice [icon=" + icon + ", account_name=" + account_name
                    + ", real_name=" + real_name + "]";
        }
    }

    /**
     * Element shape for CourseRecords detail arrays, with the same flat keys as Test.
     */
    public static class Course {
        public String icon;
        public String account_name;
        public String real_name;

        @Override
        public String toString() {
            return "Course [icon=" + icon + ", account_name=" + account_name
                    + ", real_name=" + real_name + "]";
        }
    }

    /**
     * results is read from response.results as an array whose elements each become a RecordItem;
     * the other fields are top-level strings.
     */
    public static class Records {
        public RecordItem[] results;
        public String previous;
        public String count;
        public String next;

        @Override
        public String toString() {
            return "Records [results=" + Arrays.toString(results)
                    + ", previous=" + previous + ", count=" + count
                    + ", next=" + next + "]";
        }
    }

    /**
     * Flat record whose keys are all read from the element itself. visible_orgs is its only array
     * and is filled through getString, element by element.
     */
    public static class RecordItem {
        public String expired_time;
        public String status;
        public String object_id;
        public String create_from;
        public String parent;
        public String creater;
        public String id;
        public String category;
        public String name;
        public String email_template;
        public String[] visible_orgs;
        public String child_type;
        public String start_time;
        public String task_auto_publish;
        public String content_type;
        public String finish_rate;

        @Override
        public String toString() {
            return "RecordItem [expired_time=" + expired_time + ", status="
                    + status + ", object_id=" + object_id + ", create_from="
                    + create_from + ", parent=" + parent + ", creater="
                    + creater + ", id=" + id + ", category=" + category
                    + ", name=" + name + ", email_template=" + email_template
                    + ", visible_orgs=" + Arrays.toString(visible_orgs)
                    + ", child_type=" + child_type + ", start_time="
                    + start_time + ", task_auto_publish=" + task_auto_publish
                    + ", content_type=" + content_type + ", finish_rate="
                    + finish_rate + "]";
        }
    }

    /**
     * content1content_txt comes from content.content_txt, and each detail1 array comes from the
     * matching key under detail, with every element becoming a Test.
     */
    public static class TestRecords {
        public String expired_time;
        public String name;
        public Test[] detail1passed;
        public String start_time;
        public Test[] detail1unpassed;
        public String creater;
        public String content1content_txt;
        public Test[] detail1unfinish;
        public Test[] detail1unfetch;

        @Override
        public String toString() {
            return "TestRecords [start_time=" + start_time + ", name=" + name
                    + ", expired_time=" + expired_time + ", creater=" + creater
                    + ", detail1unfetch=" + Arrays.toString(detail1unfetch)
                    + ", detail1finish=" + Arrays.toString(detail1passed)
                    + ", detail1passed="
                    + Arrays.toString(detail1unpassed) + ", detail1unpassed="
                    + Arrays.toString(detail1unfinish) + "]";
        }
    }

    public static class NoticeRecords {
        public String expired_time;
        public String name;
        public String start_time;
        public String creater;
        public String content1content_txt;
        public Notice[] detail1unfetch;
        public Notice[] detail1finish;
        public Notice[] detail1unfinish;

        @Override
        public String toString() {
            return "NoticeRecords [start_time=" + start_time + ", name=" + name
                    + ", expired_time=" + expired_time + ", creater=" + creater
                    + ", detailunfetch=" + Arrays.toString(detail1unfetch)
                    + ", detail1finish=" + Arrays.toString(detail1finish)
                    + ", detail1unfinish=" + Arrays.toString(detail1unfinish)
                    + "]";
        }
    }

    /**
     * content has no separator, so it is read as a top-level string, unlike content1content_txt in
     * the test and notice record types.
     */
    public static class CourseRecords {
        public String start_time;
        public String name;
        public String expired_time;
        public String creater;
        public Course[] detail1unfetch;
        public Course[] detail1finish;
        public Course[] detail1underway;
        public Course[] detail1initial;
        public String content;

        @Override
        public String toString() {
            return "CourseRecords [start_time=" + start_time + ", name=" + name
                    + ", expired_time=" + expired_time + ", creater=" + creater
                    + ", detail_unfetch=" + Arrays.toString(detail1unfetch)
                    + ", detail_finish=" + Arrays.toString(detail1finish)
                    + ", detail_underway="
                    + Arrays.toString(detail1underway) + ", detail_initial="
                    + Arrays.toString(detail1initial) + "]";
        }
    }

    /**
     * Mixes element types: detail.finish elements become FinishTask, while detail.unfetch and
     * detail.unfinish elements become OtherTask. The content1 fields read from the content object.
     */
    public static class TaskRecords {
        public String start_time;
        public String name;
        public String expired_time;
        public FinishTask[] detail1finish;
        public OtherTask[] detail1unfetch;
        public OtherTask[] detail1unfinish;
        public String content1big_cover;
        public String content1description;
        public String content1res_url;

        @Override
        public String toString() {
            return "TaskRecords [start_time=" + start_time + ", name=" + name
                    + ", expired_time=" + expired_time
                    + ", content1big_cover=" + content1big_cover
                    + ", content1description=" + content1description
                    + ", detail1unfetch=" + Arrays.toString(detail1unfetch)
                    + ", detail1finish=" + Arrays.toString(detail1finish)
                    + ", detail1unfinish=" + Arrays.toString(detail1unfinish)
                    + "]";
        }
    }
    /**
     * Abstract base without members. newInstance cannot build it, so it serves only as a common
     * supertype, never as a component type that the parser fills.
     */
    public static abstract class Task{
    	
    }

    /**
     * The user_info1 fields read from each element's nested user_info object; the other fields are
     * keys on the element itself.
     */
    public static class FinishTask extends Task{
        public String user_info1icon;
        public String user_info1account_name;
        public String user_info1real_name;
        public String scored;
        public String big_cover;
        public String create_time;
        @Override
        public String toString() {
            return "FinishTask [user_info1icon=" + user_info1icon
                    + ", user_info1account_name=" + user_info1account_name
                    + ", user_info1real_name=" + user_info1real_name
                    + ", scored=" + scored + ", big_cover=" + big_cover
                    + ", create_time=" + create_time + "]";
        }
       
    };
    /**
     * Flat element shape for the unfetch and unfinish arrays, with keys read straight from each
     * element.
     */
    public static class OtherTask extends Task{
    	public String icon;
        public String account_name;
        public String real_name;
        @Override
        public String toString() {
            return "Task [icon=" + icon + ", account_name=" + account_name
                    + ", real_name=" + real_name + "]";
        }
    }

}
