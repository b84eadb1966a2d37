/*
 * Full-screen activity that hosts an interstitial ad through a helper that onCreate builds from
 * the intent's "adCode" extra. onCreate also stores this instance in VDO.webActivity so ad-closing
 * code elsewhere can finish it. Each later callback first checks the helper and finishes the
 * activity once it is gone. onDestroy stops the helper only once, because it clears the field
 * after stopping it.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

public class VDOWebActivity extends Activity {

	protected KeyHandler helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Elmelia.Logger.debug(this, "Activity onCreate()");
		
		// The launching intent must carry extras; a missing "adCode" reads as 0.
		Bundle extras = getIntent().getExtras();
		
		helper = new InterstitialActivity(this, "interstitial", extras.getInt("adCode"));
		
		helper.prepare();
		VDO.webActivity = this;
	}

	protected void onStart() {
		super.onStart();
		Elmelia.Logger.debug(this, "Activity onStart()");
		
		if (helper == null) {
			finish();
			return;
		}
	}

	protected void onPause() {
		super.onPause();
		
		if(helper == null) {
			finish();
			return;
		}
		
		Elmelia.Logger.debug(this, "Activity onPause()");
		
		// The static finished flag is reset after teardown so the next interstitial is not torn
		// down on its first pause.
		if(InterstitialActivity.finished == true) {
			onStop();
			onDestroy();
			InterstitialActivity.finished = false;
		}
	}

	protected void onStop() {
		super.onStop();
		Elmelia.Logger.debug(this, "Activity onStop()");
		
		if (helper == null) {
			finish();
			return;
		}
	}

	protected void onResume() {
		super.onResume();

		Elmelia.Logger.debug(this, "Activity onResume()");
		
		if (helper == null) {
			finish();
			return;
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
	    Elmelia.Logger.debug(this, "Configuration change received for " + newConfig);

	    super.onConfigurationChanged(newConfig);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (helper == null) {
			finish();
			return false;
		} 
		// Key handling is delegated, and the helper's return value decides whether the event
		// counts as consumed.
		return helper.handleKeyEvent(keyCode, event);
	}

	public void onUserLeaveHint() {
		if (helper == null) {
			finish();
			return;
		}
	}

	public void onDestroy() {

		super.onDestroy();
		Elmelia.Logger.debug(this, "ACTIVITY is being detroyed");
		
		if (helper != null) {
			helper.stop();
			helper = null;
		}
	}

	public void finish() {
		
		super.finish();
	}

	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Elmelia.Logger.debug(this, "FINISING ACTIVITY requestCOde = " + requestCode
				+ "\tresultCOde = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * VDOAdObject.closeCurrentAd calls this just before finish, passing the flag to the helper's
	 * played state.
	 */
	public void setExitStatus(boolean flag){
		helper.setPlayed(flag);
	}
}
