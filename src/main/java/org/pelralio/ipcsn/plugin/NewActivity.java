/*
 * Shows the alarm popup, taking its text and button labels from the plug-in's parameters when
 * created. The static visible flag tracks whether a popup is in the foreground. Each button sends
 * a result string to the app; "open" also starts the app, and both buttons close the popup. A
 * local broadcast receiver, registered in onCreate and removed in onDestroy, lets other code
 * replace the text or close the popup while it exists.
 */
package org.pelralio.ipcsn.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fi.solutions.smooth.lite.R;

/**
 * The alarm popup: the message and two buttons, "Open" and "Close" unless the "buttons" setting
 * labels them. It listens for "update_activity" (new text) and "finish_activity" (close).
 */
public class NewActivity extends Activity {
    /**
     * Static, so it follows whichever instance last resumed or paused; true only between onResume
     * and onPause.
     */
    private static boolean visible = false;
    private TextView messageView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("update_activity".equals(intent.getAction())) {
                // messageView is set in onCreate before the receiver is registered, so it is never
                // null here.
                messageView.setText(intent.getStringExtra("message"));
            } else {
                // The only other action the filter passes is finish_activity.
                finish();
            }
        }
    };

    public static boolean isVisible() {
        return visible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_activity);
        messageView = (TextView) findViewById(R.id.message);
        messageView.setText(ipcsnotification.getParam("message"));

        String buttonTexts = ipcsnotification.getParam("buttons");
        // Labels are split on commas: "Yes" alone gives "Yes" and "Close", and any labels past the
        // second are ignored.
        if (buttonTexts == null || buttonTexts.length() == 0) buttonTexts = "Open,Close";
        String[] labels = buttonTexts.split(",");
        Button openButton = (Button) findViewById(R.id.open_button);
        Button closeButton = (Button) findViewById(R.id.close_button);
        openButton.setText(labels[0]);
        closeButton.setText(labels.length > 1 ? labels[1] : "Close");

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ipcsnotification.sendResult("open");
                // The result is sent before the app starts and the popup finishes.
                ipcsnotification.startApp(NewActivity.this);
                finish();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ipcsnotification.sendResult("close");
                finish();
            }
        });

        IntentFilter filter = new IntentFilter("update_activity");
        filter.addAction("finish_activity");
        // Only broadcasts sent through LocalBroadcastManager in this process reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it LocalBroadcastManager would keep
        // referencing the receiver and this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
