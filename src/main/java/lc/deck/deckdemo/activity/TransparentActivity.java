/*
 * Shows a recommendation dialog over a transparent window when the user taps a notification,
 * reading the title, message and image URL from the intent extras. Transitions are turned off when
 * the activity opens and when it closes, and dismissing the dialog finishes the activity.
 */
package lc.deck.deckdemo.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import unnamed.MessageDialog;

public class TransparentActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called again in finish so the activity neither slides in nor slides out.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // On recreation the fragment manager restores the dialog, so creating it again would show
        // a second copy.
        if (savedInstanceState == null) {
            Bundle data = getIntent().getExtras();
            MessageDialog dialog = MessageDialog.newInstance(data.getString("title"), data.getString("message"), data.getString("image_url"));
            dialog.setOnDismissListener(this);
            dialog.show(getSupportFragmentManager(), "msg");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        overridePendingTransition(0, 0);
        super.finish();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing the dialog ends the activity, leaving nothing behind it on screen.
        finish();
    }
}
