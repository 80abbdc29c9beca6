package de.tordevo.rocket.model.data2;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One magazine issue, from the delivery XML (DeliveryXmlParser) or the issues table
 * (RocketDatabase). The member names do not match the XML tags; each field notes its source.
 * Serializable because it is serialised by IssueStatusProvider and put into Intents as an array.
 */
public class Article implements Serializable {

	private static final long serialVersionUID = 1L;

	/** {@code <name>} / issue_id: the issue key "periodical_volume_issue". */
	private String key;
	/** {@code <volume>}, numeric text. */
	private String year;
	/** {@code <issue>}, numeric text. */
	private String issueNumber;
	/** {@code <title>}. */
	private String headline;
	/** {@code <subtitle>}. */
	private String coverImage;
	/** {@code <payment>}. */
	private String subject;
	/** {@code <filesize>}. */
	private String shopUrl;
	/** {@code <price>}. */
	private String price;
	/** {@code <currency>}. */
	private String currency;
	/** {@code <periodicalcode>}. */
	private String publication;
	/** {@code <date>}; may be null. */
	private Date releaseDate;
	/** {@code <alias_name>}. */
	private String edition;
	/** {@code <alias_volume>}. */
	private String productId;
	/** {@code <alias_issue>}. */
	private String description;
	/** {@code <alias_issuename>}. */
	private String thumbnailUrl;
	/** {@code <store>}. */
	private String notes;
	/** {@code <app>}. */
	private String cornerLabel;
	/** {@code <app-name>}. */
	private String shareUrl;
	/** {@code <built>}. */
	private String shareText;
	/** {@code <shop>} children: one link per shop; may be null. */
	private ArrayList<ArticleLink> articleLinks;
	/** {@code <titelbildvideo>}: the cover video; may be null. */
	private ArticleState state;
	/** Download progress in percent (column progress). */
	private int startPage;
	/** Column size. */
	private int endPage;
	/** Amazon user id of the purchase. */
	private String credit;
	/** Amazon receipt id of the purchase. */
	private String copyright;

	public Article() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getIssueNumber() {
		return issueNumber;
	}

	public void setIssueNumber(String issueNumber) {
		this.issueNumber = issueNumber;
	}

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getShopUrl() {
		return shopUrl;
	}

	public void setShopUrl(String shopUrl) {
		this.shopUrl = shopUrl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getPublication() {
		return publication;
	}

	public void setPublication(String publication) {
		this.publication = publication;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setCornerLabel(String cornerLabel) {
		this.cornerLabel = cornerLabel;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public void setShareText(String shareText) {
		this.shareText = shareText;
	}

	public ArrayList<ArticleLink> getArticleLinks() {
		return articleLinks;
	}

	public void setArticleLinks(ArrayList<ArticleLink> articleLinks) {
		this.articleLinks = articleLinks;
	}

	public ArticleState getState() {
		return state;
	}

	public void setState(ArticleState state) {
		this.state = state;
	}

	public int getStartPage() {
		return startPage;
	}

	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}

	public int getEndPage() {
		return endPage;
	}

	public void setEndPage(int endPage) {
		this.endPage = endPage;
	}

	public String getCredit() {
		return credit;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	/**
	 * The shop price text, price and currency joined by a space (e.g. "4,90 EUR"), or only the
	 * price when no currency is set. Returns null when there is no price.
	 */
	public String getDisplayPrice(Context context) {
		if (price == null || price.length() == 0) {
			return null;
		}
		if (currency == null || currency.length() == 0) {
			return price;
		}
		return price + " " + currency;
	}
}
