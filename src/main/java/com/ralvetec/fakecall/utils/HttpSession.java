/*
 * Keeps one shared instance, created by the first getInstance call. get_news_from_rss parses a
 * feed with RssParser and wraps its first three items.
 */
package com.ralvetec.fakecall.utils;

import android.util.Log;

import com.ralvetec.fakecall.rss.Item;
import com.ralvetec.fakecall.rss.RssNew;
import com.ralvetec.fakecall.rss.RssParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/** 将HTTP请求进行的一些简单的封装 **/
public class HttpSession {
	
	private String host_url;
	private Map<String, String> vars;
	private static HttpSession instance = null;
	
	private HttpSession(String url) {
		host_url = url;
		vars = new HashMap<String, String>();
	}
	
	/**
	 * Later calls return the existing instance and ignore their argument.
	 */
	public static HttpSession getInstance(String host_url) {
		if(instance == null){
			instance = new HttpSession(host_url);
		}
		return instance;
	}
	
	public RssNew[] get_news_from_rss(String rss_url){
		RssParser rss = new RssParser(rss_url);
		
		// The array always has length 3; any slot not reached stays null. A two-item feed yields
		// [news, news, null], because items.get(2) throws and is logged.
		RssNew news[] = new RssNew[3];
		
		try{
			rss.parse();
			List<Item> items = rss.getChannel().getItems();
			
			news[0] = new RssNew(items.get(0));
			
			news[1] = new RssNew(items.get(1));
			
			news[2] = new RssNew(items.get(2));
			
		}catch(ParserConfigurationException e){
			Log.e("fakecall",e.getMessage());
		}catch(SAXException e){
			Log.e("fakecall",e.getMessage());
		}catch(Exception e){
			// String.valueOf turns a null message into "null" before it reaches Log.e.
			Log.e("fakecall",String.valueOf(e.getMessage()));
		}
		return news;
		
	}

}
