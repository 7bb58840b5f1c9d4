/*
 * Holds the name, link, account link and icon address of one promoted app, through plain getters
 * and setters.
 */
package unnamed;

/**
 * One promoted app of the fetched list.
 */
public class AppItem {
    String appName;
    String appLink;
    /**
     * Has a setter only. The class offers no getter for it.
     */
    String accountLink;
    String appIcon;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppLink() {
        return appLink;
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    public void setAccountLink(String accountLink) {
        this.accountLink = accountLink;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }
}
