/*
 * Holds plain data records with public fields named after the API's JSON keys, and no behaviour of
 * their own.
 */
package com.ralrano.utils;

/**
 * Plain records read from the API's JSON.
 */
public class JSONParser {

    private JSONParser() {
    }

    /** Another learner who has done the same mobile task: the fields of a user's JSON. */
    public static class OtherTask {
        public String account_name;
        public String real_name;
        public String icon;
    }
}
