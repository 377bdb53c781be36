/*
 * Robolectric tests drive MainActivity through its scan-then-dial flow. Tapping the camera image
 * starts a barcode capture activity for a result, and the test feeds back a scan result. The
 * activity then either places an ACTION_CALL or first asks for CALL_PHONE. All helpers share one
 * activity and its shadow, so started intents are consumed in order from the shadow's queue. Two
 * tests also cover the USSD formatting helper and the delayed openActivity extension.
 */
package com.ralvemex.easyload

import android.Manifest.permission.CALL_PHONE
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.View
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.CaptureActivity
import com.ralvemex.easyload.ui.activities.MainActivity
import com.ralvemex.easyload.utils.formatUSSDCodeCorrectly
import com.ralvemex.easyload.utils.openActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The expected dial URI has the trailing '#' percent-encoded as %23, and formatsBothEndings shows
 * that both input forms produce it.
 */
private const val DIALLED = "tel:*143*1234*2%23"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = buildActivity(MainActivity::class.java).setup().get()
    private val shadow = shadowOf(activity)

    private fun tap() = activity.findViewById<View>(R.id.img_scan_camera).performClick()

    /**
     * Drains started activities until it finds one with ACTION_CALL. generateSequence stops at the
     * first null, so this returns null once the queue is empty and no call has been placed.
     */
    private fun call() = generateSequence { shadow.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CALL }

    private fun scan(resultCode: Int, data: Intent?): Intent? {
        tap()
        // Sends the scanner's own request intent back with the given result code and data, which
        // runs the activity's result handling.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, data)
        return call()
    }

    /**
     * The raw scan text ends in a literal '#', which the activity must encode before the call
     * matches DIALLED.
     */
    private fun scanCode() = scan(RESULT_OK, Intent().putExtra("SCAN_RESULT", "tel:*143*1234#"))

    @Test
    fun tapStartsScanner() {
        tap()
        val request = shadow.nextStartedActivityForResult
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode)
        assertEquals(CaptureActivity::class.java.name, request.intent.component!!.className)
        assertEquals("Scanning Code", request.intent.getStringExtra("PROMPT_MESSAGE"))
        assertFalse(request.intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true))
    }

    @Test
    fun grantedScanDials() {
        shadowOf(activity.application).grantPermissions(CALL_PHONE)
        assertEquals(DIALLED, scanCode()!!.dataString)
    }

    @Test
    fun callWaitsForPermission() {
        assertNull(scanCode())
        assertEquals(CALL_PHONE, shadow.lastRequestedPermission.requestedPermissions.single())
        // The denial must leave no call in the queue. Only the later grant places it, so the
        // activity has to keep the scanned code while it waits for permission.
        activity.onRequestPermissionsResult(1, arrayOf(CALL_PHONE), intArrayOf(PERMISSION_DENIED))
        assertNull(call())
        activity.onRequestPermissionsResult(1, arrayOf(CALL_PHONE), intArrayOf(PERMISSION_GRANTED))
        assertEquals(DIALLED, call()!!.dataString)
    }

    @Test
    fun cancelledScanShowsToast() {
        assertNull(scan(RESULT_CANCELED, null))
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun formatsBothEndings() {
        assertEquals(DIALLED, formatUSSDCodeCorrectly("tel:*143*1234#").toString())
        assertEquals(DIALLED, formatUSSDCodeCorrectly("tel:*143*1234%23").toString())
    }

    @Test
    fun openActivityStartsAfterTimeout() {
        activity.openActivity(MainActivity::class.java, false, 500) { putString("key", "value") }
        // 499 ms is one short of the 500 ms delay, so nothing has started yet, and the next 1 ms
        // reaches the delay exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertNull(shadow.nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val started = shadow.nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("value", started.getStringExtra("key"))
        // Passing false keeps the current activity open. The default call below finishes it once
        // the main looper runs.
        assertFalse(activity.isFinishing)
        activity.openActivity(MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
