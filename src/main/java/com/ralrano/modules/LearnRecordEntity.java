/*
 * Data model for one learning plan's tasks. All classes are Serializable inner classes mirroring
 * the JSON nesting: a task holds content entries, each with a resource that may carry the user's
 * works, their author and reviews. Fields keep the JSON key names so Gson can match them without
 * annotations.
 */
package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

/**
 * 学习记录/任务实体. Filled by Gson from one item of the ongoing-plan "results" array, or rebuilt
 * from the t_table / r_table cache rows. Field names are the JSON keys.
 */
public class LearnRecordEntity implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized forms readable after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = -3162477028465810347L;

    /**
     * One task. This is an inner class (callers create it with {@code entity.new Results()}), so
     * serializing it also serializes the enclosing LearnRecordEntity, which is Serializable too.
     */
    public class Results implements Serializable {

        private static final long serialVersionUID = 5270184331945123622L;
        /**
         * Gson writes these private fields directly by reflection, so the setters are needed only
         * when an entry is rebuilt from the cache tables.
         */
        private int id; // 任务栏目ID
        private int task; // 任务模块
        private String title; // 栏目名称
        private String type; // 栏目类型
        private int urgency; // 置顶
        private int status; // 状态
        /**
         * When a key is absent from the JSON, Gson leaves the field at its Java default, so ratio
         * reads 0 and the String fields read null.
         */
        private int ratio; // 已学习比例
        private String category; // 任务版块
        private int plan_settop; // 计划置顶
        private int plan_type; // 计划展现类型
        private String last_update_time; // 更新时间
        private String create_time; // 创建时间
        private String expired_time; // 到期时间
        private String release_time; // 发布时间
        /**
         * Null when the task JSON has no "content" key, not an empty list; callers must check.
         */
        private List<ResultContents> content; // 内容
        /**
         * Null when "depends" is absent, as with content.
         */
        private List<ResultDepends> depends; // 依赖

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getTask() {
            return task;
        }

        public void setTask(int task) {
            this.task = task;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setUrgency(int urgency) {
            this.urgency = urgency;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setRatio(int ratio) {
            this.ratio = ratio;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setPlan_settop(int plan_settop) {
            this.plan_settop = plan_settop;
        }

        public void setPlan_type(int plan_type) {
            this.plan_type = plan_type;
        }

        public void setLast_update_time(String last_update_time) {
            this.last_update_time = last_update_time;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setExpired_time(String expired_time) {
            this.expired_time = expired_time;
        }

        public String getRelease_time() {
            return release_time;
        }

        public void setRelease_time(String release_time) {
            this.release_time = release_time;
        }

        public List<ResultContents> getContent() {
            return content;
        }

        public void setContent(List<ResultContents> content) {
            this.content = content;
        }

        public List<ResultDepends> getDepends() {
            return depends;
        }

        public void setDepends(List<ResultDepends> depends) {
            this.depends = depends;
        }
    }

    /**
     * One entry of a task's "content" array: the user-task section id and the resource it
     * points to.
     */
    public class ResultContents implements Serializable {

        /**
         * ResultContents and the classes below have getters only, so they are filled only by Gson.
         */
        private static final long serialVersionUID = -1370945260328817745L;
        private int id;
        /**
         * The nested object of the same content entry; null when absent.
         */
        private ContentInfo content;

        public int getId() {
            return id;
        }

        public ContentInfo getContent() {
            return content;
        }
    }

    /**
     * The resource inside a content entry (for a mobile task: the task itself and the user's
     * submitted work).
     */
    public class ContentInfo implements Serializable {

        private static final long serialVersionUID = 2093165513620845471L;
        private int id;
        private String creator;
        private String description;
        /**
         * Null when the resource has no "my_work" key; a task without submissions may also give an
         * empty list.
         */
        private List<MyWork> my_work;

        public int getId() {
            return id;
        }

        public String getCreator() {
            return creator;
        }

        public String getDescription() {
            return description;
        }

        public List<MyWork> getMy_work() {
            return my_work;
        }
    }

    /**
     * A submitted mobile-task work with its reviews.
     */
    public class MyWork implements Serializable {

        private static final long serialVersionUID = -6635309876457201128L;
        private UserInfo user_info;
        private String big_cover;
        private String conf_url;
        /**
         * The reviews of one work, in the JSON array's order.
         */
        private List<ItsReviews> its_reviews;

        public UserInfo getUser_info() {
            return user_info;
        }

        public String getBig_cover() {
            return big_cover;
        }

        public String getConf_url() {
            return conf_url;
        }

        public List<ItsReviews> getIts_reviews() {
            return its_reviews;
        }
    }

    /**
     * The author of a work.
     */
    public class UserInfo implements Serializable {

        private static final long serialVersionUID = 8813460472385312950L;
        private String real_name;
        private String account_name;

        public String getReal_name() {
            return real_name;
        }

        public String getAccount_name() {
            return account_name;
        }
    }

    /**
     * A reviewer's mark on a work: score, comment and the stand-out flag (0 false, 1 true).
     */
    public class ItsReviews implements Serializable {

        private static final long serialVersionUID = 4470683185420117564L;
        private int score;
        private String comments;
        /**
         * Kept as an int as in the JSON; 1 means stand-out.
         */
        private int is_standout;

        public int getScore() {
            return score;
        }

        public String getComments() {
            return comments;
        }

        public int getIs_standout() {
            return is_standout;
        }
    }

    /**
     * One entry of a task's "depends" array. Only carried along; the dependency checks read the
     * raw JSON instead.
     */
    public class ResultDepends implements Serializable {

        /**
         * Gson creates an empty object for each array element and ignores every key in it, so only
         * the number of dependencies survives.
         */
        private static final long serialVersionUID = -8016530792201874219L;
    }
}
