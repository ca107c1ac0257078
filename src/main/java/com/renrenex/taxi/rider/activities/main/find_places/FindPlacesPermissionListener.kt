/*
 * Once the permission is granted, it starts free-form speech recognition, and the result returns
 * to FindPlacesActivity under ACTIVITY_VOICE_RECOGNITION. If no app can handle that request, an
 * OK/Cancel alert offers to open the store page for a voice search package. A denied permission
 * does nothing.
 */
package com.renrenex.taxi.rider.activities.main.find_places

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import com.gun0912.tedpermission.PermissionListener
import com.renrenex.taxi.common.interfaces.AlertDialogEvent
import com.renrenex.taxi.common.utils.AlertDialogBuilder
import com.renrenex.taxi.rider.R

class FindPlacesPermissionListener(private val activity: FindPlacesActivity) : PermissionListener {
    override fun onPermissionGranted() {
        try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // The recognition language is read from the activity's default_language string
            // resource.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, activity.getString(R.string.default_language))

            activity.startActivityForResult(intent, FindPlacesActivity.ACTIVITY_VOICE_RECOGNITION)
        } catch (e: ActivityNotFoundException) {
            AlertDialogBuilder.show(
                    activity,
                    activity.getString(R.string.question_install_speech),
                    activity.getString(R.string.error), AlertDialogBuilder.DialogButton.OK_CANCEL,
                    object : AlertDialogEvent {
                        override fun onAnswerDialog(result: AlertDialogBuilder.DialogResult) {
                            // Only OK opens the store page; Cancel just closes the alert.
                            if (result == AlertDialogBuilder.DialogResult.OK) {
                                val appPackageName = "com.google.android.voicesearch"
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=$appPackageName"))
                                activity.startActivity(intent)
                            }
                        }
                    })
        }

    }

    override fun onPermissionDenied(deniedPermissions: List<String>) {}
}
