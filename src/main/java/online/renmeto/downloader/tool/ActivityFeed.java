/*
 * A fragment that shows the Facebook site in a WebView and lets the user download a video found on
 * a story page. Page callbacks drive a progress bar and logo, and keep the back and forward menu
 * icons in step with the WebView history. When a finished URL contains "story.php", the fragment
 * sets isvideoUrl and injects script that passes a video source to the "adv" bridge.
 * WebInterface.setVideoUrl stores that source in VideoUrl and reveals the download item. Choosing
 * the item hands VideoUrl to MainActivity's download service.
 */
package online.renmeto.downloader.tool;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class ActivityFeed extends Fragment {
	/**
	 * The video source for the current page, written from the JavaScript bridge and read on the UI
	 * thread; null means no video has been found since the last page start or history move.
	 */
	String VideoUrl;
	WebView feedView;
	/**
	 * Gates setVideoUrl: set only by onPageFinished on a story.php URL, and cleared on every page
	 * start and every back or forward move.
	 */
	boolean isvideoUrl;
	/**
	 * Captured in onCreateOptionsMenu and null until then, so WebView callbacks that run earlier
	 * must cope with it missing.
	 */
	Menu m;
	/**
	 * Created with the fragment, so it posts to the looper of the thread that constructs the
	 * fragment; the bridge uses it to get back to that thread.
	 */
	Handler mHandler = new Handler();
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.main, container, false);
        feedView = ((WebView)view.findViewById(R.id.webView1));
        feedView.getSettings().setJavaScriptEnabled(true);
        // Page scripts see this object as the global "adv", which is the name the injected scripts
        // call.
        feedView.addJavascriptInterface(new WebInterface(), "adv");
        feedView.setWebChromeClient(new WebChromeClient() {
	    	   public void onProgressChanged(WebView view, int progress) {
	    		   // Progress can still arrive after the fragment is detached or its view
	    		   // destroyed, so both are checked before touching the bar.
	    		   if(!isDetached()) {
		    		   View v = getView();
		    		   if(v != null) {	   
			    		   ProgressBar progressBar =  ((ProgressBar)v.findViewById(R.id.progressBar1));
			    		   progressBar.setProgress(progress);
		    		   }
	    		   }
	    	   }
	    });
        feedView.setWebViewClient(new WebViewClient() {
        	
         	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		if(!isDetached()) {
        			Log.w(null, "Start load url " + url);
	         		// Resetting here stops a video from a previous story page from being offered
	         		// on the next page.
	         		isvideoUrl = false;
	         		View v = getView();
	         		if(v != null) {
	         			// When m is still null, m.findItem throws and the catch skips the rest of
	         			// this block, including the icon updates and showing the logo.
	         			try {
		         			ProgressBar progressBar =  ((ProgressBar)v.findViewById(R.id.progressBar1));
		            		progressBar.setVisibility(View.VISIBLE);
		            		progressBar.setProgress(0);
		            		
		            		MenuItem fw = m.findItem(R.id.menuweb_forward);
		            		MenuItem bk = m.findItem(R.id.menuweb_back);
		            		
		            		// The "_ds" drawables are the variants shown when history cannot move
		            		// in that direction.
		            		if(feedView.canGoForward()) {
		    	        		fw.setIcon(R.drawable.ic_action_forward);
		    	        	}
		    	        	else {
		    	        		fw.setIcon(R.drawable.ic_action_forward_ds);
		    	        	}
		            		
		            		if(feedView.canGoBack()) {
		    	        		bk.setIcon(R.drawable.ic_action_back);
		    	        	}
		    	        	else {
		    	        		bk.setIcon(R.drawable.ic_action_back_ds);
		    	        	}
		            		
		            		View imv = v.findViewById(R.id.progressBarLogo);
		            		imv.setVisibility(View.VISIBLE);
	         			}
	         			catch(NullPointerException e) {
	         				
	         			}
	         		}
	         		
	         		VideoUrl = null;
	         		// The first page can start before the options menu is created.
	         		MenuItem ami = m != null ? m.findItem(R.id.menuweb_adownload) : null;
	    	        if(ami != null) {
	    	        	ami.setVisible(false);
	    	        }
	         		
	        		super.onPageStarted(view, url, favicon);
        		}
        	}
        	
        	@Override
        	public void onLoadResource(WebView view, String url) {
        		super.onLoadResource(view, url);	
        		if(!isDetached()) { 
	        		// On story pages every later resource load injects the scan again, so a video
	        		// element added after the page finished can still be reported; each scan waits
	        		// 100 ms through setTimeout.
	        		if(isvideoUrl) {
	        			// loadUrl is posted so that it runs on the WebView's thread after this
	        			// callback returns.
	        			view.post(new Runnable() {
							@Override
							public void run() {
								// Looks for a div whose data-store holds a video and hands its src to the "adv" interface
								String inject = "javascript:setTimeout(function() { var t = document.getElementsByTagName('div');for(var i=0;i<t.length;i++) {if(t[i].hasAttribute('data-store')) { var obj = JSON.parse(t[i].getAttribute('data-store'));if (typeof obj.videoID !== 'undefined' && typeof obj.src !== 'undefined') {  adv.setVideoUrl(obj.src);break;}}} },100);";
								view.loadUrl(inject);
							}
	        			});
	        		}
	        		
	        		// History can change after the page starts, so the icons are refreshed again
	        		// as resources arrive.
	        		if(feedView != null) {
				        try { 
				        
					        MenuItem fw = m.findItem(R.id.menuweb_forward);
					        MenuItem bk = m.findItem(R.id.menuweb_back);
					           	  
					        if(feedView.canGoForward()) {
					        	fw.setIcon(R.drawable.ic_action_forward);
					        }
					        else {
					        	fw.setIcon(R.drawable.ic_action_forward_ds);
					        }
					        
					        if(feedView.canGoBack()) {
					        	bk.setIcon(R.drawable.ic_action_back);
					        }
					        else {
					        	bk.setIcon(R.drawable.ic_action_back_ds);
					        }
				        }
				        catch (NullPointerException e ) {
				        	
				        }
	        		}
        		}
        	}
        	
	        @Override
	        public void onPageFinished(WebView view, String url) {
	        	super.onPageFinished(view, url);
	        	if(!isDetached()) {
		          	View v = getView();
		          	if(v != null) {
			        	  ((ProgressBar)v.findViewById(R.id.progressBar1)).setVisibility(View.GONE);
			        	  View imv = v.findViewById(R.id.progressBarLogo);
			          	  imv.setVisibility(View.GONE);
		          	}
		          	Log.e(null, url);
		          	// For example, a URL ending in "story.php?id=5" sets isvideoUrl and triggers
		          	// the first scan.
		          	if(url.contains("story.php")) {
		          		Log.e(null, "story.php");
		          		isvideoUrl = true;
		          		
		          		view.post(new Runnable() {
							@Override
							public void run() {
								String inject = "javascript:setTimeout(function() { var t = document.getElementsByTagName('div');for(var i=0;i<t.length;i++) {if(t[i].hasAttribute('data-store')) { var obj = JSON.parse(t[i].getAttribute('data-store'));if (typeof obj.videoID !== 'undefined' && typeof obj.src !== 'undefined') {  adv.setVideoUrl(obj.src);break;}}} },100);";
								view.loadUrl(inject);
							}
	        			});
		          	}
	        	}
	        }
	    });
        
        feedView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					// Each finger lift on the page asks the activity for an interstitial ad;
					// returning false lets the WebView still handle the touch.
					MainActivity.instance.showIntersitialAd();
				}
				return false;
			}
		});
        // On first creation the home page loads; after recreation the saved history from
        // onSaveInstanceState is restored instead.
        if(savedInstanceState == null) {
        	feedView.loadUrl("https://www.facebook.com");
        }
        else {
        	feedView.restoreState(savedInstanceState);
        }
        return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
		
		// This dereferences MainActivity.instance, so the activity must have set it before the
		// fragment is created.
		ActionBar a = MainActivity.instance.getSupportActionBar();
		a.setDisplayHomeAsUpEnabled(true);
		a.setDefaultDisplayHomeAsUpEnabled(true);
		a.setDisplayShowTitleEnabled(false);
		a.setHomeButtonEnabled(true);
	    a.setDisplayShowHomeEnabled(true);
	    a.setDisplayUseLogoEnabled(true);	    
	}
	
	@Override
	public void onDetach() {
		// Undoes the logo and up-button settings made in onCreate.
		ActionBar a = MainActivity.instance.getSupportActionBar();
		a.setLogo(null);
		a.setDisplayHomeAsUpEnabled(false);
	    super.onDetach();
	}
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the items handled here; only the default branch asks the superclass.
		boolean consum = true;
	    switch (item.getItemId()) {
		    case android.R.id.home:
		    	// An IllegalStateException from the back press is printed instead of being allowed
		    	// to crash the app.
		    	try {
		    		MainActivity.instance.onBackPressed();
		    	}
		    	catch (IllegalStateException e) {
		    		e.printStackTrace();
		    	}
		        return (true);
	        
	        case R.id.menuweb_back:	        	 
	        	if(feedView.canGoBack()) {
		        	VideoUrl = null;
		        	isvideoUrl = false;
		               feedView.goBack();
		               MenuItem abackdl = m.findItem(R.id.menuweb_adownload);
			        	if(abackdl != null) {
			        		abackdl.setVisible(false);
			        	}
			        MenuItem fw = m.findItem(R.id.menuweb_forward);
	        		
	        		if(feedView.canGoForward()) {
	        			fw.setIcon(R.drawable.ic_action_forward);
		        	}
		        	else {
		        		fw.setIcon(R.drawable.ic_action_forward_ds);
		        	}
	        		
	        		WebBackForwardList cl = feedView.copyBackForwardList();
	        		
	        		MenuItem bk = m.findItem(R.id.menuweb_back);
	        		// goBack is asynchronous: the list still shows the page being left.
	        		if(cl.getCurrentIndex() > 1) {
	        			bk.setIcon(R.drawable.ic_action_back);
		        	}
		        	else {
		        		bk.setIcon(R.drawable.ic_action_back_ds);
		        	}
               }
	        	break;
	        case R.id.menuweb_forward:
	        	if(feedView.canGoForward()) {
	        		VideoUrl = null;
	        		isvideoUrl = false;
		               feedView.goForward();
		               WebBackForwardList cl = feedView.copyBackForwardList();
	        		MenuItem fw = m.findItem(R.id.menuweb_forward);
	        		// The index also still shows the old page here. With a size of 3, moving from
	        		// index 0 gives 0 + 2 < 3 and forward stays enabled; moving from index 1 gives
	        		// 3 >= 3 and forward is disabled.
	        		if(cl.getCurrentIndex() + 2 >= cl.getSize()) {
	        			fw.setIcon(R.drawable.ic_action_forward_ds);
		        	}
		        	
		        	MenuItem abackdl = m.findItem(R.id.menuweb_adownload);
		        	if(abackdl != null) {
		        		abackdl.setVisible(false);
		        	}
	        	}
	        	break;
	    	case R.id.menuweb_adownload:
	    		MainActivity.instance.showIntersitialAd();
	        	// A click with no video found only shows a toast, but it still requests the ad
	        	// first.
	        	if(VideoUrl != null) {
	        		// getLastPathSegment gives the file name part of the URL for the toast.
	        		Toast.makeText(MainActivity.instance, "Try to download: " + Uri.parse(VideoUrl).getLastPathSegment(), Toast.LENGTH_LONG).show();
	        		MainActivity.instance.getServiceDownload().newDownload(VideoUrl);
	        	}
	        	else {
	        		Toast.makeText(MainActivity.instance, "No video found on this page", Toast.LENGTH_LONG).show();
	        	}
	    		break;
	    	default:
	    		consum = super.onOptionsItemSelected(item);
	}
       

    return consum;
	}


	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 	// Clearing the menu first keeps items from being added twice when the menu is created
		 	// again.
		 	menu.clear();
		 	m = menu;
	        inflater.inflate(R.menu.web, menu);
	        super.onCreateOptionsMenu(menu, inflater);
	        Log.e(null, "Menu created");
	 }
	 
	 @Override
		public void onSaveInstanceState(Bundle outState) {
		 super.onSaveInstanceState(outState);
		 // Stores the WebView history in the fragment's bundle, where onCreateView and
		 // onViewStateRestored read it back.
		 feedView.saveState(outState);
	 }
	 
	 @Override
	 public void onViewStateRestored(Bundle savedInstanceState) {
		 super.onViewStateRestored(savedInstanceState);
		 if(feedView != null) {
			// This runs after onCreateView, so a recreated fragment applies the saved history a
			// second time.
			feedView.restoreState(savedInstanceState); 
		 }
	 }

	/**
	 * Its methods are called by the WebView on a background thread, not on the UI thread.
	 */
	class WebInterface {

	    @JavascriptInterface
	    public boolean setVideoUrl(String url) {
	    	// Returns false when the current page is not a story page, so scans from other pages
	    	// are ignored.
	    	if(!isvideoUrl) {
	    		return false;
	    	}
	    	VideoUrl = url;
	    	if(VideoUrl != null) {
	    		// Menu items may only be changed on the UI thread, so the update is posted through
	    		// mHandler.
	    		mHandler.post(new Runnable() {
					@Override
					public void run() {
						MenuItem ami = m != null ? m.findItem(R.id.menuweb_adownload) : null;
						try{
							if(ami != null) {
								// VideoUrl is read again here because a page start between the
								// post and this run can clear it.
								if(VideoUrl == null) { 
									ami.setVisible(false);
								} 
								else {
						        	ami.setVisible(true);
								}
						    }
						}
						catch (NullPointerException e) {
							
						}
							
					}
	    		});
	    	}
	    	return true;
	    }
	    
	    @Override
		@JavascriptInterface
	    public String toString() {
	    	// Also marked for JavaScript, so page scripts calling adv.toString() get this fixed
	    	// text.
	    	return "WebInterfacecall";
	    }
	}
}
