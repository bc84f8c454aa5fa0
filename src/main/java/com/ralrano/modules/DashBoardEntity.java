/*
 * Read-only Gson model of the dashboard detail: two averages, each with its own Rank holding an
 * average and a bilingual tip, plus a share key. There are no setters, so values come only from
 * deserialization. A missing key leaves an object field null and a number 0.
 */
package com.ralrano.modules;

/**
 * The "detail" object of the dashboard response, filled by Gson: the field names are the JSON
 * keys.
 */
public class DashBoardEntity {

    private AverageTaskCost average_task_cost;
    private AverageTaskCover average_task_cover;
    private String share_key;

    /**
     * Null when the response has no average_task_cost key, so check before reading its numbers or
     * rank.
     */
    public AverageTaskCost getAverage_task_cost() {
        return average_task_cost;
    }

    public AverageTaskCover getAverage_task_cover() {
        return average_task_cover;
    }

    /**
     * Key appended to the share link of a chart report.
     */
    public String getShare_key() {
        return share_key;
    }

    /**
     * Cost of the pushed tasks: the total cost over the number of users reached.
     */
    public static class AverageTaskCost {
        private int statistic;
        private int cost;
        private Rank rank;

        public int getStatistic() {
            return statistic;
        }

        public int getCost() {
            return cost;
        }

        public Rank getRank() {
            return rank;
        }
    }

    /**
     * Support time: statistic is in minutes.
     */
    public static class AverageTaskCover {
        private int statistic;
        private Rank rank;

        public int getStatistic() {
            return statistic;
        }

        public Rank getRank() {
            return rank;
        }
    }

    public static class Rank {
        private Tips tips;
        /**
         * The only fractional value in the model; the statistics and cost are ints.
         */
        private float avg;

        public Tips getTips() {
            return tips;
        }

        public float getAvg() {
            return avg;
        }
    }

    /**
     * The same tip in Chinese and English.
     */
    public static class Tips {
        /**
         * Either text may be null if the response omits that language.
         */
        private String cn;
        private String en;

        public String getCn() {
            return cn;
        }

        public String getEn() {
            return en;
        }
    }
}
