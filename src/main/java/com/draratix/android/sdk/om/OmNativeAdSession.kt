/*
 * Builds and drives an Open Measurement session for a native VAST video ad. startSession turns the
 * ad's verification entries into script resources and wraps them, with the partner, JS content and
 * reference data, into a native context. It then creates the session with a video configuration,
 * registers the view, builds ad and media event objects from the session and signals the load with
 * skip properties. Each stage logs its own failure, and later stages run on whatever was built, so
 * the fields may stay null. createTrackingEvents hands the media events to OmVideoEvents for
 * playback callbacks.
 */
package com.draratix.android.sdk.om

import android.text.TextUtils
import android.view.View
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.model.vast.AdVerification
import com.draratix.android.sdk.model.vast.VastAd
import com.draratix.android.sdk.tracking.TrackingEvents
import com.draratix.android.sdk.utility.DraraTixLog
import com.iab.omid.library.jungroup.a_2
import com.iab.omid.library.jungroup.adsession.AdEvents
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.AdSessionConfiguration
import com.iab.omid.library.jungroup.adsession.AdSessionContext
import com.iab.omid.library.jungroup.adsession.AdSessionContextType
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.ImpressionType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.VerificationScriptResource
import com.iab.omid.library.jungroup.adsession.l_2
import com.iab.omid.library.jungroup.adsession.media.MediaEvents
import com.iab.omid.library.jungroup.adsession.media.VastProperties
import com.iab.omid.library.jungroup.d.d_2
import java.net.URL

/**
 * This class is responsible for handling open measurement ad sessions for native ads
 *
 * @property omPartner The partner for the open measurement session
 * @property omJSContent The javascript needed for the OM SDK creation
 * @property vastAd The model class for the VAST video ad
 * @property adSession The ad session associated with this class
 * @property adEvents The OM SDK events associated with ad sessions
 * @property mediaEvents The OM SDK media events associated with video sessions
 */
