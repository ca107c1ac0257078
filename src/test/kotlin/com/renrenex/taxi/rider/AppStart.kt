/*
 * Launches the app once under Robolectric with MapsWebServices and TaxiServer running and a fixed
 * GPS fix, then saves the home screen as a PNG and prints its visible texts. start() sets the web
 * service URL, the location permission and the last known location before the activity is built,
 * because HomeActivity is created and resumed inside setup(). It then pumps the main looper, draws
 * the decor view into a bitmap and walks the view tree with printTexts. There are no assertions;
 * the output is the image and the printed lines.
 */
package com.renrenex.taxi.rider

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.renrenex.taxi.common.utils.MyPreferenceManager
import com.renrenex.taxi.rider.activities.home.HomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.maps.MapsWebServices
import standin.taxi.TaxiServer
import java.io.File

/**
 * The app's start (README): the stand-ins run, the device is at Ben Thanh Market, HomeActivity
 * opens from the launcher intent; the screen goes to target/app-start.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val maps = MapsWebServices.start()
        val server = TaxiServer().start()
        // Stored before the activity is built, so the lookups HomeActivity starts during setup()
        // go to the MapsWebServices URL.
        MyPreferenceManager.getInstance(app).webServiceUrl = maps.url
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 10.7725; longitude = 106.6980 }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(HomeActivity::class.java, launcher).setup().get()
        // 50 rounds of idle plus a 20 ms sleep, about one second, give replies from background
        // threads time to post back and reach the screen before it is drawn.
        for (i in 0 until 50) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val root = activity.window.decorView
        // The size comes from the layout pass in setup(); Bitmap.createBitmap throws if the width
        // or height is 0.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path, resolved against the working directory; if the target directory is
        // missing, outputStream() throws FileNotFoundException.
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} (${activity.title}) -> target/app-start.png")
        printTexts(root)
        server.stop()
        maps.stop()
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        // Depth-first in child order, so texts print top to bottom as the views are nested.
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
