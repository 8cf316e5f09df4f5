/*
 * Hosts the bobbing-head screen: builds a RelativeLayout in code with the head view beneath a
 * bottom banner ad and five buttons above it, then shows a timed loading layout before swapping
 * back. It plays the device's music library through one MediaPlayer driven by a cursor over
 * MediaStore rows, with Play, Next and Prev moving that cursor. While started it silences the
 * ringer and holds a screen wake lock, both undone in onDestroy, and onStart enforces a seven-day
 * trial from an install date kept in the activity's preferences. Maps opens a map at the current
 * fix and Rate the store page.
 */
package bobbing.head.hulk.trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import bobbing.head.hulk.trial.avtoanswer.AutoAnswerPreferenceActivity;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity {
	private AdView admobView ;
	private RelativeLayout layout;
	private Button Play; 
	private Button Next;
	private Button Prev;
	private Button Maps; 
	private Button Rate; 
	
	private static String TAG = "Bobble Head Pengiun";
	
	protected InitTask _initTask;
	
	Cursor musicCursor;
	
	private int music_column_index;
	
	/**
	 * getLocation reads the static fix shared by every LocationFinder, so this instance sees fixes
	 * from whichever one was started.
	 */
	LocationFinder locationFinder = new LocationFinder();
	
	/**
	 * One player for the activity's life; created with the instance and released in onDestroy.
	 */
	MediaPlayer mMediaPlayer = new MediaPlayer();

	private Location location ;
	
	private Context mContext ;
	
	private PowerManager mPowerManager;
	
	private PowerManager.WakeLock mWakeLock;
	
    private SharedPreferences prefs;
    
    private int count;
    
    /**
     * Playback position in milliseconds saved on pause; a positive value makes Play resume with
     * seekTo instead of starting the first track.
     */
    private int length;

    private int ringerMode;

	private final SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd");
	/**
	 * Milliseconds per day: 1000*60*60*24 = 86,400,000, which fits an int, so the int product does
	 * not overflow before widening to long.
	 */
	private final long ONE_DAY = 1000 * 60 * 60 * 24;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		/* Layout Part */

	    layout = new RelativeLayout(this);
		
	    /* Advertisement Part */
	    RelativeLayout.LayoutParams admobParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        admobParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        admobParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

	    admobView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		// Views get fixed ids 1 to 6 so the RelativeLayout rules can place buttons relative to the
		// ad and to each other.
		admobView.setId(1);
	    admobView.setLayoutParams(admobParams);

	      
	    /* Button Part */
	    RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Play sits centred directly above the ad; Prev and Next flank it, Maps goes right of Next
        // and Rate left of Prev, giving Rate, Prev, Play, Next, Maps.
        playButtonParams.addRule(RelativeLayout.ABOVE, admobView.getId());
        playButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
	    Play = new Button(this); 
	    Play.setId(2);
	    Play.setBackgroundResource(R.drawable.play);
	    Play.setLayoutParams(playButtonParams);
	    
	    RelativeLayout.LayoutParams prevButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        prevButtonParams.addRule(RelativeLayout.ABOVE,admobView.getId());
        prevButtonParams.addRule(RelativeLayout.LEFT_OF,Play.getId());
	    
	    Prev = new Button(this); 
	    Prev.setId(3);
	    Prev.setBackgroundResource(R.drawable.prev);
	    Prev.setLayoutParams(prevButtonParams);
	    
	    RelativeLayout.LayoutParams nextButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nextButtonParams.addRule(RelativeLayout.ABOVE,admobView.getId());
        nextButtonParams.addRule(RelativeLayout.RIGHT_OF,Play.getId());

	   
	    Next = new Button(this); 
	    Next.setId(4);
	    Next.setBackgroundResource(R.drawable.next);
	    Next.setLayoutParams(nextButtonParams);
	    
	    /* Map button */
	    RelativeLayout.LayoutParams mapsButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mapsButtonParams.addRule(RelativeLayout.ABOVE,admobView.getId()); 
        mapsButtonParams.addRule(RelativeLayout.RIGHT_OF,Next.getId());
	    
	    Maps = new Button(this);
	    Maps.setId(5);
	    Maps.setBackgroundResource(R.drawable.maps);
	    Maps.setLayoutParams(mapsButtonParams);
	  
	    /* Rate Button */
	    RelativeLayout.LayoutParams rateButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rateButtonParams.addRule(RelativeLayout.ABOVE,admobView.getId());
        rateButtonParams.addRule(RelativeLayout.LEFT_OF,Prev.getId());
	      
	    Rate = new Button(this);
	    Rate.setId(6);
	    Rate.setBackgroundResource(R.drawable.rate);
	    Rate.setLayoutParams(rateButtonParams);
	    
	    // Added first so it is drawn beneath the ad and buttons; onDestroy relies on it being
	    // child 0.
	    layout.addView(new BobbingHeadView(this));
	    layout.addView(admobView);
	    layout.addView(Play);
	    layout.addView(Prev);
	    layout.addView(Next);
	    layout.addView(Maps);
	    layout.addView(Rate);
	    
	    admobView.loadAd(new AdRequest());
	    
	    mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
	    
	    // Holds the screen on at full brightness; acquired in onStart and released in onDestroy.
	    // Not reference counted, so the one release undoes every onStart's acquire.
	    mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
	    mWakeLock.setReferenceCounted(false);
	    
	    // The user's ringer mode, which onStart silences and onDestroy puts back.
	    ringerMode = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
	    
	    prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
	    
	    Play.setOnClickListener(PlayListener);
	    Prev.setOnClickListener(PrevListener);
	    Next.setOnClickListener(NextListener);
	    Maps.setOnClickListener(MapsListener);
	    Rate.setOnClickListener(RateListener);
	   
	    
        // Runs before setContentView, so the cursor exists before any button can be pressed.
        init_music();
	    
		setContentView(layout);
		
		// Started last, after the layout is set, so the loading screen from onPreExecute replaces
		// it at once.
		_initTask = new InitTask();
		_initTask.execute(mContext);
	}
	
  @Override
  protected void onStart()
  {
    super.onStart();
    
    // getPreferences is private to this activity, separate from the default preferences read
    // elsewhere.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    String installDate = preferences.getString("InstallDate",null);
    // The first start records today's date as yyyy-MM-dd; later starts measure whole days since
    // then.
    if (installDate ==null)
    {
        SharedPreferences.Editor editor = preferences.edit();
        Date now = new Date();
        String dateString = formatter.format(now);
        editor.putString("InstallDate", dateString);
        editor.commit();
    }
    else
    {
    	Date before = null;
		try {
			before = formatter.parse(installDate);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		Date now = new Date();
		long duration  = now.getTime() - before.getTime(); 
		// Integer division truncates: an install date 8 full days back gives 8 and triggers the
		// dialog, while 7 days 23 hours gives 7 and does not.
		long days = duration/ONE_DAY;

		// Shows on every onStart once more than seven whole days have passed, not only the first
		// time.
		if(days > 7 )
		 {
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle("**This is a 7 day trial, if you like the app please purchase.**");
			 builder.setIcon(R.drawable.ic_launcher);
			 builder.setNegativeButton("No",   new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface  dialog, int id) {
	                // User cancelled the dialog
	          finish();
	             }
	         });
			 builder.setPositiveButton("Yes",   new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface  dialog, int id) {
	               // User pressed Yes: open the store page
	          Intent intentPurchase = new Intent(Intent.ACTION_VIEW);
			intentPurchase.setData(Uri.parse("market://details?id=bobbing.head.hulk.trial"));
			startActivity(intentPurchase);
	             }
	         });
			 // Back cannot dismiss it, so the user must pick No, which finishes the activity, or
			 // Yes, which opens the store page and leaves this activity beneath it.
			 builder.setCancelable(false);
			 AlertDialog alert = builder.create();
			 alert.show();		
		 }


    }
         		
    // Set ringer mode to silent     
    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	// The ringer stays silent until onDestroy puts back the mode saved in onCreate.
	audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		
    // keep the screen on      
	mWakeLock.acquire();    
	   
	Log.d(TAG, "onStart Activity"); 
	  
  }

	@Override
	protected void onResume() {
	    super.onResume();
	    Log.d(TAG, "onResume Activity");
	    
	    // Restores the resting images, since Maps and Rate clicks leave their pressed images
	    // showing while another activity opens.
	    Maps.setBackgroundResource(R.drawable.maps);
	    Rate.setBackgroundResource(R.drawable.rate);
	    Play.setBackgroundResource(R.drawable.play);
	    Prev.setBackgroundResource(R.drawable.prev);
	    Next.setBackgroundResource(R.drawable.next);
	    
	}

	@Override
	protected void onPause() {
	    super.onPause();

	    // Pausing on leave depends on the playsound preference, default true; when false the music
	    // keeps playing after the activity pauses.
	    boolean pauseEnables = prefs.getBoolean("playsound", true);
		if(pauseEnables)
		{
		    // Only a playing track saves its position here, so a track already paused keeps the
		    // position saved when it was paused.
		    if(mMediaPlayer.isPlaying())
		    {
			    mMediaPlayer.pause();
			    length = mMediaPlayer.getCurrentPosition();
		    }
		}
	    Log.d(TAG, "onPause Activity"); 
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    // Restores the mode captured in onCreate, not the one in effect at the latest onStart.
	    audio.setRingerMode(ringerMode);
	    mMediaPlayer.release();
	    mWakeLock.release();
	    // The head view, added first, stops its timer and its location updates with the activity.
	    BobbingHeadView head = (BobbingHeadView) layout.getChildAt(0);
	    head.myTimer.cancel();
	    head.locationFinder.stopLocation();
	    Log.d(TAG, "onDestroy Activity");
	}
	
	/**
	 * Installation is judged by asking PackageManager for the package; NameNotFoundException means
	 * absent.
	 */
	private boolean isAppInstalled(String packageName) 
	{
	     PackageManager pm = getApplicationContext().getPackageManager();
	     boolean app_installed = false;
	     try 
	     {
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	     }
	     catch (PackageManager.NameNotFoundException e) 
	     {
	        app_installed = false;
	     }
	    return app_installed;
	}
	
	/**
	 * Plays the track at the cursor's current row, so callers position the cursor first. Each
	 * completion advances to the next row, wrapping from the last to the first, so the library
	 * loops indefinitely. Errors from an unreadable file are swallowed, leaving the player silent.
	 */
	private void playSongs()
	{
		System.gc();
    	music_column_index = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		String filename = musicCursor.getString(music_column_index);
		Log.d(TAG, "Song name = " +  filename);
		try
		 {
        	// a paused player must be reset too before a new data source is set
        	mMediaPlayer.reset();
	   		mMediaPlayer.setDataSource(filename);
			  mMediaPlayer.prepare();
			  mMediaPlayer.start();
			  
	   		// The listener is set again on each call and reads the shared cursor, so Next and Prev
	   		// moves also change what follows a completion.
	   		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				 
	   			public void onCompletion(MediaPlayer mp) {
	   				
	   				if(!musicCursor.isLast())
	   				{
	   					musicCursor.moveToNext();
	   					mMediaPlayer.reset();
	   					playSongs();
	   				}
	   				else
	   				{
	   					musicCursor.moveToFirst();
	   					mMediaPlayer.reset();
	   					playSongs();
	   				}
	   			}
	   		});
    	} 
    	catch (Exception e) 
    	{
			
    	}	
	}
	private void init_music()
	{       
		System.gc();
		String [] proj = {MediaStore.Audio.Media._ID,
						  MediaStore.Audio.Media.DATA,
						  MediaStore.Audio.Media.DISPLAY_NAME,
						  MediaStore.Audio.Media.SIZE};
		// IS_MUSIC != 0 keeps music rows and drops other audio such as ringtones and alarms.
		String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		
		// managedQuery ties the cursor to the activity's lifecycle; the result may be null, which
		// the Play, Next and Prev listeners check.
		musicCursor = managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, where, null, null);
		Log.d(TAG, "musicCursor = "+musicCursor);
		
		if (musicCursor != null) 
		{
			count = musicCursor.getCount();
			Log.d(TAG, "count = "+count);
		 
	        Log.d(TAG, "Playlists:");
	    	// Logs each track's display name; when the loop ends the cursor is past its last row,
	    	// so Next finds nothing until Play rewinds it.
	    	for(boolean hasItem = musicCursor.moveToFirst(); hasItem; hasItem = musicCursor.moveToNext()) 
	    	{
	    		String playListName = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)); 
	    		Log.d(TAG, playListName);
	    	}
		}
	}
	View.OnClickListener PlayListener = new View.OnClickListener() 
	{
        public void onClick(View v)
        {      
        	// False only when the query returned no cursor or no rows. Only a fresh start below
        	// rewinds the cursor to the first row, so pausing and resuming keep the current track.
        	if(musicCursor != null && musicCursor.getCount() > 0)
        	{
        		Play.setBackgroundResource(R.drawable.play_click);
        		// The 500 ms callbacks swap pressed images back; when pausing, the play image
        		// posted later wins over the pause image posted first.
        		Handler handler = new Handler();
    		    handler.postDelayed(new Runnable() 
    		    {
             		public void run()
             		{
             			Play.setBackgroundResource(R.drawable.pause);
             		}
    		    }, 500);
            	if(mMediaPlayer.isPlaying())
    	    	{
    				mMediaPlayer.pause();
    				Play.setBackgroundResource(R.drawable.pause_click);
    			    handler.postDelayed(new Runnable() 
    			    {
                 		public void run()
                 		{
                 			Play.setBackgroundResource(R.drawable.play);
                 		}
        		    }, 500);
    				length = mMediaPlayer.getCurrentPosition();	
    	    	}
    	    	else
    	    	{
    	    		// A saved position resumes the same track; length 0 means nothing has been
    	    		// paused yet, so playback starts from the first row.
    	    		if(length > 0)
    	    		{
    	    			mMediaPlayer.seekTo(length);
    	    			mMediaPlayer.start();
    	    		} 
    	    		else
    	    		{
    	    			musicCursor.moveToFirst();
    	    			mMediaPlayer.reset();
    	    			playSongs();
    	    		} 
    	        }
             }
        	else
        	{
        		Play.setBackgroundResource(R.drawable.play);
        		// The image is reset at once because no delayed reset is posted on this path.
        		toastShow("Found no play songs.");
        	}
        }
    };
    View.OnClickListener NextListener = new View.OnClickListener() 
    {
        public void onClick(View v)
        {
        	Next.setBackgroundResource(R.drawable.next_click);
        	// moveToNext is false on the last row, so Next does not wrap, unlike track completion.
        	if(musicCursor != null && musicCursor.moveToNext())
        	{
        		playSongs();
	    	}
			else
			{
				toastShow("Found no play next songs.");
			}
        	Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
         		public void run()
         		{
         			Next.setBackgroundResource(R.drawable.next);
         		}
		    }, 500);
        }
    };
    View.OnClickListener PrevListener = new View.OnClickListener() 
    {
        public void onClick(View v)
        {
        	Prev.setBackgroundResource(R.drawable.prev_click);
        	// moveToPrevious is false on the first row but still moves before it, so a later Next
        	// returns to the first track.
        	if(musicCursor != null && musicCursor.moveToPrevious())
        	{
        		playSongs();
	    	}
			else
			{
				toastShow("Found no play prev songs.");
			}
        	Handler handler = new Handler();
		    handler.postDelayed(new Runnable()
		    {
         		public void run()
         		{
         			Prev.setBackgroundResource(R.drawable.prev);
         		}
		    }, 500);
        }
    };
    
    View.OnClickListener MapsListener = new View.OnClickListener() 
    {
        public void onClick(View v)
        {
        	Maps.setBackgroundResource(R.drawable.maps_click);
        	
        	// Null until some fix has arrived, so early taps after launch only show the waiting
        	// toast.
        	location = locationFinder.getLocation();
			if(location == null)
			{
				Toast.makeText(getApplicationContext(), "Please wait address finding ...", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Zoom 20 goes into the geo URI, e.g. geo:10.0,20.0?z=20; without the maps app the
				// intent is left to any handler of geo URIs.
				int zoom = 20;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude() + "?z=" + zoom));
				if (isAppInstalled("com.google.android.apps.maps")) 
	            {
			            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				}
			    else
			    {
					Toast.makeText(getApplicationContext(), "Google maps not installed !!!", Toast.LENGTH_SHORT).show();
			    }
			    startActivity(intent);
			}
        }
    };
    
    View.OnClickListener RateListener = new View.OnClickListener() 
    {
        public void onClick(View v)
        {
        	// Opens this package's store page; onResume resets the pressed image on return.
        	Rate.setBackgroundResource(R.drawable.rate_click);
        	Intent intentUrl = new Intent(Intent.ACTION_VIEW);
        	intentUrl.setData(Uri.parse("market://details?id=bobbing.head.hulk.trial"));
        	startActivity(intentUrl);
        }
    };
    
    private void toastShow(String text)
    {
    	Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
   
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
		getMenuInflater().inflate(R.layout.menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
    
    
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Only menu_settings is handled; other items fall through to the default handling.
    	switch (item.getItemId())
    	{
    		case R.id.menu_settings:
			// Settings open the preference activity from the auto-answer package.
			startActivity(new Intent(MainActivity.this, AutoAnswerPreferenceActivity.class));
			return true;
		}
      	return super.onOptionsItemSelected(item);
    }
    	
	/**
	 * Serves as a timed splash: 51 steps of 50 ms (count 0 to 50) take about 2.55 seconds, each
	 * logging its progress, before onPostExecute restores the main layout.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String>
	{
		@Override
		protected String doInBackground(Context... params) 
		{
			int count = 0;
			while(count <= 50)
			{
				try
				{
					Thread.sleep(50);
					
					publishProgress(count);
					count++;
				}
				catch(Exception e)
				{
					// An interrupted sleep skips the increment, so that step is retried.
					Log.d(TAG, e.getMessage());
				}
			}
			return "COMPLETE!";
		}

		@Override
		protected void onPreExecute() 
		{
			Log.d(TAG, "onPreExecute()");
			super.onPreExecute();
			// show the loading screen
			setContentView(R.layout.loading);
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);
			Log.d(TAG, "onProgressUpdate(): " + values[0]);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			Log.d(TAG, "onCancelled()");
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			Log.d(TAG, "onPostExecute(): " + result);
			// show the main layout again
			setContentView(layout);
		}
	}
}
