/*
 * Adds no behaviour to DialogPreference; its two constructors only pass the context, the
 * attributes and, in the second, a default style to the superclass.
 */
package bobbing.head.hulk.trial.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class AutoAnswerDialogPreference extends DialogPreference {
	
	public AutoAnswerDialogPreference(Context ctx, AttributeSet attrs){
		super(ctx,attrs);
		
	}

	public AutoAnswerDialogPreference(Context ctx, AttributeSet attrs, int defStyle){
		super (ctx,attrs,defStyle);
	
	}
	
}
