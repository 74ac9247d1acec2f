package allradio.podcast.models.podcast;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

/**
 * One podcast of the feed: its publisher, comma-separated category ids, feed id and logo. A
 * podcast whose ad is set stands for a native ad row in the podcast list instead.
 */
@Root(name = "podcast", strict = false)
public class Podcast {
    @Element(name = "name", required = false)
    private String name;
    @Element(name = "pub", required = false)
    private String pub;
    @Element(name = "category", required = false)
    private String category;
    @Element(name = "google", required = false)
    private String google;
    @Element(name = "logo", required = false)
    private String logo;
    @Transient
    private UnifiedNativeAd ad;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPub() { return pub; }
    public void setPub(String pub) { this.pub = pub; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getGoogle() { return google; }
    public void setGoogle(String google) { this.google = google; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public UnifiedNativeAd getAd() { return ad; }
    public void setAd(UnifiedNativeAd ad) { this.ad = ad; }
}
