/*
 * Plain holder for the three values a finished-share report needs. Callers fill it through the
 * setters before handing it on. Nothing is checked, so any field may still be null when it is
 * read.
 */
package ralrano.core.share;

/**
 * Where and for what a finished share is reported to the server: the report url, the id of the
 * shared object and the user's token.
 */
public class ReportParams {

    private String reportUrl;
    /** Id of the shared object, sent as "object_id". */
    private String id;
    private String token;

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
