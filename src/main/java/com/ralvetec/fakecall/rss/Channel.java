package com.ralvetec.fakecall.rss;

import java.util.ArrayList;
import java.util.List;

/**
 * An RSS <channel>, filled by RssParser: its own fields and its items in feed order.
 */
public class Channel {
	private String _title;
	private String _link;
	private String _image;
	private String _description;
	private String _lastBuildDate;
	private List<String> _categories = new ArrayList<String>();
	private List<Item> _items = new ArrayList<Item>();

	public void setTitle(String title) {
		_title = title;
	}

	public void setLink(String link) {
		_link = link;
	}

	public void setImage(String image) {
		_image = image;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void setLastBuildDate(String lastBuildDate) {
		_lastBuildDate = lastBuildDate;
	}

	public void addCategory(String category) {
		_categories.add(category);
	}

	public void addItem(Item item) {
		_items.add(item);
	}

	public List<Item> getItems() {
		return _items;
	}
}
