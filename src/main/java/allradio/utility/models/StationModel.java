/*
 * Carries one station between the feed parser, the Station table and the list. Every string field
 * has a column and a feed child of the same name, copied one to one by BMLXmlParser.parseStations
 * and StationCRUD.intoModel. The ad field has no column and neither of them sets it, so only list
 * code that attaches an ad produces an ad row.
 */
package allradio.utility.models;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * One radio station of the catalogue. A model whose ad is set stands for a native ad row in the
 * station list instead.
 */
public class StationModel {
    /**
     * Stored as the Station table's _id primary key and looked up by StationCRUD.getStationById.
     */
    private String id;
    private String name;
    private String url;
    private String logo;
    private String bitrate;
    /**
     * Comma-separated category ids, matched whole by StationCRUD's category query.
     */
    private String category;
    private String country;
    private String loc;
    private String genre_category;
    private String country_culture;
    private String comment;
    private UnifiedNativeAd ad;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public String getBitrate() { return bitrate; }
    public void setBitrate(String bitrate) { this.bitrate = bitrate; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getLoc() { return loc; }
    public void setLoc(String loc) { this.loc = loc; }
    public String getGenre_category() { return genre_category; }
    public void setGenre_category(String genre_category) { this.genre_category = genre_category; }
    public String getCountry_culture() { return country_culture; }
    public void setCountry_culture(String country_culture) { this.country_culture = country_culture; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public UnifiedNativeAd getAd() { return ad; }
    public void setAd(UnifiedNativeAd ad) { this.ad = ad; }
}
