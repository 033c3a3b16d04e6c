/*
 * Declares a broadcast receiver with an Audio68335 field; its onReceive returns without reading
 * the intent.
 */
package com.norvirex.haribon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio68335 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
    }
}
