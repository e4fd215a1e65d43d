/*
 * Hands each widget collection request an AgendaViewsFactory built on the application context and
 * the request intent. RemoteViewsService needs API 11.
 */
package com.tg.calendarnoteswidget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AgendaScrollWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new AgendaViewsFactory(this.getApplicationContext(), intent);
	}

}
