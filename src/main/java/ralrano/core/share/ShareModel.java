/*
 * Mutable bean carrying the content of one share. It is filled by setters and read back through
 * the getters. Because it travels in serialized form, its field layout is tied to
 * serialVersionUID.
 */
package ralrano.core.share;

import java.io.Serializable;

/**
 * What one share shows: link, title, description and picture. Passed whole through Intents and
 * Bundles (and inside PDFParams), so every field must stay Serializable.
 */
public class ShareModel implements Serializable {

    /**
     * Fixed version id, so a ShareModel written into an Intent or Bundle reads back under the same
     * class. Changing the fields incompatibly without changing this id can break that read.
     */
    private static final long serialVersionUID = 1L;

    /** The link the shared card opens. */
    private String shareLink;
    private String title;
    private String description;
    /** Remote picture url of the share card; may end with "null" when the server has none. */
    private String pic;
    /** Local drawable used as the share picture when there is no remote one; 0 when unset. */
    private int resourceId;
    /** WeChat app id the share goes out under. */
    private String appId;
    /** Relative page url of the shared item (e.g. "news/12/"). */
    private String url;

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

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

    /**
     * Returned exactly as stored, with no check for the trailing "null" the field may carry.
     */
    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
