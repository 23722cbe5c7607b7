/*
 * Serializable holder of the register choices: three lists of rows (market, organisation,
 * position), each row with an id, a name and a checked flag, plus the id of the position list's
 * root. The register screens fill it through the setters and send it on in the Intent extras. The
 * submit page reads back the names of the checked rows to build its summary.
 */
package com.ralrano.model.login;

import java.io.Serializable;
import java.util.List;

/**
 * Registration choices collected across the register screens (market, organisation, position)
 * and passed on in the Intent extras.
 */
public class VWRegisterEntity implements Serializable {

    /**
     * Fixed, so a serialized entity stays readable after the class is rebuilt; the inner classes
     * carry their own values for the same reason.
     */
    private static final long serialVersionUID = 6120973370858115124L;
    /**
     * May be null; readers such as the submit page check for that before walking the list.
     */
    private List<MarketInfo> marketInfos;
    private List<OrgInfo> orgInfos;
    private List<PositionInfo> positionInfos;
    /**
     * id of the root node of the position list.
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

    public void setPositionParentID(String positionParentID) {
        this.positionParentID = positionParentID;
    }

    /**
     * One market row; name and id are set only while it is checked.
     */
    public class MarketInfo implements Serializable {

        /**
         * MarketInfo is an inner class, not a static nested one. Each instance is created through
         * an entity (entity.new MarketInfo()) and holds a hidden reference to it, so serializing a
         * row also serializes its whole entity.
         */
        private static final long serialVersionUID = -2873346405283326611L;
        private int marketId;
        private String marketName;
        /**
         * Read by the submit page to pick the row whose name goes into the summary.
         */
        private boolean marketChecked;

        public void setMarketId(int marketId) {
            this.marketId = marketId;
        }

        public String getMarketName() {
            return marketName;
        }

        public void setMarketName(String marketName) {
            this.marketName = marketName;
        }

        public boolean isMarketChecked() {
            return marketChecked;
        }

        public void setMarketChecked(boolean marketChecked) {
            this.marketChecked = marketChecked;
        }
    }

    /**
     * One organisation row of the chosen market; name and id are set only while it is checked.
     */
    public class OrgInfo implements Serializable {

        private static final long serialVersionUID = 4405198364775340936L;
        private int orgId;
        private String orgName;
        /**
         * As with marketChecked, the submit page uses only rows that have this flag set.
         */
        private boolean orgChecked;

        public void setOrgId(int orgId) {
            this.orgId = orgId;
        }

        public String getOrgName() {
            return orgName;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public boolean isOrgChecked() {
            return orgChecked;
        }

        public void setOrgChecked(boolean orgChecked) {
            this.orgChecked = orgChecked;
        }
    }

    /**
     * One position row; name and id are set only while it is checked.
     */
    public class PositionInfo implements Serializable {

        private static final long serialVersionUID = -7519130687044562503L;
        private int positionId;
        private String positionName;
        private boolean positionChecked;

        public void setPositionId(int positionId) {
            this.positionId = positionId;
        }

        public String getPositionName() {
            return positionName;
        }

        public void setPositionName(String positionName) {
            this.positionName = positionName;
        }

        public boolean isPositionChecked() {
            return positionChecked;
        }

        public void setPositionChecked(boolean positionChecked) {
            this.positionChecked = positionChecked;
        }
    }
}
