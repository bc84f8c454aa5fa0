package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the answers to a Zhiliao question: the total count, the address of the next page
 * and the answers of this page. The field names are the JSON keys.
 */
public class ZhiliaoReplyEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private int count;
    private String next;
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
     * One answer: its text, when it was given and who gave it. The list shows an entry with id
     * -2 as the "no answer yet" row.
     */
    public class ReplyResults implements Serializable {
        private static final long serialVersionUID = 1L;

        private int id;
        private String content;
        private String create_time;
        private OwnerInfo owner_info;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public String getCreate_time() {
            return create_time;
        }

        public OwnerInfo getOwner_info() {
            return owner_info;
        }
    }

    /**
     * The user who answered.
     */
    public class OwnerInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private String account_name;
        private String real_name;
        private String icon;

        public String getAccount_name() {
            return account_name;
        }

        public String getReal_name() {
            return real_name;
        }

        public String getIcon() {
            return icon;
        }
    }
}
