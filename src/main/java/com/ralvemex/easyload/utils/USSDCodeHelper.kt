/*
 * Builds the tel-style USSD Uri from scanned text, so "*123#", "*123%23" and "*123" all become
 * "*123*2%23".
 */
package com.ralvemex.easyload.utils

import android.net.Uri
import android.util.Log

// Replaces any trailing '#' (or "%23") with "*2" followed by an encoded '#'.
fun formatUSSDCodeCorrectly(stringURL: String): Uri {
    // An empty string makes last() throw NoSuchElementException.
    val lastValue = stringURL.last()
    val lastThreeDigits = stringURL.takeLast(3)
    val codeWithoutHash = when {
        lastValue == '#' -> stringURL.dropLast(1)
        lastThreeDigits == "%23" -> stringURL.dropLast(3)
        else -> stringURL
    }
    val finalURL = codeWithoutHash.plus("*2").plus(Uri.encode("#"))
    Log.i("USSDCodeHelper", finalURL)
    return Uri.parse(finalURL)
}
