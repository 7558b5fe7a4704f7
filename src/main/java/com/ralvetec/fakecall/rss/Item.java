/*
 * Plain holder for one RSS entry's fields. RssParser fills it through the setters as each closing
 * tag arrives. Dates stay as the trimmed text from the feed, not parsed.
 */
package com.ralvetec.fakecall.rss;

/**RSS <item></item>解析 bean**/
public class Item {
	/**
	 * Not set by RssParser, so it stays 0 for parsed items.
	 */
	private int _id;
	private String _title;
	private String _description;
	private String _link;
	private String _pubDate;
		
	public String getDescription() {
		return _description;
	}

	public int getId() {
		return _id;
	}

	public String getLink() {
		return _link;
	}
	
	public String getPubdate() {
		return _pubDate;
	}
	
	public String getTitle() {
		return _title;
	}	

	public void setDescription(String des) {
		_description = des;
	}

	public void setId(int id) {
		_id = id;
	}

	public void setLink(String link) {
		_link = link;
	}

	public void setPubdate(String date) {
		_pubDate = date;
	}

	public void setTitle(String title) {
		_title = title;
	}	

}
