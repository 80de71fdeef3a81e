/*
 * Plays the account picker by filling the view tagged "email" and clicking the view tagged "next",
 * or by pressing Back; the host then delivers the picker's result.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.AccountPickerActivity;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Google sign-in's account screen, played as its user would: the player signs in with the account
 * given as the call's first extra element (an e-mail), or backs out when none is given.
 */
public class GoogleSignInScreen implements UnityHost.Screen {
    @Override
    public boolean plays(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getClassName().equals(AccountPickerActivity.class.getName());
    }

    @Override
    public Activity play(Intent intent, List<String> extras) {
        Activity screen = Robolectric.buildActivity(AccountPickerActivity.class, intent).setup().get();
        // A JSON null first element arrives as a null extra and backs out the same way as an empty
        // list.
        if (extras.isEmpty() || extras.get(0) == null) {
            screen.onBackPressed();
        } else {
            // Views are found by tag from the window's decor view, so the picker's layout must tag
            // both of them.
            View root = screen.getWindow().getDecorView();
            ((EditText) root.findViewWithTag("email")).setText(extras.get(0));
            root.findViewWithTag("next").performClick();
        }
        return screen;
    }
}
