/*
 * Shows one feed item in a WebView, either by loading the item's link as a live page or by
 * rendering an HTML page built from the item's description. newInstance packs title, link,
 * description, date and the in-app flag into the fragment arguments. onCreate reads them, cleans
 * the description with Jsoup, adds a title header and an original-article button, and wraps video
 * iframes; onCreateView then picks the mode and loads the view. The refresh menu item reloads the
 * same source, while the nested WebViewClient sets the shared isLoading flag and the refresh
 * item's spinner and routes clicked links to other apps or a browser.
 */
package com.mivorio.dev931669.app1066522;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class RSSContentFragment extends Fragment implements View.OnClickListener {

	private String title = "";
	private String link = "";
	private String htmlContent = "";

	private String formattedDate = "";
	private ExtendedWebView webView = null;
	MenuItem refreshItem;
	int selectedIndex = -1;
	private int savedIndex = -1;
	private boolean openLinkInApp = false;
	private boolean isLoading = false;
		
	/**
	 * The argument keys must match the ones onCreate reads; the keys mix lower and upper case
	 * ("description" versus "FORMATTED_DATE"), so change both places together.
	 */
	public static RSSContentFragment newInstance(String title, String link, String description, String formattedDate, boolean openLinkInApp) {
    	
    	RSSContentFragment fragment = new RSSContentFragment ();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("description", description);
        args.putString("FORMATTED_DATE", formattedDate);
        args.putBoolean("OPEN_LINK_IN_APP", openLinkInApp);
        fragment.setArguments(args); 
         
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Without arguments every field keeps its initializer, htmlContent stays empty and no
		// options menu is requested.
		Bundle args = getArguments();
        if (args != null) {

        	title = args.getString("title");
        	
        	if (title == null)
        		title = "";
        	
        	link = args.getString("link");
        	
        	if (link == null)
        		link = "";

			openLinkInApp = args.getBoolean("OPEN_LINK_IN_APP", false);
        	
        	String content = args.getString("description");
        	
        	// A missing description is rendered as the literal text "Unknown" rather than as an
        	// empty body.
        	if (content == null)
        		content = "Unknown";

        	formattedDate = args.getString("FORMATTED_DATE");
        
        	if (formattedDate == null) {

            	formattedDate = "";
            }
        	
        	content = content.replace("src=\"//www", "src=\"http://www");
        	content = content.replace("src=\"//player.vimeo.com", "src=\"http://player.vimeo.com");

        	// Only the relaxed whitelist survives, plus iframes with the listed attributes and an
        	// http or https src; other tags such as script are dropped, and link is the base URI
        	// for resolving relative URLs.
        	content = Jsoup.clean(content, link, Whitelist.relaxed()
        			.addTags("iframe")
        			.addAttributes("iframe", "src", "width", "height", "frameborder", "allowfullscreen")
        			.addProtocols("iframe", "src", "http", "https"));

        	String sHeader = "";

			// The header is added only for a non-empty title; title and date are HTML-escaped so
			// characters like < or & show literally.
			if (title != null && !title.equals(""))
				sHeader = "<p><span><span style=\"font-weight:bold; font-size:20px;\">" + TextUtils.htmlEncode(title) + "</span><br><span style=\"color:#999;\" font-weight:bold; font-size:16px;\">" + TextUtils.htmlEncode(formattedDate) + "</span></p>";

        	String footer = "";

			// The link is escaped because it is placed inside an href attribute.
			if (link != null && !link.equals("")){

	            footer = "<div id=\"content\"><div class=\"buttons\"><br><a href=\"" + TextUtils.htmlEncode(link) + "\" class=\"regular\"><!-- class=\"regular\"-->" + getString(R.string.go_to_original_article) + "</a></div></div>";
            }

        	// Page shell with inline CSS: .video-container has padding-bottom 56.25% (9 / 16), so
        	// the absolutely positioned iframe fills a 16:9 box whose width follows the page.
        	htmlContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\" /><style type=\"text/css\"> body {margin:20px;} img {max-width: 100%; width:auto; height: auto;} div {max-width: 100%; width:auto; height: auto;} .video-container { position: relative; padding-bottom: 56.25%; padding-top: 30px; height: 0;} .video-container iframe { position: absolute; top:0; left: 0; width: 100%; height: 100%;} #content{ width:230px; margin: auto auto} .buttons a, .buttons button {\tdisplay:block;\tmargin:0 auto;\tbackground-color:#e5e5e5;\tfont-family:\"Lucida Grande\", Tahoma, Arial, Verdana, sans-serif;\tfont-size:17px;\tline-height:130%;\ttext-decoration:none;\tfont-weight:bold;\tcolor:#565656;\tcursor:pointer;\tpadding: 18px 15px 15px 13px; /* Links */ text-align: center;} .buttons a:active{\tbackground-color:#6299c5;\tborder:1px solid #6299c5;\tcolor:#fff;} button.regular, .buttons a.regular{ background-color:#e5e5e5;\tcolor:#336699;} .buttons a.regular:active{\tbackground-color:#6299c5;\tborder:1px solid #6299c5;\tcolor:#fff;} </style></head><body>";
        	String body = sHeader + content + footer;        	
        	
        	// Wrapping runs on the fully assembled page, so the string kept in htmlContent is
        	// Jsoup's serialization of the whole document.
        	htmlContent = wrapVideoIframes(htmlContent + body + "</body></html>");
        	
			setHasOptionsMenu(true);
		}
	}
	
	// Wraps embedded YouTube/Vimeo iframes in a responsive container
	private static String wrapVideoIframes(String body) {
		
		// The whole page string is parsed as a document, and toString later serializes it again,
		// so the method returns a complete HTML document.
		Document doc = Jsoup.parse(body); 
		
		if (doc == null)
			doc = Jsoup.parseBodyFragment(body);
		
		if (doc != null){
						
			// Matches iframes whose src contains youtube.com or player.vimeo.com, and each gets
			// its own wrapper div; with no match the document is still reserialized unchanged.
			Elements iframes = doc.select("iframe[src*=youtube.com], iframe[src*=player.vimeo.com]");
			
			if (iframes != null) {
				
				for(Element e : iframes) {
					
					e.wrap("<div class=\"video-container\"></div>");
				}
				
				body = doc.toString();
			}
		}
					
		return body;
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		
		// If a page is already loading when the menu is built, the spinner is applied at once,
		// because onPageStarted may have run before the item existed.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (this.isLoading){

			updateRefreshItem();
        }
	}
	
	/**
	 * Replaces the refresh item's icon with a progress layout; onPageFinished restores it by
	 * setting the action view to null. Does nothing before the menu is created.
	 */
	protected final void updateRefreshItem() {

		if (refreshItem != null){
			
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
									
		// Inflate the layout for this fragment
		View layout = inflater.inflate(R.layout.rss_details_fragment, container, false);
		
		if(layout != null){
            
			webView = (ExtendedWebView) layout.findViewById(R.id.rssContentWebView);
            
			if (webView != null) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}

				WebSettings settings = webView.getSettings();

				if (settings != null){

					// JavaScript is on and pinch zoom is supported; from Honeycomb on, the
					// on-screen zoom buttons are hidden.
					settings.setJavaScriptEnabled(true);
					settings.setBuiltInZoomControls(true);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

						settings.setDisplayZoomControls(false);
					}

					settings.setSupportZoom(true);
				}

				// Live mode needs both the flag and a non-empty link; it loads the remote page
				// with ContentWebViewClient handling navigation and progress. Otherwise the built
				// HTML is shown with caching off and no WebViewClient set here, so isLoading is
				// never changed and the refresh item never spins.
				if (openLinkInApp && !link.equals("")){

					if (settings != null){

						settings.setLoadWithOverviewMode(true);
						settings.setUseWideViewPort(true);
					}

					webView.setWebChromeClient(new WebChromeClient());
					webView.setWebViewClient(new ContentWebViewClient());
					webView.loadUrl(link);

				} else {

					if (settings != null){

						settings.setLoadWithOverviewMode(false);
						settings.setUseWideViewPort(false);
						settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
					}

					webView.setWebChromeClient(new WebChromeClient());
					webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
				}

				webView.setOnClickListener(this);
			}
		}
		
		return layout;
	}
    
    /**
     * As an inner class it updates the fragment's isLoading and refreshItem and calls the
     * fragment's startActivity; the private constructor limits creation to this fragment.
     */
    final class ContentWebViewClient extends WebViewClient {
        
    	private ContentWebViewClient() {}
    	
    	@Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            
        	// Every branch returns true, so the WebView never navigates on its own; any in-view
        	// load goes through view.loadUrl. A tel: link opens the dialer with the number filled
        	// in, and if starting it throws, the URL is loaded in the view.
        	if (url.startsWith("tel:")) {
        		
        		try {
                	
        			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                	startActivity(intent);
                	return true;
                	
                } catch (Exception e) {
                	
                    view.loadUrl(url);
                    return true;
                }
                
        	} else if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("market://")) {
        		
        		// mailto, geo and market links are handed to ACTION_VIEW, falling back to loading
        		// in the view when that throws.
        		try {
                	
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                	startActivity(intent);
                	return true;
                	
                } catch (Exception e) {
                    
                	view.loadUrl(url);
                    return true;
                }
                
        	} else {
        		
        		// A hit test type other than UNKNOWN_TYPE is taken as a user tap on an element;
        		// only then can a link leave this view.
        		boolean hasGesture = false;        		        		        		
        		WebView.HitTestResult result = view.getHitTestResult();
        		
        		if (result != null && result.getType() != WebView.HitTestResult.UNKNOWN_TYPE) {
        			
        			hasGesture = true;
        		}
        		
        		if(hasGesture){
        			
        			try {

						// Asset URLs stay in the view; any other tapped URL goes to
						// BrowserLauncher, and loads in the view when no activity can handle it.
						if(!URLUtil.isAssetUrl(url)){

							try{

								BrowserLauncher.open(view.getContext(), url);

							} catch (ActivityNotFoundException e) {

								view.loadUrl(url);
								return true;
							}

							return true;
						}

	                    view.loadUrl(url);
	                    return true;                    
	                            	                	
                    } catch (Exception e) {
                    	
                        view.loadUrl(url);
                        return true;
                    }
        		}
        		
        		// Navigation without a detected tap always stays inside this view.
        		view.loadUrl(url);
        		return true;
        	}	            
        }
    	
    	@Override
        public final void onPageFinished(WebView view, String url) {

			isLoading = false;
			
			if (refreshItem != null){

				MenuItemCompat.setActionView(refreshItem, null);
            }
        }
    	
    	@Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {

			// The flag is set before updating the item, so a menu created later in
			// onCreateOptionsMenu still shows the spinner.
			isLoading = true;
			updateRefreshItem();
        }    	
    }	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);		
	}

	@Override
	public void onPause() {

		// The WebView is paused before the fragment and resumed after it, so the view's work
		// follows the fragment's visibility.
		if (webView != null){
			
			webView.onPause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
		if (webView != null){
			
			webView.onResume();
		}		
	}

	@Override
	public void onDestroy() {

		if (webView != null){
			
			// The page is blanked before destroy; webView keeps its reference, so it must not be
			// used after onDestroy.
			webView.loadUrl("about:blank");
			webView.destroy();
		}
		
		super.onDestroy();		
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		
		switch (itemId) {

			case (R.id.refresh):				
	        	
	            if (webView != null){
	            	
	                // Refresh repeats onCreateView's choice; in built-HTML mode the page is
	                // redrawn from htmlContent rather than fetched again.
	                if (openLinkInApp && !link.equals("")){

						webView.loadUrl(link);

					} else {

						webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
					}
				}
	            
	            return true;	
		}
		
		return super.onOptionsItemSelected(item);		
	}


	@Override
	public void onClick(View v) {

	}
}
