/*
 * Copies an Item's title, description and link into public fields; a null item leaves them empty.
 */
package com.ralvetec.fakecall.rss;

public class RssNew {
	
	public String title="";
	public String desc = "";
	public String link = "";
	
	public RssNew(Item item){
		try	{						
			title = item.getTitle();
			desc = item.getDescription();
			link = item.getLink();					
		}catch(Exception e){
			
		}
	}

}
