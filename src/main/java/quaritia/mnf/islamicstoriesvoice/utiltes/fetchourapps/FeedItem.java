/*
 * Holds one entry's name, URL and enabled flag as a mutable object, filled either by the
 * three-argument constructor or by the empty constructor followed by setters.
 */
package quaritia.mnf.islamicstoriesvoice.utiltes.fetchourapps;

public class FeedItem {
    private String name, url;
    private boolean isenabled;
    /**
     * Leaves name and url null and the flag false until the setters are called.
     */
    public FeedItem() {
    }
    public FeedItem(String name, String url, boolean isenabled) {
        super();
        this.name = name;
        this.isenabled = isenabled;
        this.url = url;
    }
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getEnabled() {
        return isenabled;
    }

    public void setEnabled(boolean isenabled) {
        this.isenabled = isenabled;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
