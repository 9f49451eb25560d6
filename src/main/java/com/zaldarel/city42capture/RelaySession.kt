/*
 * Holds the relay connection details one capture session uses.
 */
package com.zaldarel.city42capture

data class RelaySession(
    val code: String,
    val captureSecret: String,
    val expiresAt: Long,
    val socketUrl: String
)
