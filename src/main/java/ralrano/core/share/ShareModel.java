/*
 * Serializable value object for one share, filled through setters and read back through getters.
 * Because it is Serializable, it can be stored in a Bundle as a Serializable extra. Fields are not
 * checked: strings default to null and the two int fields to 0, so an unset drawable id reads as
 * none and an unset PDF flag reads as not a PDF.
 */
package ralrano.core.share;

import java.io.Serializable;

/**
 * What a share dialog shares: title, description, picture URL (or a drawable id as fallback),
 * the link the share opens, and for documents the file URL.
 */
public class ShareModel implements Serializable {

    /**
     * A fixed id keeps serialized copies compatible while the field set is unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    private String pic;
    /**
     * Defaults to 0, which getResourceId treats as no drawable.
     */
    private int resourceId;
    private String url;
    private String shareLink;
    private String appId;
    /**
     * Only the value 1 marks a PDF; the default 0 means it is not one.
     */
    private int isPdf;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Picture URL shown with the share; null or "...null" when there is none. */
    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    /** Drawable shown when there is no picture URL; 0 for none. */
    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The shared content itself, e.g. a document or video URL or a relative news path. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The page the share opens. */
    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    /** The WeChat app id the share goes out under. */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** 1 when the shared content is a PDF document, 0 otherwise. */
    public void setIsPdf(int isPdf) {
        this.isPdf = isPdf;
    }
}
