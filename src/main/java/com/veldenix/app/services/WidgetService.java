/*
 * Serves the widget list by creating a WidgetViewsFactory from the application context and the
 * adapter intent.
 */
package com.veldenix.app.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {


    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewsFactory(this.getApplicationContext(),
                intent);
    }

}
