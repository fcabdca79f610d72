/*
 * Builds AlertDialogs that enlarge their message text and buttons once the dialog is shown.
 * create() builds the dialog through the normal builder, then attaches a show listener that
 * resizes the views.
 */
package com.fenletor.gokds.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AlertBuilder extends AlertDialog.Builder
{
    public AlertBuilder(Context context, int theme) {
        super(context, theme);
    }

    public AlertBuilder(Context context)
    {
        super(context);
    }

    @Override
    public AlertDialog create()
    {
        final AlertDialog d = super.create();

        // The resizing waits for the show listener because the dialog's message and button views
        // are looked up at that point, once the dialog content has been set up.
        d.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog d = (AlertDialog)dialogInterface;

                TextView tv = (TextView) d.findViewById(android.R.id.message);

                // If no message view is found, the message sizing is skipped and only the three
                // buttons are resized.
                if (tv != null)
                {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f);

                    // Replaces the view's layout params with wrap-content in both directions, so
                    // the 30sp text sizes its own box.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    tv.setLayoutParams(params);
                }

                // Yes Button
                d.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

                // No Button
                d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);

                // More Button
                d.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            }
        });

        return d;
    }
}
