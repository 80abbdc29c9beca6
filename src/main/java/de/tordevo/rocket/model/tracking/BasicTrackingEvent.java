/*
 * Splits an id of the form periodical_year_issue, with an optional fourth part, into public
 * tracking fields. A null id leaves every default in place.
 */
package de.tordevo.rocket.model.tracking;

public class BasicTrackingEvent {

    public String periodical = "unknown";
    public String year = "";
    public String issue = "";
    public String unique_id = "";
    public String year_issue = "";

    public BasicTrackingEvent(String unique_id){
        if (unique_id != null) {
            this.unique_id = unique_id;

            // The id needs at least three parts and a numeric third part; otherwise the indexing
            // or parseInt throws.
            periodical = this.unique_id.split("_")[0];
            year = this.unique_id.split("_")[1];
            issue = this.unique_id.split("_")[2];
            String digas_id = null;
            if (this.unique_id.split("_").length > 3)
                digas_id = this.unique_id.split("_")[3];

            // Example: "abc_2019_05_7" gives year_issue "201905", while issue and unique_id are
            // rewritten without the zero as "5" and "abc_2019_5_7".
            int issueInt = Integer.parseInt(issue);
            if (issueInt < 10) {
                issue = "0" + issueInt;
            }
            year_issue = year + issue;

            if (issueInt < 10) {
                issue = issueInt + "";
                this.unique_id = periodical + "_" + year + "_" + issue;
                if (digas_id != null)
                    this.unique_id = this.unique_id + "_" + digas_id;
            }
        }
    }
}
