/*
 * Shows up to three news items saved in FakePrefsFile as an HTML bullet list in a WebView. The
 * title names the paid or free app, and a button closes the screen. Each saved item is one string
 * holding a title, details and a link joined by "###". The list is built only when news_1 is
 * non-empty.
 */
package com.ralvetec.fakecall.common;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.pro.R;
import com.flurry.android.FlurryAgent;

public class NewsActivity extends FakeCallAbstractActivity {

	private Button confirm_btn;

	/**
	 * An empty string adds nothing. "T###D###L" becomes a bold title linked to L, a line break,
	 * then D. "T###D" throws on the missing third part, but the title and details already read are
	 * kept, giving a bold unlinked title. An item with no title gets only its details.
	 */
	private void build_news_list(StringBuilder builder, String concatenated_news) {
		if (concatenated_news.length() == 0) {
			return;
		}
		String news_title = "";
		String news_details = "";
		String news_link = "";

		try {
			String[] temp_array = concatenated_news.split("###");

			news_title = temp_array[0];
			news_details = temp_array[1];
			news_link = temp_array[2];

		} catch (Exception e) {
			// do nothing, something is wrong at the source;
		}

		builder.append("<li>");
		if (news_title.length() != 0) {
			builder.append("<b>");
			if (news_link.length() != 0) {
				builder.append("<a href='").append(news_link).append("'>").append(news_title).append("</a>");
			} else {
				builder.append(news_title);
			}
			builder.append("</b><br>");
		}
		builder.append(news_details);
		builder.append("</li>");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.news);

		Resources res = getResources();

		String app_name_string = FakeCall.is_paid_version() ? res
				.getString(R.string.app_name_pro) : res
				.getString(R.string.app_name_free);
		String title_text = res.getString(R.string.notification_title);
		// notification_title is a format string that receives the app name.
		setTitle(String.format(title_text, app_name_string));

		// news_close_button
		confirm_btn = (Button) findViewById(R.id.news_confirm_button);

		confirm_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		SharedPreferences preferences = getSharedPreferences("FakePrefsFile", MODE_PRIVATE);
		String news_1 = preferences.getString("news_1", "");
		String news_2 = preferences.getString("news_2", "");
		String news_3 = preferences.getString("news_3", "");


		if (news_1.length() != 0) {
			StringBuilder builder = new StringBuilder();

			builder.append("<div style='width:260px;'>").append("<ul>");
			
			build_news_list(builder, news_1);
			build_news_list(builder, news_2);
			build_news_list(builder, news_3);

			builder.append("</ul>").append("</div>");
			
			WebView webview = (WebView) findViewById(R.id.news_webview);
			// The assembled HTML is shown only when news_1 exists; otherwise the WebView is left
			// unloaded.
			webview.loadData(builder.toString(), "text/html", "utf-8");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// An analytics event is logged on every start, not only the first.
		FlurryAgent.onEvent("read_news");
	}
}
