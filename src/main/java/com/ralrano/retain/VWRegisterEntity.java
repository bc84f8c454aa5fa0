/*
 * Holds the registration choices as plain serializable data. Each list and the nested MarketInfo,
 * OrgInfo and PositionInfo values implement Serializable, so the whole object can travel in an
 * Intent extra and be read back on the next page. Setters replace a list outright, while getters
 * hand out the live list, so a page may also add to a list in place.
 */
package com.ralrano.retain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The choices of the VW self-registration, carried from page to page as the "register_string"
 * extra: the market, the organisation (dealer) and the position the user picked, and the id of
 * the position attribute that the position belongs to.
 */
public class VWRegisterEntity implements Serializable {

    /**
     * The nested classes set their own value too; every object reachable from here must be
     * Serializable for the extra to work.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The lists start empty rather than null, so a page can read them or add to them before any
     * setter runs; a setter given null removes that guarantee.
     */
    private List<MarketInfo> marketInfos = new ArrayList<MarketInfo>();
    private List<OrgInfo> orgInfos = new ArrayList<OrgInfo>();
    private List<PositionInfo> positionInfos = new ArrayList<PositionInfo>();
    /**
     * A String, unlike the int ids of the entries.
     */
    private String positionParentID;

    public List<MarketInfo> getMarketInfos() {
        return marketInfos;
    }

    public void setMarketInfos(List<MarketInfo> marketInfos) {
        this.marketInfos = marketInfos;
    }

    public List<OrgInfo> getOrgInfos() {
        return orgInfos;
    }

    public void setOrgInfos(List<OrgInfo> orgInfos) {
        this.orgInfos = orgInfos;
    }

    public List<PositionInfo> getPositionInfos() {
        return positionInfos;
    }

    public void setPositionInfos(List<PositionInfo> positionInfos) {
        this.positionInfos = positionInfos;
    }

    public String getPositionParentID() {
        return positionParentID;
    }

    public void setPositionParentID(String positionParentID) {
        this.positionParentID = positionParentID;
    }

    /**
     * A picked market, with its name and its int id fixed at construction.
     */
    public static class MarketInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String marketName;
        private int marketId;

        public MarketInfo(String marketName, int marketId) {
            this.marketName = marketName;
            this.marketId = marketId;
        }

        public String getMarketName() {
            return marketName;
        }
    }

    /**
     * A picked organisation; its name and id are fixed at construction and read through the
     * getters.
     */
    public static class OrgInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String orgName;
        private int orgId;

        public OrgInfo(String orgName, int orgId) {
            this.orgName = orgName;
            this.orgId = orgId;
        }

        public String getOrgName() {
            return orgName;
        }

        public int getOrgId() {
            return orgId;
        }
    }

    /**
     * A picked position, fixed at construction like the other entries.
     */
    public static class PositionInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String positionName;
        private int positionId;

        public PositionInfo(String positionName, int positionId) {
            this.positionName = positionName;
            this.positionId = positionId;
        }

        public String getPositionName() {
            return positionName;
        }

        public int getPositionId() {
            return positionId;
        }
    }
}
