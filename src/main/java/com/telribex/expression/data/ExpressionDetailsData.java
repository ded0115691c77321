/*
 * Holds one package's details as read from a server reply: id, name, the address its archive
 * downloads from, download and like counters, item count and the item maps. It has no logic;
 * callers fill it through setters and read it back.
 */
package com.telribex.expression.data;

import java.util.List;
import java.util.Map;

/**
 * 表情包详情，packageDetail返回的packageInfo
 */
public class ExpressionDetailsData {
	private String id;
	private String name;
	private String downloadUrl;
	private int downloadCount;
	private int likeCount;
	/**
	 * Stored as given; nothing here checks it against the size of items.
	 */
	private int itemCount;
	private List<Map<String, Object>> items;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}

	public void setItems(List<Map<String, Object>> items) {
		// The list is kept by reference, not copied, so changes made through getItems reach this
		// object.
		this.items = items;
	}
}
