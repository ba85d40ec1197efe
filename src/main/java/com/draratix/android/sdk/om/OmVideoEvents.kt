/*
 * Forwards video playback callbacks to an OM media events object and logs each callback's name
 * first. Start passes the stored volume to mediaEvents.a. Quartiles, completion, pause, resume and
 * skip each hand mediaEvents.a to d_2.a and then pass a fixed event name string through
 * mediaEvents.a.e.a. Click calls the no-argument a(). Every method catches the exception types it
 * lists, logs them and returns, so those failures do not reach the caller of the suspend function.
 */
package com.draratix.android.sdk.om

import com.draratix.android.sdk.tracking.TrackingEvents
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import com.iab.omid.library.jungroup.d.d_2

/**
 * This class is responsible for firing events for video open measurement sessions
 *
 * @property volume The volume of the video
 */
class OmVideoEvents(
    private val mediaEvents: MediaEvents,
    private val volume: Float
) : TrackingEvents {
    /**
     * The volume is fixed at construction, so later volume changes in the player are not reflected
     * here.
     */
    override suspend fun notifyStart() {
        DraraTixLog.d("onStart")
        try {
            // Both IllegalArgumentException and IllegalStateException are caught, like in
            // notifyClick; the name-string methods below catch only IllegalStateException.
            mediaEvents.a(volume)
        } catch (iae: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video start with error msg - ${iae.localizedMessage}")
        } catch (ise: IllegalStateException) {
            DraraTixLog.e("Error notifying video start with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyFirstQuartile() {
        DraraTixLog.d("onFirstQuartile")
        try {
            // If this call or the one after it throws IllegalStateException, the quartile is
            // logged and dropped rather than retried.
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("firstQuartile")
        } catch (ise: IllegalStateException) {
            DraraTixLog.e("Error notifying video firstQuartile with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyMidpoint() {
        DraraTixLog.d("onMidPoint")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("midpoint")
        } catch (ise: IllegalStateException) {
            DraraTixLog.e("Error notifying video midpoint with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyThirdQuartile() {
        DraraTixLog.d("onThirdQuartile")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("thirdQuartile")
        } catch (ise: IllegalStateException) {
            DraraTixLog.e("Error notifying video thirdQuartile with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyComplete() {
        DraraTixLog.d("onComplete")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("complete")
        } catch (ise: IllegalStateException) {
            DraraTixLog.e("Error notifying video complete with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyPause() {
        DraraTixLog.d("onPause")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("pause")
        } catch (ise: IllegalStateException) {
            DraraTixLog.e("Error notifying video pause with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifyResume() {
        DraraTixLog.d("onResume")
        try {
            d_2.a(mediaEvents.a)
            mediaEvents.a.e.a("resume")
        } catch (ise: IllegalStateException) {
            DraraTixLog.e("Error notifying video resume with error msg - ${ise.localizedMessage}")
        }
    }

    override suspend fun notifySkip() {
        DraraTixLog.d("onSkip")
        try {
            d_2.a(mediaEvents.a)
            // The string sent here is "skipped", which differs from the method's name, unlike the
            // other milestones.
            mediaEvents.a.e.a("skipped")
        } catch (ise: IllegalStateException) {
            DraraTixLog.e("Error notifying video skipped with error msg - ${ise.localizedMessage}")
        }
    }

    /**
     * This uses the no-argument a() rather than a named event string, and the logged message calls
     * it adUserInteraction.
     */
    override suspend fun notifyClick() {
        DraraTixLog.d("onClick")
        try {
            mediaEvents.a()
        } catch (ise: IllegalStateException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${ise.localizedMessage}")
        } catch (iae: IllegalArgumentException) {
            DraraTixLog.e("Error notifying video adUserInteraction with error msg - ${iae.localizedMessage}")
        }
    }
}
