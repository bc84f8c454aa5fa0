/*
 * Serializable holders for a list of questions. The outer object keeps the results list, and each
 * AirPlaneResults holds one question with one OwnerInfo and a list of AirPlaneImages. Because
 * every level is Serializable, a whole question with its owner and images can be put in an intent
 * extra or a Bundle. The setters fill most fields, and the getters expose only what is read back.
 */
package com.ralrano.modules;

import java.io.Serializable;
import java.util.List;

/**
 * Zhiliao questions ("planes"): each result is one question with its owner and images. The
 * field names are the JSON keys of the plane endpoint.
 */
public class AirPlaneGetEntity implements Serializable {
    /**
     * Fixed at 1 so a serialized instance can be read back as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until set; the class never creates an empty list on its own.
     */
    private List<AirPlaneResults> results;

    public List<AirPlaneResults> getResults() {
        return results;
    }

    public void setResults(List<AirPlaneResults> results) {
        this.results = results;
    }

    /**
     * The user who asked the question.
     */
    public class OwnerInfo implements Serializable {
        /**
         * Each nested type keeps its own version id, because each is serialized as its own object.
         */
        private static final long serialVersionUID = 1L;

        private int id;
        private String account_name;
        private String real_name;
        private String email;
        private String phone;
        private String icon;
        private int role;
        private int approved_status;

        public void setId(int id) {
            this.id = id;
        }

        public String getAccount_name() {
            return account_name;
        }

        public String getReal_name() {
            return real_name;
        }

        public String getIcon() {
            return icon;
        }

        public void setAccount_name(String account_name) {
            this.account_name = account_name;
        }

        public void setReal_name(String real_name) {
            this.real_name = real_name;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setRole(int role) {
            this.role = role;
        }

        public void setApproved_status(int approved_status) {
            this.approved_status = approved_status;
        }
    }

    /**
     * One image of a question; order is its position among the question's images.
     */
    public class AirPlaneImages implements Serializable {
        private static final long serialVersionUID = 1L;

        private String image;
        /**
         * Kept as text, as the response gives it.
         */
        private String order;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setOrder(String order) {
            this.order = order;
        }
    }

    /**
     * One question. is_inPlaneApron is "true" when the user follows it, and plane_apron_id is then
     * the id of that follow (the older detail page reads both).
     */
    public class AirPlaneResults implements Serializable {
        private static final long serialVersionUID = 1L;

        private int id;
        private String title;
        private String content;
        /**
         * The raw time string from the response; any formatting happens where it is shown.
         */
        private String create_time;
        /**
         * Held as a String rather than a boolean, like is_inPlaneApron.
         */
        private String is_anonymous;
        private OwnerInfo owner_info;
        private List<AirPlaneImages> images;
        /**
         * There is no setter for this field or plane_apron_id, so through this class's own methods
         * they stay null and 0.
         */
        private String is_inPlaneApron;
        private int plane_apron_id;

        public int getId() {
            return id;
        }

        public String getContent() {
            return content;
        }

        public String getCreate_time() {
            return create_time;
        }

        /**
         * Null when the response has no owner, so check before reading names from it.
         */
        public OwnerInfo getOwner_info() {
            return owner_info;
        }

        /**
         * Null when the response has no image list; check before iterating.
         */
        public List<AirPlaneImages> getImages() {
            return images;
        }

        public String getIs_inPlaneApron() {
            return is_inPlaneApron;
        }

        public int getPlane_apron_id() {
            return plane_apron_id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setIs_anonymous(String is_anonymous) {
            this.is_anonymous = is_anonymous;
        }

        public void setOwner_info(OwnerInfo owner_info) {
            this.owner_info = owner_info;
        }

        public void setImages(List<AirPlaneImages> images) {
            this.images = images;
        }
    }
}
