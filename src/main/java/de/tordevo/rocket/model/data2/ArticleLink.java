/*
 * Stores one shop's SKU, receipt and purchase status for an issue. The field names do not match
 * their content, so read the getters by the meaning given in the field comments.
 */
package de.tordevo.rocket.model.data2;

import java.io.Serializable;

/**
 * One shop entry of an issue: the shop name, its SKU and the purchase receipt. Serializable
 * because it is part of {@link Article}.
 */
public class ArticleLink implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Shop name, "amazon" or "google" (column shop). */
	private String title;
	/** SKU ({@code <sku>} or {@code <google-sku>}, column sku). */
	private String url;
	/** Purchase receipt (column receipt). */
	private String imageUrl;
	/** Purchase status (column status). */
	private int sortOrder;

	public ArticleLink() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the SKU, not a URL.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the purchase receipt, not an image URL.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
}
