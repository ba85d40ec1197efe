package com.draratix.android.sdk.om

import android.view.View
import android.webkit.WebView
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.getStringOrNull
import com.iab.omid.library.jungroup.a_2
import com.iab.omid.library.jungroup.adsession.AdSession
import com.iab.omid.library.jungroup.adsession.AdSessionConfiguration
import com.iab.omid.library.jungroup.adsession.AdSessionContext
import com.iab.omid.library.jungroup.adsession.AdSessionContextType
import com.iab.omid.library.jungroup.adsession.CreativeType
import com.iab.omid.library.jungroup.adsession.ImpressionType
import com.iab.omid.library.jungroup.adsession.Owner
import com.iab.omid.library.jungroup.adsession.Partner
import com.iab.omid.library.jungroup.adsession.l_2
import com.iab.omid.library.jungroup.d.d_2
import org.json.JSONObject

/**
 * This class is responsible for handling open measurement ad sessions for html ads
 *
 * @property omPartner The partner for the open measurement session
 * @property sessionData The WebView data needed when the ad is initializing
 * @property adSession The ad session associated with this class
 */
class OmAdSession(
    private val omPartner: Partner,
    private val sessionData: String
) : OmSessionControl {

    override var adSession: AdSession? = null

    /**
     * Start a new open measurement session
     *
     * @param adView the WebView for the ad
     */
    override fun startSession(adView: View) {
        // The caller handles a JSONException from malformed sessionData or a missing "forVideo"
        // key, because the catch below only handles IllegalArgumentException.
        val sessionJson = JSONObject(sessionData)
        val isVideo = sessionJson.getBoolean("forVideo")
        val customReferenceData = getStringOrNull("customData", sessionJson)

        // Video ads pass JAVASCRIPT as the last owner argument of the configuration, and all other
        // ads pass NONE.
        val omOwner = if (isVideo) {
            Owner.JAVASCRIPT
        } else {
            Owner.NONE
        }

        // This cast sits outside the try, so a non-WebView adView throws ClassCastException to the
        // caller.
        val webView = adView as WebView
        try {
            // Validate the inputs of the session context
            d_2.a("Partner is null", omPartner)
            d_2.a("WebView is null", webView)
            // A null customData is allowed. Only non-null values longer than 256 characters are
            // rejected.
            if (customReferenceData != null && customReferenceData.length > 256) {
                throw IllegalArgumentException("CustomReferenceData is greater than 256 characters")
            }
            val htmlAdSessionContext = AdSessionContext(
                omPartner,
                webView,
                null,
                null,
                customReferenceData,
                AdSessionContextType.HTML
            )
            val html5AdSessionConfig = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.DEFINED_BY_JAVASCRIPT,
                ImpressionType.DEFINED_BY_JAVASCRIPT,
                Owner.JAVASCRIPT,
                omOwner
            )
            // A session can only be created once the OM SDK is active
            if (!a_2.a.a) {
                // This is not caught below, so it leaves startSession before registerAdView runs.
                throw IllegalStateException("Method called before OM SDK activation")
            }
            adSession = l_2(html5AdSessionConfig, htmlAdSessionContext)
        } catch (iae: IllegalArgumentException) {
            // After this error, adSession keeps its earlier value, and the view is still
            // registered below.
            DraraTixLog.e("Error creating or configuring open measurement ad session: ${iae.localizedMessage}")
        }
        registerAdView(adView)
        adSession?.a()
    }

    /**
     * This only drops the reference. Nothing is called on the old session.
     */
    override fun clearAdSession() {
        adSession = null
    }
}
