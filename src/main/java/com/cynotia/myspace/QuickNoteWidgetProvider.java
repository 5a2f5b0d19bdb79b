/*
 * Builds each home-screen widget's views so that its voice button, text button and title each
 * launch MainActivity with the capture action and a mode extra: "voice" for the voice button and
 * "text" for the other two. The views are rebuilt on every update and whenever the widget's
 * options change.
 */
package com.cynotia.myspace;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

public class QuickNoteWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(
        Context context,
        AppWidgetManager appWidgetManager,
        int appWidgetId,
        Bundle newOptions
    ) {
        updateWidget(context, appWidgetManager, appWidgetId);
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.quick_note_widget);
        views.setOnClickPendingIntent(R.id.quick_note_voice, captureIntent(context, appWidgetId, "voice"));
        views.setOnClickPendingIntent(R.id.quick_note_text, captureIntent(context, appWidgetId, "text"));
        views.setOnClickPendingIntent(R.id.quick_note_widget_title, captureIntent(context, appWidgetId, "text"));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static PendingIntent captureIntent(Context context, int appWidgetId, String mode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(QuickNoteCapturePlugin.ACTION_CAPTURE);
        intent.setData(Uri.parse(
            "quick-note-widget://" + context.getPackageName() + "/" + appWidgetId + "/" + mode
        ));
        intent.putExtra(QuickNoteCapturePlugin.EXTRA_MODE, mode);
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent, and
        // FLAG_IMMUTABLE stops the sender from altering the intent.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
