/*
 * Holds one song name as a mutable string and writes each newly set name to the Android debug log.
 */
package bobbing.head.hulk.trial;

import android.util.Log;

public class SongName {
	
	private static final String TAG = "Bobble Head Pengiun";
	private String sName;

	//Getter and Setter for Song Name
	public String getSongName() {
		return sName;
	}
	
	public void setSongName(String songName) {
		sName = songName;
		Log.d(TAG, "angle = " + sName);
	}

	
}
