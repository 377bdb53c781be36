/*
 * Turns a scanned QR code into a phone call. Tapping the camera image starts the scanner, and the
 * result comes back through onActivityResult. The scanned text is turned into a dial Uri and
 * stored in mUSSDCode. If CALL_PHONE is already granted the call starts at once; otherwise it
 * waits until onRequestPermissionsResult reports a grant.
 */
package com.ralvemex.easyload.ui.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.zxing.integration.android.IntentIntegrator
import com.ralvemex.easyload.R
import com.ralvemex.easyload.utils.formatUSSDCodeCorrectly
import com.ralvemex.easyload.utils.startScanQrCode

/**
 * Request code passed to requestPermissions; onRequestPermissionsResult matches on it to find the
 * call-permission answer.
 */
private const val MY_PERMISSIONS_REQUEST_CALL_PHONE = 1

class MainActivity : AppCompatActivity() {
    private lateinit var mScanQrCodeImageView: ImageView
    /**
     * Holds the pending call so the permission callback can start it later; it is assigned before
     * any permission request is made.
     */
    private lateinit var mUSSDCode: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initViews()
    }

    private fun initViews() {
        mScanQrCodeImageView = findViewById(R.id.img_scan_camera)

        mScanQrCodeImageView.setOnClickListener(OnScanQrCodeClickListener(this))
    }

    /**
     * Keeps a reference to the activity so a tap can launch the scanner from it.
     */
    private class OnScanQrCodeClickListener(val activity: AppCompatActivity) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            activity.startScanQrCode()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns null for request codes that don't belong to the scanner, which sends those
        // results to super.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // Null or empty contents means the scan ended without a code, for example when the
            // user backs out.
            if (result.contents.isNullOrEmpty()) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show()
            } else {
                val intent = Intent(Intent.ACTION_CALL)
                // For example, scanned "*123#" becomes the Uri "*123*2%23".
                intent.data = formatUSSDCodeCorrectly(result.contents)
                mUSSDCode = intent
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CALL_PHONE
                    )
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    // The request is answered asynchronously, so the call itself is placed in
                    // onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(
                        this@MainActivity, arrayOf(
                            Manifest.permission.CALL_PHONE
                        ), MY_PERMISSIONS_REQUEST_CALL_PHONE
                    )
                } else {
                    // startActivity can throw, for example when no app handles ACTION_CALL, and
                    // the exception is caught to show a toast.
                    try {
                        startActivity(mUSSDCode)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, "Call failed", Toast.LENGTH_LONG).show()
                    }
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Silences the lint warning, since super.onRequestPermissionsResult is never called here.
     */
    @SuppressLint("MissingSuperCall")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_CALL_PHONE -> {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {

                    // A denied or empty result skips this block, so nothing happens and no message
                    // is shown.
                    try {
                        startActivity(mUSSDCode)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, "Call failed", Toast.LENGTH_LONG).show()
                    }

                }
                return
            }
        }
    }
}
