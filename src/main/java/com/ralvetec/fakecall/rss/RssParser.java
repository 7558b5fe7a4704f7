/*
 * Downloads an RSS feed and turns it into a Channel holding Item objects, using this class as the
 * SAX handler. parse() opens the URL and drives the callbacks. startElement creates the Channel
 * and each Item, adding the Item to the channel at once. characters collects text in _text.
 * endElement sends the collected text to the open Item, the channel image or the Channel, then
 * empties the buffer. getChannel is meaningful only after parse returns, and stays null if the
 * feed had no channel element.
 */
package com.ralvetec.fakecall.rss;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RssParser extends DefaultHandler {
	 
	private String _url;
	private Channel _channel;
	private Item _item;
	/**
	 * True between <image> and </image>, so a <link> there goes to setImage instead of the channel
	 * link.
	 */
	private boolean _imgStatus;
	/**
	 * Appended to because the parser may deliver one element's text in several characters calls.
	 */
	private StringBuilder _text;
 
	public RssParser(String url){
		_url = url;
		_text = new StringBuilder();
	}
	
	@Override
	public void characters(char[] ch, int start, int length){ 	//返回XML文档中的文本内容，实际上就是一个个的标签所嵌套的内容
		_text.append(ch, start, length);
	}
 
	@Override 
	public void endElement(String uri, String localName, String qname){		
			// </>元素结束时的操作，取出相应的内容放入对应的bean中
			if (_channel == null)
				return;
			// Once </item> clears _item, later title, link and description tags fall through to
			// the channel.
			if (localName.equalsIgnoreCase("item"))
				_item = null;
			if (localName.equalsIgnoreCase("image"))
				_imgStatus = false;
			if (localName.equalsIgnoreCase("title"))
		    {
		     if (_item != null)
		      _item.setTitle(_text.toString().trim());
		     else
		      _channel.setTitle(_text.toString().trim());
		    } 
			 else if (localName.equalsIgnoreCase("link"))
			 {
			     if (_item != null)
			      _item.setLink(_text.toString().trim());
			     else if (_imgStatus)
			      _channel.setImage(_text.toString().trim());
			     else
			      _channel.setLink(_text.toString().trim());
			    }
			    else if (localName.equalsIgnoreCase("description"))
			    {
			     if (_item != null)
			      _item.setDescription(_text.toString().trim());
			     else
			      _channel.setDescription(_text.toString().trim());
			    }
			    else if (localName.equalsIgnoreCase("pubDate")
			      && _item != null)
			     _item.setPubdate(_text.toString().trim());
			    else if (localName.equalsIgnoreCase("lastBuildDate")
			      && _channel != null)
			     _channel.setLastBuildDate(_text.toString().trim());
			    else if (localName.equalsIgnoreCase("category") 
			    		 && _item != null)
			     _channel.addCategory(_text.toString().trim());
			 // The buffer is emptied only at end tags, so text between start tags piles up. For
			 // example, in "<item>\n  <title>A</title>" the buffer holds "\n  A" at </title>, and
			 // trim() yields "A".
			 _text.setLength(0);
	}
	
	public Channel getChannel(){
		return _channel;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// external entities and DTDs are never fetched
		return new InputSource(new StringReader(""));
	}
	
    /**
     * 取得rss信息
     */
    public void parse() throws ParserConfigurationException, SAXException, IOException
    {
     // open the url stream
     InputStream is = new URL(_url).openConnection().getInputStream();
     // The finally block closes the stream even when parser setup or parsing throws.
     try {
     SAXParserFactory spf = SAXParserFactory.newInstance();
     if (spf != null)
     {
      // Namespace awareness makes the parser fill localName, which every tag comparison in this
      // class reads.
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      sp.parse(is, this);
     }
     } finally {
     if (is != null)
      is.close();
     }
    }
	
	@Override
	public void startElement(String uri, String localName, String qname, Attributes attr) {
		
    	// A second <channel> replaces the first, discarding everything parsed into it.
    	if (localName.equalsIgnoreCase("channel")) {
            _channel = new Channel(); 
        }
        if (localName.equalsIgnoreCase("item") && _channel != null) {
            _item = new Item();
            _channel.addItem(_item);
        }
        if (localName.equalsIgnoreCase("image") && _channel != null) {
        	_imgStatus = true;
        }
	} 
}
