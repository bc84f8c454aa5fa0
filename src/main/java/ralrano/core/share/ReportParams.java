/*
 * Serializable holder of four string settings with plain getters and setters. No field is checked,
 * and any of them may stay null when its setter is never called.
 */
package ralrano.core.share;

import java.io.Serializable;

/**
 * Where and for what a share is reported to the server: the report URL, the user's token and the
 * id of the shared object (the notice id in the older dialogs).
 */
public class ReportParams implements Serializable {

    /**
     * A fixed id keeps serialized instances readable across builds while the set of fields stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String reportUrl;
    private String token;
    private String id;
    private String noticeId;

    public String getReportUrl() {
        return reportUrl;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }
}
