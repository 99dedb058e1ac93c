package app.lib.common.util.share.content;

/**
 * What is shared: a message, the download link's format and the kind of share (for the share log,
 * e.g. "share_app").
 */
public class ShareContent {

    private String message;
    private String downloadFormat;
    private String shareType;

    /**
     * downloadFormat is a format string with one %s, filled with the package name of the app the
     * text goes to (so the link can tell where it was shared).
     */
    public ShareContent(String message, String downloadFormat, String shareType) {
        this.message = message;
        this.downloadFormat = downloadFormat;
        this.shareType = shareType;
    }

    /**
     * The message, then on the next line the download link made for the target package.
     */
    public String getShareText(String packageName) {
        // String.format throws when downloadFormat has a placeholder the package name cannot fill,
        // such as a second %s. A literal percent sign must be written %%.
        return message + "\n" + String.format(downloadFormat, packageName);
    }

    public String getShareType() {
        return shareType;
    }
}
