/*
 * Plain holder for the rains text and limits, nested in BlitzGame as its rainsConfig. Every field
 * is a nullable reference, and the no-argument constructor leaves them all null. Each getter
 * returns its field unchanged, so callers must handle null for both the strings and the two
 * Integer values. It implements Serializable so that it does not stop a BlitzGame from being
 * serialized.
 */
package com.dorlara.app.activity.kwikies;

import java.io.Serializable;

public class RainsConfig implements Serializable {

    private String description;
    /**
     * Unlike BlitzStakeRange, there is no -1 fallback here: an unset value reads as null.
     */
    private Integer maxStakeAward;
    private String roadBlockDescription;
    private Integer showRainsActivityOnExitAfterMinute;
    private String termsAndConditions;
    private String termsAndConditionsTitle;
    private String title;

    public RainsConfig() {
    }

    public String getDescription() {
        return description;
    }

    public Integer getMaxStakeAward() {
        return maxStakeAward;
    }

    public String getRoadBlockDescription() {
        return roadBlockDescription;
    }

    public Integer getShowRainsActivityOnExitAfterMinute() {
        return showRainsActivityOnExitAfterMinute;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public String getTermsAndConditionsTitle() {
        return termsAndConditionsTitle;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMaxStakeAward(Integer maxStakeAward) {
        this.maxStakeAward = maxStakeAward;
    }

    public void setRoadBlockDescription(String roadBlockDescription) {
        this.roadBlockDescription = roadBlockDescription;
    }

    public void setShowRainsActivityOnExitAfterMinute(Integer showRainsActivityOnExitAfterMinute) {
        this.showRainsActivityOnExitAfterMinute = showRainsActivityOnExitAfterMinute;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public void setTermsAndConditionsTitle(String termsAndConditionsTitle) {
        this.termsAndConditionsTitle = termsAndConditionsTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