class OmNativeAdSession(
    private val omPartner: Partner,
    private val omJSContent: String,
    private val vastAd: VastAd,
    private val customReferenceData: String,
    private val assert: ThreadAssert
) : OmSessionControl {

    /**
     * Set only when startSession builds a session; it stays null if context creation,
     * configuration or construction fails, and every later step is then skipped through the safe
     * calls.
     */
    override var adSession: AdSession? = null
    /**
     * Both are built from adSession after view registration and stay null if there is no session
     * or either factory throws.
     */
    private var adEvents: AdEvents? = null
    private var mediaEvents: MediaEvents? = null

    /**
     * Returns null without any checks when omJSContent is empty. Otherwise it builds a native
     * context with no web view, or throws IllegalArgumentException for reference data over 256
     * characters, which startSession catches.
     */
    private fun createAdSessionContext(scriptVerificationList: ArrayList<AdVerification>): AdSessionContext? {
        var adSessionContext: AdSessionContext? = null

        if (omJSContent.isNotEmpty()) {
            val omScriptVerificationList = ArrayList<VerificationScriptResource>()

            // Each JavaScript resource of each verification becomes its own script resource. A
            // malformed URL, or a missing vendor key or parameters, drops only that resource, so a
            // verification with two resources may add just one.
            scriptVerificationList.forEach { adVerification ->
                adVerification.javaScriptResources.forEach {
                    try {
                        // If parameters are present, the vendor key must also be non-empty. If
                        // they are absent, the resource carries only the URL and skips both
                        // checks.
                        val scriptResource = if (adVerification.verificationParameters != null) {
                            val vendorKey = adVerification.vendorKey
                            val url = URL(it.url)
                            val verificationParameters = adVerification.verificationParameters
                            if (TextUtils.isEmpty(vendorKey)) {
                                throw IllegalArgumentException("VendorKey is null or empty")
                            }
                            if (TextUtils.isEmpty(verificationParameters)) {
                                throw IllegalArgumentException("VerificationParameters is null or empty")
                            }
                            VerificationScriptResource(vendorKey, url, verificationParameters)
                        } else {
                            VerificationScriptResource(null, URL(it.url), null)
                        }
                        omScriptVerificationList.add(scriptResource)
                    } catch (exception: Exception) {
                        DraraTixLog.e("Error converting vast AdVerification to OM VerificationScriptResource - ${exception.localizedMessage}")
                    }
                }
            }

            // Validate the inputs of the session context
            d_2.a("Partner is null", omPartner)
            d_2.a("OM SDK JS script content is null", omJSContent)
            if (customReferenceData.length > 256) {
                throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
            }
            adSessionContext = AdSessionContext(
                omPartner,
                null,
                omJSContent,
                omScriptVerificationList,
                customReferenceData,
                AdSessionContextType.NATIVE
            )
        }

        return adSessionContext
    }

    /**
     * Start a new open measurement session
     *
     * @param adView the view for the ad
     */
    override fun startSession(adView: View) {
        val scriptVerificationList = vastAd.getAdVerifications()
        try {
            // A null context skips configuration and is only logged, and adSession keeps whatever
            // value it had before this call.
            createAdSessionContext(scriptVerificationList)?.also {
                val adSessionConfig = AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO,
                    ImpressionType.BEGIN_TO_RENDER,
                    Owner.NATIVE,
                    Owner.NATIVE
                )

                // A session can only be created once the OM SDK is active
                if (!a_2.a.a) {
                    // Only IllegalArgumentException is caught below, so this exception leaves
                    // startSession before the view is registered.
                    throw IllegalStateException("Method called before OM SDK activation")
                }
                adSession = l_2(adSessionConfig, it)
            } ?: DraraTixLog.e("OM AdSessionContext is null.")
        } catch (iae: IllegalArgumentException) {
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${iae.localizedMessage}")
        }
        registerAdView(adView)
        adSession?.also {
            try {
                adEvents = AdEvents.createAdEvents(it)
                mediaEvents = MediaEvents.createMediaEvents(it)
            } catch (iae: IllegalArgumentException) {
                DraraTixLog.e("Error creating ad or video events with error msg - ${iae.localizedMessage}")
            } catch (ise: IllegalStateException) {
                DraraTixLog.e("Error creating ad or video events with error msg - ${ise.localizedMessage}")
            }
        }
        adSession?.a()

        try {
            adEvents?.also {
                // A zero offset, or one at or past the duration, marks the ad as not skippable. An
                // offset of 5000 with a duration of 30000 is skippable at 5.0, while 30000 with
                // 30000 is not.
                if (vastAd.linear.skipOffset == 0L || vastAd.linear.skipOffset >= vastAd.linear.duration) {
                    it.loaded(VastProperties(false, null))
                } else {
                    // Milliseconds to seconds, keeping the fraction: 5500 becomes 5.5.
                    val skipOffset = vastAd.linear.skipOffset.toFloat().div(1000)
                    it.loaded(VastProperties(true, skipOffset))
                }
            }
        } catch (iae: Exception) {
            DraraTixLog.e("Error signaling ad load event with error msg - ${iae.localizedMessage}")
        }

        // This has its own guard, so a failed load signal above does not stop this call.
        try {
            adEvents?.a()
        } catch (iae: IllegalArgumentException) {
            DraraTixLog.e("Error signaling impression with error msg - ${iae.localizedMessage}")
        } catch (ise: IllegalStateException) {
            DraraTixLog.e("Error signaling impression with error msg - ${ise.localizedMessage}")
        }
    }

    /**
     * Volume is passed through unchanged for OmVideoEvents to send at start; without media events
     * it falls back to OmSessionControl.EmptyTrackingEvents.
     */
    override fun createTrackingEvents(volume: Float): TrackingEvents {
        return mediaEvents?.let {
            OmVideoEvents(mediaEvents = it, volume = volume)
        } ?: OmSessionControl.EmptyTrackingEvents()
    }

    /**
     * Only the session reference is dropped; adEvents and mediaEvents keep their values, so
     * createTrackingEvents can still return OmVideoEvents afterwards.
     */
    override fun clearAdSession() {
        adSession = null
    }
}
