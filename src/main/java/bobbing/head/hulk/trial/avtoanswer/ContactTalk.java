package bobbing.head.hulk.trial.avtoanswer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

//State what language tts should use.
public class ContactTalk extends Service implements TextToSpeech.OnInitListener,
		TextToSpeech.OnUtteranceCompletedListener{

	/**
	 * Static, so one engine is shared; each start command shuts the previous one down and assigns
	 * a new one.
	 */
	private static TextToSpeech mTts;
	private String msg = "";
	
	@Override
	public void onCreate() {
		System.out.println("Contact Talk Service Created.");
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		if (mTts != null){
			mTts.shutdown();
		}
		// onInit arrives later, after this method has returned.
		mTts = new TextToSpeech(this,this);
		// the end of the last reading calls onUtteranceCompleted, which stops the service
		mTts.setOnUtteranceCompletedListener(this);
		msg = intent.getStringExtra("stringdata"); //the text to speak, put in by AutoAnswerReceiver
		// readName runs here and again from onInit once the language is set.
		readName();
		// START_REDELIVER_INTENT asks the system to restart the service if it is killed, with the
		// same intent, so the text to speak is there again.
		return START_REDELIVER_INTENT;
	}
	
	
	  @Override
	  public void onInit(int status) {
      
		  String text_speech = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("text_speech", "ENGLISH");

		  if (status == TextToSpeech.SUCCESS){
			  
	         	  
			// Values must match the stored text_speech strings exactly; any other value, or a
			// failed init, sets no language and speaks nothing from here.
			if (text_speech.equals("ENGLISH")){
	         	  mTts.setLanguage(Locale.ENGLISH);
	         	  readName();
			}else if (text_speech.equals("FRENCH")){
	         	  mTts.setLanguage(Locale.FRENCH);
	         	  readName();
			}else if (text_speech.equals("GERMANY")){
	         	  mTts.setLanguage(Locale.GERMANY);
	         	  readName();
			}else if (text_speech.equals("ITALY")){
	         	  mTts.setLanguage(Locale.ITALY);
	         	  readName();
			}else if (text_speech.equals("CHINESE")){
	         	  mTts.setLanguage(Locale.CHINESE);
	         	  readName();
			}         
          
	      }}
	  
	  @Override
	  public void onUtteranceCompleted(String uttId) {
	  	  stopSelf();
	  }
	
		@Override
		public void onDestroy() {
			// The engine may be null when the service is destroyed without a start.
			if (mTts != null){
				mTts.stop();
				mTts.shutdown();
			}
			super.onDestroy();
		}
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	
		
	// Speaks the message twice, each after a short pause that the engine plays, so that the main
	// thread never waits. Only the last reading has an utterance id, so only its end is reported.
	private void readName(){
		mTts.playSilentUtterance(2000, TextToSpeech.QUEUE_ADD, null);
		mTts.speak(msg, TextToSpeech.QUEUE_ADD, null);
		mTts.playSilentUtterance(2000, TextToSpeech.QUEUE_ADD, null);
		mTts.speak(msg, TextToSpeech.QUEUE_ADD, null, "readName");
	}
}
