/*
 * The help screen: it shows the help layout and has SplashImageManager load the background image
 * into the layout's background image view.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		final ImageView image_view = (ImageView) findViewById(R.id.background_image_view);
		// The manager is obtained for this activity and also receives it as the first argument of
		// loadBackground.
		SplashImageManager.getInstance(this).loadBackground(this, image_view,true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
}
