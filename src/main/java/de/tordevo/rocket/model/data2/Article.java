package de.tordevo.rocket.model.data2;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One magazine issue, from the delivery XML (DeliveryXmlParser) or the issues table
 * (RocketDatabase). Some member names differ from the XML tags; each field notes its source.
 * Serializable because it is serialised by IssueStatusProvider and put into Intents as an array.
 */
public class Article implements Serializable {

	/**
	 * A fixed id lets serialised copies be read back after compatible changes to the class;
	 * changing it makes stored or in-flight copies unreadable.
	 */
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
	private String subtitle;
	/** {@code <payment>}. */
	private String payment;
	/** {@code <filesize>}. */
	private String fileSize;
	/** {@code <price>}. */
	private String price;
	/** {@code <currency>}. */
	private String currency;
	/** {@code <periodicalcode>}. */
	private String publication;
	/** {@code <date>}; may be null. */
	private Date releaseDate;
	/** {@code <alias_name>}. */
	private String aliasName;
	/** {@code <alias_volume>}. */
	private String aliasVolume;
	/** {@code <alias_issue>}. */
	private String aliasIssue;
	/** {@code <alias_issuename>}. */
	private String aliasIssueName;
	/** {@code <store>}. */
	private String store;
	/** {@code <app>}. */
	private String app;
	/** {@code <app-name>}. */
	private String appName;
	/** {@code <built>}. */
	private String built;
	/** {@code <shop>} children: one link per shop; may be null. */
	private ArrayList<ArticleLink> articleLinks;
	/** {@code <titelbildvideo>}: the cover video; may be null. */
	private ArticleState coverVideo;
	/** Download progress in percent (column progress). */
	private int progress;
	/** Column size. */
	private int size;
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

	/**
	 * Volume and issue number stay text, so "5" and "05" are different values to any string
	 * comparison.
	 */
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

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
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

	/**
	 * Returns the stored Date itself, which is mutable, so a caller changing it changes this
	 * article; null when the XML had no date.
	 */
	public Date getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Date releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getAliasVolume() {
		return aliasVolume;
	}

	public void setAliasVolume(String aliasVolume) {
		this.aliasVolume = aliasVolume;
	}

	public String getAliasIssue() {
		return aliasIssue;
	}

	public void setAliasIssue(String aliasIssue) {
		this.aliasIssue = aliasIssue;
	}

	public String getAliasIssueName() {
		return aliasIssueName;
	}

	public void setAliasIssueName(String aliasIssueName) {
		this.aliasIssueName = aliasIssueName;
	}

	public void setStore(String store) {
		this.store = store;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setBuilt(String built) {
		this.built = built;
	}

	/**
	 * Returns the list itself, not a copy, so a caller that changes it changes this article.
	 */
	public ArrayList<ArticleLink> getArticleLinks() {
		return articleLinks;
	}

	public void setArticleLinks(ArrayList<ArticleLink> articleLinks) {
		this.articleLinks = articleLinks;
	}

	public ArticleState getCoverVideo() {
		return coverVideo;
	}

	public void setCoverVideo(ArticleState coverVideo) {
		this.coverVideo = coverVideo;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Progress is stored as given; nothing here keeps it within 0 to 100.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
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
		// An empty price counts the same as null, so "" also yields null rather than an empty
		// label.
		if (price == null || price.length() == 0) {
			return null;
		}
		// For example, price "4,90" with currency null or "" returns "4,90" unchanged.
		if (currency == null || currency.length() == 0) {
			return price;
		}
		return price + " " + currency;
	}
}
