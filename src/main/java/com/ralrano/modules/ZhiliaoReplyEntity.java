/*
 * Maps one page of answers for Gson: the total count, the next-page URL, and the answers with
 * their authors. Answers are Serializable inner classes, and setters exist only where a row may be
 * changed after loading.
 */
package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

/**
 * 知了回答列表实体. Filled by Gson from a page of GET social/plane/discuss/?plane={id}.
 */
public class ZhiliaoReplyEntity implements Serializable {

    private static final long serialVersionUID = -5902731163358864702L;
    /**
     * The total number of answers across all pages, not the size of this page.
     */
    private int count;
    /**
     * URL of the next page; null or the text "null" on the last page.
     */
    private String next;
    /**
     * Only the answers on this page.
     */
    private List<ReplyResults> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<ReplyResults> getResults() {
        return results;
    }

    /**
     * One answer. Inner class (created with {@code entity.new ReplyResults()}), passed in a
     * Bundle as Serializable together with its enclosing entity.
     */
    public class ReplyResults implements Serializable {

        private static final long serialVersionUID = 3358216085420377151L;
        /**
         * Placeholder rows are made with the setter, never by Gson.
         */
        private int id; // 回答id, -2 marks the "no data" placeholder row
        private String content;
        private int up_number; // 赞数
        /**
         * Changed in place together with up_number through the setters, so a row can reflect a
         * like without loading the page again.
         */
        private boolean has_approved; // 当前用户是否已赞
        private String create_time;
        private UserInfo user_info;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public int getUp_number() {
            return up_number;
        }

        public void setUp_number(int up_number) {
            this.up_number = up_number;
        }

        /**
         * A getter rather than an isser, named after the JSON key.
         */
        public boolean getHas_approved() {
            return has_approved;
        }

        public void setHas_approved(boolean has_approved) {
            this.has_approved = has_approved;
        }

        public String getCreate_time() {
            return create_time;
        }

        public UserInfo getUser_info() {
            return user_info;
        }
    }

    /**
     * The author of an answer.
     */
    public class UserInfo implements Serializable {

        private static final long serialVersionUID = -1046228416374553920L;
        private int id;
        private String real_name;
        private String account_name;
        /**
         * Null when the author has no icon.
         */
        private String icon; // 头像
        private String org_name;

        public int getId() {
            return id;
        }

        public String getReal_name() {
            return real_name;
        }

        public String getAccount_name() {
            return account_name;
        }

        public String getIcon() {
            return icon;
        }

        public String getOrg_name() {
            return org_name;
        }
    }
}
