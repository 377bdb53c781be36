/*
 * Activity extensions: one posts a delayed navigation to another activity, and the other launches
 * the ZXing scanner, whose result arrives in the caller's onActivityResult.
 */
package com.ralvemex.easyload.utils

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.CaptureActivity

fun <T> AppCompatActivity.openActivity(
    activity: Class<T>,
    shouldFinish: Boolean = true,
    timeout: Long = 0,
    extras: Bundle.() -> Unit = {}
) {
    // Handler() binds to the calling thread's Looper, so this must run on a Looper thread; even
    // with timeout 0 the body runs after the current message.
    Handler().postDelayed({
        val intent = Intent(this, activity)
        // Runs the extras lambda with the new Bundle as its receiver, so callers can write
        // putString(...) directly.
        val bundle = Bundle().apply(extras)
        intent.putExtras(bundle)
        startActivity(intent)
        if (shouldFinish) finish()
    }, timeout)
}


fun AppCompatActivity.startScanQrCode(){
    val integrator = IntentIntegrator(this)
    // Using the library's CaptureActivity and an unlocked orientation lets the scanner rotate with
    // the device.
    integrator.setCaptureActivity(CaptureActivity::class.java)
    integrator.setOrientationLocked(false)
    integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
    integrator.setPrompt("Scanning Code")
    integrator.initiateScan()
}
