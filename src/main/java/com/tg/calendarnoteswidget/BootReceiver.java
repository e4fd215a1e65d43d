/*
 * Starts BootUpService on every broadcast this receiver gets, without checking the intent's
 * action.
 */
package com.tg.calendarnoteswidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BootUpService.class));
	}
	
}
