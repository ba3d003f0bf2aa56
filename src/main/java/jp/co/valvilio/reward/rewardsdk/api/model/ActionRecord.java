/*
 * Holds one action's details: code, URL, count, timestamp, label, offline flag, page name and
 * category. Each field is filled through setters. report forwards the label, the timestamp and the
 * offline flag to RewardActionManager.
 */
package jp.co.valvilio.reward.rewardsdk.api.model;

import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;

public class ActionRecord {
    private String actionCode;
    private String url;
    private int count;
    private Date timestamp;
    private String label;
    /**
     * Defaults to false and is passed unchanged to claimReward, so a record that was never marked
     * offline reports as online.
     */
    private boolean offline;
    private String pageName;
    private String category;

    public String getActionCode() {
        return actionCode;
    }

    public void setActionCode(final String _actionCode) {
        this.actionCode = _actionCode;
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int _count) {
        this.count = _count;
    }

    public void setTimestamp(final Date _timestamp) {
        this.timestamp = _timestamp;
    }

    public void setLabel(final String _label) {
        this.label = _label;
    }

    public void setOffline(final boolean _offline) {
        this.offline = _offline;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(final String _pageName) {
        this.pageName = _pageName;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public void setCategory(final String _category) {
        this.category = _category;
    }

    //Report the action to the reward manager once label and timestamp are set
    public void report() {
        //Notify the SDK
        if (label != null && timestamp != null) {
            // If either label or timestamp is still null, the call does nothing, with no log or
            // error. The caller gets no sign that the reward was not claimed.
            RewardActionManager.getInstance().claimReward(label, timestamp, offline);
        }
    }

}
