package com.renrenex.taxi.rider.ui;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.renrenex.taxi.common.helper.AppUtil;
import com.renrenex.taxi.common.utils.AlertDialogBuilder;
import com.renrenex.taxi.common.utils.MyPreferenceManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the rider's screens: EventBus delivery between onStart and onStop, whether the screen
 * is in the foreground, the connectivity check and the error alert.
 */
public class RiderBaseActivity extends AppCompatActivity {
    protected EventBus eventBus = EventBus.getDefault();
    private boolean isInForeground;
    private MyPreferenceManager userManager;
    private PlacesClient placesClient;

    @Override
    protected void onStart() {
        super.onStart();
        eventBus.register(this);
    }

    @Override
    protected void onStop() {
        eventBus.unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        super.onPause();
    }

    public boolean isInForeground() {
        return isInForeground;
    }

    public boolean canRequestAPI() {
        return AppUtil.Companion.isConnectedInternet(this);
    }

    public void showAlertErrorMessage(String message) {
        AlertDialogBuilder.INSTANCE.show(this, message);
    }

    /** Hides the status bar while the view is shown; the content stays below the action bar. */
    public void setFullScreen(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void setUserManager(MyPreferenceManager userManager) {
        this.userManager = userManager;
    }

    public PlacesClient getPlacesClient() {
        if (placesClient == null) placesClient = Places.createClient(this);
        return placesClient;
    }
}
