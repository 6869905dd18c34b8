/*
 * Shows the about screen image. onCreate loads the about layout, then either decodes the static
 * imgdata bytes into the image view when the shared config's sessioncloud flag is set, or uses the
 * bundled about drawable. onPause clears that image by the same flag test. When sessioncloud is
 * on, imgdata must hold image bytes before the screen opens, since every exception in onCreate is
 * swallowed.
 */
package co.jalrizo.corelib;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

public class About extends AppBaseActivity {
	public static String WHITELABEL = "Whitelabel";
	public static String BRAND = "Brand";
	public static String SESSIONCLOUD = "SessionCloud";
	public static String MULTIPLE_BRAND = "MultipleBrand";
	public static byte[] imgdata = null;

	static String LOGO_XXHDPI = "about1080x1920";
	static String LOGO_XHDPI = "about720x1280";
	static String LOGO_HDPI = "about480x800";
	static String LOGO_MDPI = "about320x480";
	static String LOGO_LDPI = "about240x320";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.about);

			String type = getString(R.string.sessioncloud_type);

			ImageView aboutscreen = (ImageView) findViewById(R.id.aboutscreen);
			// A matching sessioncloud_type string also sets the drawable as the view's background,
			// behind any image.
			if (type.equals(SessionTalkActivity.kWhitelabel))
				aboutscreen.setBackgroundResource(R.drawable.about);

			if (SharedSettings.Instance().GetConfig().sessioncloud)
				aboutscreen.setImageBitmap(BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length));
			else {
				aboutscreen.setImageResource(R.drawable.about);
			}

		} catch (Exception r) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the image reference while paused, so memory isn't held by a hidden screen.
		ImageView aboutscreen = (ImageView) findViewById(R.id.aboutscreen);
		if (SharedSettings.Instance().GetConfig().sessioncloud)
			aboutscreen.setImageBitmap(null);
		else
			aboutscreen.setImageResource(0);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}



}
