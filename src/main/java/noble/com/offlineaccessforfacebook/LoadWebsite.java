/*
 * Hosts a WebView that opens the site's home page, loads the user's timeline with an auto-scroll
 * script, saves it as a web archive under an OfflineFacebook folder on external storage, and
 * reopens that archive later. Two WebViewClient instances are swapped on the same WebView.
 * MyWebClient only keeps the main layout showing on each page start. AndroidWebClient, set by
 * Load, shows the loading layout, logs page starts and resources to an app-private file, scrolls
 * the page, and marks Done after 100 seconds. Stop/Done saves the archive, then returns to the
 * home page under MyWebClient.
 */
package noble.com.offlineaccessforfacebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class LoadWebsite extends Activity {
	WebView webView;
	Button LoadButton;
	Button ViewButton;
	ImageButton HelpButton;
	static ProgressBar progressBar;
	Button Stop;
	TextView Loading;
	RelativeLayout MainLayout;
	RelativeLayout LoadingLayout;
	/**
	 * Holds how many Back presses happened in the last two seconds; each press's timer thread adds
	 * one, then removes it after two seconds.
	 */
	final AtomicInteger back = new AtomicInteger();
	 static String ind="1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		progressBar = (ProgressBar) findViewById(R.id.progressBar2);
		webView = (WebView) findViewById(R.id.webKit);
		LoadButton = (Button) findViewById(R.id.loadbutton);
		ViewButton = (Button) findViewById(R.id.Viewbutton);
		HelpButton = (ImageButton) findViewById(R.id.ibutton);
		Loading = (TextView) findViewById(R.id.loading);
		Stop = (Button) findViewById(R.id.button);
		MainLayout = (RelativeLayout) findViewById(R.id.layout1);
		LoadingLayout = (RelativeLayout) findViewById(R.id.layout2);
		// The minimum height is set to the screen height in pixels so the WebView fills the
		// display before any page has loaded.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		webView.setMinimumHeight(metrics.heightPixels);

		webView.getSettings().setJavaScriptEnabled(true);
		// Both clients are built once and reused, so swapping between them keeps no per-page
		// state.
		final AndroidWebClient client = new AndroidWebClient();
		final MyWebClient myWebClient = new MyWebClient();
		webView.setWebViewClient(myWebClient);
		webView.loadUrl("https://www.facebook.com");
	
	
		
		Stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainLayout.setVisibility(View.VISIBLE);
				LoadingLayout.setVisibility(View.GONE);
				// The archive is written before loadUrl so it captures the page now shown, not the
				// home page that replaces it.
				saveArchive("951235789.mht");
				webView.setWebViewClient(myWebClient);
				webView.loadUrl("https://www.facebook.com");
			}
		});
		
		LoadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The client is swapped before reload so the reloaded page's start and finish
				// events go through the loading and scrolling logic.
				webView.setWebViewClient(client);
				webView.reload();
			}
		});
	
		ViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
				webView.setWebViewClient(myWebClient);
				File sdCard =  Environment.getExternalStorageDirectory();
				String fileStr = sdCard.getAbsolutePath() + "/OfflineFacebook/951235789.mht";
				// Uri.encode keeps "/" and "\" unescaped so the path stays a path, while other
				// characters are escaped, e.g. a space becomes %20.
				String url = Uri.encode(fileStr, "/\\"); 
				// This reads the same folder and file name that the Stop handler passes to
				// saveArchive.
				webView.loadUrl("file://" + url);
				

			}
		});

		HelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog alertDialog = new AlertDialog.Builder(
						LoadWebsite.this).create();
				alertDialog.setTitle("How To Use:");

				alertDialog
						.setMessage(" To Save Your Timeline First Login To Your Facebook Account,"+"\n"+
					  "  Then Press The \"Save Timeline\" Button On The Bottom Left Of Your Screen,"+
					  "\n"+"  Once You Press The \"Save Timeline\" The App Will Start Loading Your Timeline,"+
					  "\n"+"  When It Finishes Loading Press The Done Button,"+"\n"+"  After You Have Pressed The Done Button You Can Now Close The App," +
					  "\n"+"To Open A Saved Timeline Just Press The \"View Timeline\".\n"+"To Exit Press The Back Button Three Times.");
				// The neutral button only dismisses the dialog and has no other effect.
				alertDialog.setButton(alertDialog.BUTTON_NEUTRAL,
						"GOT IT!", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();

			}
		});
		
		
	}
	
	private class AndroidWebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			 logLine(view, "onPageStarted() called: url = " + url);
			// This is true when the current URL lacks "login", or contains "_" or "com/". For
			// example, a URL containing "login" but also "com/" still switches to the loading
			// layout.
			if (!view.getUrl().contains("login")
					|| view.getUrl().contains("_")|| view.getUrl().contains("com/")) {
				MainLayout.setVisibility(View.GONE);
				LoadingLayout.setVisibility(View.VISIBLE); 
				progressBar.setVisibility(View.VISIBLE);
				Stop.setText("STOP");
				Loading.setText("Loading.");
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!view.getUrl().contains("login")
					|| view.getUrl().contains("_")|| view.getUrl().contains("com/")) {
				// scroll the page down ten times, five seconds apart
				String scrollScript =   "javascript: var i=0; var timing = setInterval(  function(){ if(i!=10){i++;window.scrollBy(0, 20000); }else clearInterval(timing);}, 5000);\n";
// The script scrolls 20000 pixels every 5 seconds, ten times, so scrolling ends after about 50
// seconds.
view.loadUrl(scrollScript);
					
				// This Handler is created in a WebView callback, so it posts to the UI thread and
				// may change views. Each matching page finish posts another 100-second timer.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						Loading.setText("");
						Stop.setText("Done");
						Stop.setBackgroundColor(Color.GREEN);
					}
				}, 100 * 1000);
				
			}
			
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			// Every resource request is passed to the activity's method, which appends it to the
			// log.
			LoadWebsite.this.onLoadResource(view, url);
		}
	}
	public void saveArchive(String downloadedFileName)
	{
		// A folder that can't be made is reported to the user; the archive is then not written.
		try {
			 File sdCard =  Environment.getExternalStorageDirectory();
             File dir = new File (sdCard.getAbsolutePath() + "/OfflineFacebook/");
             // Because of the short-circuit, mkdirs runs only when the folder is not already a
             // directory.
             if(!dir.isDirectory() && !dir.mkdirs())
             {
                     throw new IOException("Cannot create " + dir);
             }
	
		webView.saveWebArchive(downloadedFileName);
		// Writes into the OfflineFacebook folder under the given name, the path the View button
		// reads.
		webView.saveWebArchive(dir.toString()+File.separator+downloadedFileName);
		} catch (Exception e) {
			// Any exception, including the one for a folder that could not be made, ends up in a
			// toast.
			Toast.makeText(this, "Timeline not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
    }
	}
	
	public class MyWebClient extends WebViewClient {
	


		 @Override
		 public void onPageStarted(WebView view, String url, Bitmap favicon) {
			 MainLayout.setVisibility(View.VISIBLE);
			LoadingLayout.setVisibility(View.GONE); 
		 }
		 }

	public void logLine (WebView webView, String text) {
	    try {
	        // MODE_APPEND adds one timestamped line per call to a file in the app's private
	        // storage.
	        FileOutputStream fos = webView.getContext().openFileOutput("Activity.log", Context.MODE_APPEND);
	        OutputStreamWriter out = new OutputStreamWriter(fos);
	        out.write(new Date().toString() + ": " + text + "\n");
	        out.close();
	        fos.close();
	    }
	    catch (Exception ex) {
	        // Logging failures are only printed, so the caller carries on.
	        ex.printStackTrace(System.err);
	    }
	}

	public void onLoadResource (WebView webView, String url) {
	    logLine(webView, "onLoadResource() called: url = " + url);
	}
	 /**
	  * Each Back press starts a thread that counts it for two seconds. A press that finds two
	  * still counted closes the activity; the others step back in the WebView. Other keys keep
	  * their usual handling.
	  */
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        	// For example, presses one and two within two seconds each go back and raise the
	        	// count to 1, then 2. A third press in that window finds 2 and finishes the
	        	// activity.
	        	if (back.get()==2){
	        		back.set(0);
	        		finish();
	        	}
	        	else{
	            webView.goBack();
	        }
	        	
	        	// count back presses; each press is uncounted two seconds later
	        	Thread timer = new Thread(){
				    public void run(){
				           try{
				              back.incrementAndGet();
				              sleep(2000);
				           }
				           catch(InterruptedException e){
				              e.printStackTrace();
				           }
				           finally{
				              back.decrementAndGet();
				           }
				    }
				 };
				 timer.start();
	        	
	        }
	        // Returning true for Back stops the default handling, which would close the activity
	        // on the first press. Other keys go to the superclass.
	        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	    }
}
