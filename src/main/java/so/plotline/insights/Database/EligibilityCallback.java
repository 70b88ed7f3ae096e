/*
 * Hands over the list of studies that an eligibility check found eligible.
 */
package so.plotline.insights.Database;

import java.util.List;

import so.plotline.insights.Models.Study;

public interface EligibilityCallback {
    void onEligible(List<Study> eligibleCampaigns);
}
