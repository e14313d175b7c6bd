/*
 * Android host for the libGDX game: it builds a full-screen layout with the game view and a banner
 * ad on top, keeps an interstitial ad loaded, and carries out platform requests the game makes
 * through IActivityRequestHandler. Requests that touch views are moved onto the UI thread through
 * two Handlers. Score requests run on one background thread, call an HTTP score server, and write
 * its reply into the "Score" preferences, where the game polls for a finish flag. Store links try
 * the market app first and fall back to the web page.
 */
package talvalio.timhinh;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AndroidApplication implements IActivityRequestHandler {
	protected AdView adView;
    private InterstitialAd interstitial;
    private Handler uiThread;
    /**
     * A single worker runs score requests one at a time, in the order they are submitted.
     */
    private final ExecutorService scoreThread = Executors.newSingleThreadExecutor();
    
    /**
     * Message codes for handler; showAds turns a boolean into one of these.
     */
    private final int SHOW_ADS = 1;
    private final int HIDE_ADS = 0;
    private final String ADV_KEY = "YOUR_BANNER_AD_UNIT_ID";
    private final String MORE_APP = "ExampleStudio";
    private final String SMART_WALL_KEY = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
	  super.onCreate(savedInstanceState);
	  // Set before the game is created, so PikachuApp.render skips drawing its own mouse cursor on
	  // this platform.
	  PikachuApp.platform = PikachuApp.Platform.Android;
	  AppRater.app_launched(this);
	  AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
	  config.useAccelerometer = false;
	  config.useCompass = false;
	  config.useWakelock = true;
		  

	  RelativeLayout layout = new RelativeLayout(this);
      // Android requires window features to be requested before setContentView, which runs further
      // down.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

      // Creates the libGDX view that drives PikachuApp's create, resize and render.
      View gameView = initializeForView(new PikachuApp(this), config);

      // Create the adView
      adView = new AdView(this);
      adView.setAdUnitId(ADV_KEY);
      adView.setAdSize(AdSize.SMART_BANNER);
      adView.loadAd((new AdRequest.Builder()).build());

      //Building your layout
      layout.addView(gameView);
		
      interstitial = new InterstitialAd(this);
      // Insert the Ad Unit ID
      interstitial.setAdUnitId(SMART_WALL_KEY);

      // Reloads after each close, so a fresh interstitial can be ready for the next showStartApp.
      interstitial.setAdListener(new AdListener() {
              @Override
              public void onAdLoaded() {
              }

              @Override
              public void onAdClosed() {
                      // Load the next interstitial.
                      loadAd();
              }
      });
      loadAd();
      
      RelativeLayout.LayoutParams adParams = 
    		  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		  adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		  adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		  
      // Added after the game view, so the banner is drawn over the game, pinned to the top and
      // centred horizontally.
      layout.addView(adView, adParams);
      
      
      setContentView(layout);
      
      // Created on the main thread in onCreate, so Runnables posted to it run on the UI thread;
      // the game calls in from its render thread, which must not touch views or dialogs.
      uiThread = new Handler();
      
	}
	
    /**
     * Built when the activity is constructed on the main thread; showAds sends it messages so that
     * visibility changes happen on the UI thread. GONE also frees the banner's space in the
     * layout.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case SHOW_ADS:
                        adView.setVisibility(View.VISIBLE);
                        break;
                case HIDE_ADS:
                        adView.setVisibility(View.GONE);
                        break;
                }
        }
	};

	@Override
	public void showAds(boolean show) {
        handler.sendEmptyMessage(show ? SHOW_ADS : HIDE_ADS);		
	}

	@Override
	public void showStartAppHome() {		
	}
	
	private void loadAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);						
	}
	
	@Override
	public void showStartApp(){
        uiThread.post(new Runnable() {
	           @Override
	           public void run() {
	        	   // show the interstitial on roughly one call in three
	        	   Random rand = new Random();
	           	   int roll= rand.nextInt(3);
	        	   try{
	        		   // A roll of 0 or 2 shows nothing. If no ad has loaded yet, this call only
	        		   // starts a load and nothing is shown.
	        		   if(roll == 1){
	        			   if (interstitial.isLoaded()) {
	        				   interstitial.show();
	        			   } else {
	        				   loadAd();
	        			   }
	   		   		   				        		   
	        		   }
	        	   }catch(Exception ex){
	        	   }   
	           }
        });
	}	
	
	@Override
	public void gotoApp(){		
	   	   // The market URI opens the store app. If no app can handle it, the same intent is
	   	   // retried with the store's web page; finish then closes this activity in both cases.
	   	   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
	   	   try {
	   	       startActivity(intent);
	   	   } catch (ActivityNotFoundException anfe) {
	   	       intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
	   	       startActivity(intent);
	   	   }
	   	  finish();			
	}
	
	@Override	
	public void moreApp() {		
	 Intent i = new Intent(Intent.ACTION_VIEW);
	 i.setData(Uri.parse("market://developer?id=" + MORE_APP));
	 // Tries the market app, then the web page, and shows a toast only if both fail.
	 if(!MyStartActivity(i))
	 {
	  	i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=" + MORE_APP));
	  	if(!MyStartActivity(i)){
	  		Toast.makeText(this,
	  		"Could not open Android market, please install the market app.",
	  		Toast.LENGTH_SHORT).show();
	  	}
	 }
	}
	 /**
	  * Returns false only for ActivityNotFoundException; any other exception reaches the caller.
	  */
	 private boolean MyStartActivity(Intent aIntent) {
	  try
	  {
	   startActivity(aIntent);
	   return true;
	  }
	  catch (ActivityNotFoundException e)
	  {
	   return false;
	  }
	 }
	 
    @Override
    public void submitScore(final int score) {
        scoreThread.execute(new Runnable() {
           @Override
           public void run() {
        	   // No finish key is passed, so the game gets no flag when the submission completes;
        	   // fields in the reply are still stored.
        	   askScoreServer("/submit?score=" + score, null);
           }
        });
    }

	@Override
	public void getGlobalHighscores(final int rank) {
        scoreThread.execute(new Runnable() {
            @Override
            public void run() {
                askScoreServer("/page?rank=" + rank, "L_Finish");
            }
         });			
	}

	@Override
	public void getRankingForUser(){
        scoreThread.execute(new Runnable() {
            @Override
            public void run() {
                askScoreServer("/around", "L_Finish");
            }
         });					
	}
	@Override
	public void getRanking() {
        scoreThread.execute(new Runnable() {
            @Override
            public void run() {
                askScoreServer("/user", "L_Finish");
            }
         });			
	}
	
	@Override
	public void changeUserName(final String userName, final String email) {
        scoreThread.execute(new Runnable() {
            @Override
            public void run() {
                // Uri.encode escapes the name, so a space becomes %20 and the name cannot break
                // the query string.
                askScoreServer("/rename?name=" + Uri.encode(userName), "L_FinishUpdateUser");
            }
         });
	}

	/**
	 * Asks the score server named by the manifest's score_server meta-data, off the UI thread and in
	 * the order the game asks, and stores its reply in the "Score" preferences under the keys the
	 * leaderboard reads; finishKey, when given, tells the game the reply is there. The player's
	 * login is PikachuApp.PRE_EMAIL and an id kept for this install.
	 */
	private void askScoreServer(String request, String finishKey) {
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		// An id is made once per install and committed synchronously, so every later request sends
		// the same login.
		if (!settings.contains("InstallId")) settings.edit().putString("InstallId", UUID.randomUUID().toString()).commit();
		String login = PikachuApp.PRE_EMAIL + settings.getString("InstallId", "");
		try {
			// score_server must be present in the manifest meta-data; if it is missing, the URL
			// call fails and the catch below handles it.
			String server = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("score_server");
			// Adds login with & when the request already has a query, otherwise with ?:
			// "/page?rank=3" becomes "/page?rank=3&login=…", and "/user" becomes "/user?login=…".
			URLConnection connection = new URL(server + request + (request.contains("?") ? "&" : "?") + "login=" + Uri.encode(login)).openConnection();
			Properties reply = new Properties();
			try (InputStream in = connection.getInputStream()) {
				// The reply is read as Java properties text, one key=value pair per line.
				reply.load(in);
			}
			SharedPreferences.Editor score = getSharedPreferences("Score", MODE_PRIVATE).edit();
			for (String key : reply.stringPropertyNames()) {
				String value = reply.getProperty(key);
				// Keys starting with L_Has become booleans, L_User keys other than L_UserError
				// become strings, and every other key must hold an integer. A non-integer there
				// throws, so nothing from this reply is committed.
				if (key.startsWith("L_Has")) score.putBoolean(key, Boolean.parseBoolean(value));
				else if (key.startsWith("L_User") && !key.equals("L_UserError")) score.putString(key, value);
				else score.putInt(key, Integer.parseInt(value));
			}
			// The finish flag goes into the same commit as the data, so a reader that sees it also
			// sees the stored fields.
			if (finishKey != null) score.putBoolean(finishKey, true);
			score.commit();
		} catch (Exception e) {
			// No reply: the leaderboard keeps waiting, as it would for a slow network.
			e.printStackTrace();
		}
	}

	@Override
	public void showOkDialog(final IConfirmHandler handler,final int msgid) {
		uiThread.post(new Runnable() {
            @Override
            public void run() {
            	// msgid 1 selects the taken-name text; any other value selects the invalid-name
            	// text.
            	int content_id = R.string.invalid_username;
            	if(msgid == 1 )
            		content_id = R.string.taken_userName;
            	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            	builder.setTitle(R.string.alertTitle)
            	       .setMessage(content_id)
            	       .setPositiveButton("OK", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The confirm callback runs on the UI thread, before the dialog
							// closes.
							handler.yes();			        
							dialog.cancel();
						}
            	    });
            	builder.create().show();
            }
         });		
	}

	@Override
	public void showRateDialog() {
        uiThread.post(new Runnable() {
            @Override
            public void run() {
            	AppRater.showRateDialog(MainActivity.this);
            }
         });		
	}
	
}
