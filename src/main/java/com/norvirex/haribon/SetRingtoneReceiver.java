/*
 * Receives SetRingtoneService broadcasts for the Audio68335 activity it was built with, telling a
 * successful set from an error by the action string; neither branch changes the activity or shows
 * anything.
 */
package com.norvirex.haribon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver {
	final Audio68335 activity;
	
	public SetRingtoneReceiver(Audio68335 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.norvirex.haribon.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.norvirex.haribon.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
