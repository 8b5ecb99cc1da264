package com.calravo.mazelmatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the push that announces an incoming call (the fields of NotifyCallee and the caller's
 * username) and opens the call screen for the callee.
 */
public class CallPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent push) {
		Intent intent = new Intent(context, VCViewController.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("currentUserId", push.getStringExtra("c2_id"));
		intent.putExtra("viewedUserId", push.getStringExtra("c1_id"));
		intent.putExtra("outgoing", "0");
		intent.putExtra("UUID", push.getStringExtra("rm"));
		intent.putExtra("callType", push.getStringExtra("c_type"));
		intent.putExtra("c1i", push.getStringExtra("c2_img"));
		intent.putExtra("c2i", push.getStringExtra("c1_img"));
		intent.putExtra("username", push.getStringExtra("username"));
		intent.putExtra("timeleft", push.getStringExtra("tr"));
		context.startActivity(intent);
	}
}
