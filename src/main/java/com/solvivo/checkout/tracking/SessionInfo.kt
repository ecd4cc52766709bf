package com.solvivo.checkout.tracking

import android.os.SystemClock
import java.util.UUID

/**
 * The ids that tie logs and events together: one for the app's process, and one for the tracker
 * session, which is renewed after 30 minutes without a log or event.
 */
internal object SessionInfo {
    private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L
    private val appSession = UUID.randomUUID().toString()
    private var session = UUID.randomUUID().toString()
    private var lastActivity = SystemClock.elapsedRealtime()

    fun appSessionId() = appSession

    @Synchronized
    fun sessionId(): String {
        val now = SystemClock.elapsedRealtime()
        if (now - lastActivity > SESSION_TIMEOUT_MS) session = UUID.randomUUID().toString()
        lastActivity = now
        return session
    }
}
