/*
 * A preference row whose click calls onTestPushPreferenceClick on the fragment given to
 * setExternalListener; until that fragment is set, a click does nothing.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * Preference row ("testpush") that forwards clicks to an AdvancedPrefsFragment set from outside.
 */
public class TestPushPreference extends Preference {

	public TestPushPreference(Context context) {
		super(context);
	}

	public TestPushPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TestPushPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    protected void onClick() {
    	if (mExternalListener != null)
    	  mExternalListener.onTestPushPreferenceClick();
    }

    /**
     * Null until setExternalListener runs, which is why onClick tests it before calling.
     */
    private AdvancedPrefsFragment mExternalListener;

    public void setExternalListener(AdvancedPrefsFragment listener) {
            this.mExternalListener = listener;
    }
}
