/*
 * Runs the whole VPN client screen: a timed splash, server setup, connect and disconnect, and the
 * ads around them. At start it checks the network and the country, then posts an "initialize"
 * command to a server URL taken round-robin from encrypted lists, saves the reply into
 * SettingsStore prefs and shows the main layout once the splash time runs out. A connect tap picks
 * a random stored server, decrypts its data, pings it, applies its configs and starts one of the
 * tunnel-service, OpenVPN or ray paths. VPN status callbacks move connectionState between
 * connecting, connected and disconnected, and runOnUiThread keeps the views in step. FairBid and
 * BidMachine interstitial and rewarded ads are requested and shown around the splash, connect and
 * disconnect. The shared pendingAction, pendingHandlers and pendingAdSlot fields, together with
 * the lifecycle flags, decide when a shown ad ends a timed wait early and when a half-finished
 * connection is dropped.
 */
package com.xd.vpn;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.FairBidListener;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.mediation.MediatedNetwork;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.jetradarmobile.snowfall.SnowfallView;
import com.skydoves.progressview.ProgressView;
import com.squareup.picasso.Picasso;
import com.tencent.mmkv.MMKV;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import io.bidmachine.AdContentType;
import io.bidmachine.BidMachine;
import io.bidmachine.interstitial.InterstitialAd;
import io.bidmachine.interstitial.InterstitialRequest;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.rewarded.RewardedAd;
import io.bidmachine.rewarded.RewardedRequest;
import io.bidmachine.utils.BMError;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import free.xd.vpn.pro.R;

import okhttp3.OkHttpClient;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import v2ray.ang.util.AngConfigManager;
import v2ray.ang.util.Utils;
import v2ray.ang.viewmodel.MainViewModel;

import security.AppChecker;
import security.Crypto;

import helper.AppHelper;

import base.BaseActivity;

import notification.NotificationHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public class MainActivity extends BaseActivity
{
    // Shown or hidden from the SnowViewEnable flag in each successful initialize reply.
    private SnowfallView snowfallView;
    // Splash progress bar driven by startProgressTimer. Each failed initialize attempt hides it,
    // and a hidden bar makes the running timer stop at its next tick.
    private ProgressView splashProgress;
    // Typed status text on the splash circle. It shows the three splash steps, and "Error" when
    // loadServerList finds no servers.
    private Typewriter circleText;
    // When true, ad, init and connection callbacks also show short debug toasts. It is false here,
    // so those callbacks only log.
    private boolean debugToasts = false;
    // Set by the interstitial impression callbacks of both networks and cleared on hide or
    // failure. onPause and loadServerList read it so they keep a splash VPN up while an ad covers
    // the screen.
    public boolean interstitialShowing = false;
    // True from onCreate and every onResume until onDestroy. Ad callbacks and the ad scheduling
    // methods return early while it is false.
    public boolean active = false;
    // Set to true when the app itself opens the VPN permission screen or the notification
    // permission flow. It is only ever set to true in this class.
    private boolean openedSystemScreen = false;
    // resumeCount counts resumes in this process; at maxResumes the app restarts.
    private int resumeCount = 0;
    private int maxResumes = 10; // resumes before the app restarts itself

    // Set as soon as initFairBid starts configuring the SDK, and cleared again only when mediation
    // fails to start. The ad request paths check it so they either start the SDK first or request
    // at once.
    private boolean adsStarted = false;
    // IP of the server last applied in applyServerConfig. It is toasted on a long press of the
    // second flag, saved as real_ip when the checking dialog opens, and sent with each err_ip
    // report.
    private String serverIp = "203.0.113.10";
    // Also used as a translation key for statusText, so every value it takes needs an entry in the
    // loaded language.
    public String connectionState = "disconnect";
    // Set when the disconnect timer ends while the activity is paused. The next onResume then
    // finishes the disconnect 2 s later through resetConnectionAfterClose.
    private boolean pendingReset = false;
    // Either "resume" or "pause". Each ping result handler checks it and abandons the connect
    // attempt when it is not "resume".
    public String lifecycleState = "resume";
    // The 1 and 0.5 pairs pivot the spin on the view's own centre. onCreate sets a 1 s duration
    // and infinite repeat, so the connecting image turns half a turn every second until cancel.
    private RotateAnimation connectingRotation = new RotateAnimation(0.0f, 180.0f, 1, 0.5f, 1, 0.5f);
    // The pending action, the handlers it is posted on and its ad slot. A shown interstitial
    // reposts the action at once; all three are cleared together.
    private Runnable pendingAction = null;
    private String pendingAdSlot = null;
    private List<Handler> pendingHandlers = new ArrayList<>();
    @SuppressWarnings("FieldMayBeFinal")
    public SettingsStore settings;
    private RadioGroup vpnTypeGroup;
    // Mirrors the VpnType pref and is one of xd_sh, xd_tunnel, xd_ray or openvpn. It picks the
    // start path in startVpnByType and, through getServerTypeKey, the block read from decrypted
    // server data.
    private String vpnType = "xd_sh";
    // Ray-side view model. Its isRunning value feeds isVpnConnected and isVpnRunning, and
    // importConfig replaces its server list on each connect.
    MainViewModel mainViewModel;
    // MMKV store that applyServerConfig clears and refills with the chosen server's
    // ray_config_options on every connect.
    private MMKV raySettings = MMKV.mmkvWithID("SETTING", 2);
    // Ad prices of each network's interstitial and rewarded ads.
    // The FairBid values are net payout × 1000.
    double bidMachineInterstitialPrice = 0;
    double fairBidInterstitialPrice = 0;
    double bidMachineRewardedPrice = 0;
    double fairBidRewardedPrice = 0;
    private boolean updateFarBehind = false;
    // At most 10 failed tries per connect tap (failed pings, servers without the protocol);
    // pingTries counts them.
    private int maxPingTries = 10; // Ping Retry Count
    private int pingTries = 0;
    public boolean splashVpn = false;
    // splashTextHandler runs the splash texts and splashEndHandler the splash end; both are cleared
    // on each init.
    Handler splashTextHandler = new Handler();
    Handler splashEndHandler = new Handler();
    // Round-robin positions in serverUrls and vpnServerUrls.
    private int urlIndex = 0;
    private int vpnUrlIndex = 0;
    // At most 6 server URLs per process; urlTries counts them.
    private int maxUrlTries = 6; // --- Domain Retry Count
    private int urlTries = 0;
    // Milliseconds per progress tick. It is both the repost delay and the amount added to
    // progressElapsed on each tick.
    private final int progressTick = 500;
    // True for 2 s after the first back press. A second press inside that window finishes the
    // activity.
    boolean backPressedOnce = false;
    // Holds the reward-load timeout posted by stopReward. Reward callbacks from either network
    // clear it once an ad is found or reported missing.
    Handler rewardTimeoutHandler = new Handler();
    int progressElapsed = 0;
    // Main-thread handler created with the activity. It runs the progress ticks, the
    // checkRealConnection results and the plain success path of the checking dialog.
    final Handler mainHandler = new Handler();
    boolean progressRunning = false;
    // ------------------------------------------------------------------------------------------->
    private static MainActivity instance;
    // Encrypted server URLs: serverUrls for use without a VPN, vpnServerUrls with one.
    private String[] serverUrls;
    private String[] vpnServerUrls;
    // Passed through Crypto.derive before every settings.cipher and Secrets getter call in this
    // class.
    static final String secret = "5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=";
    // ------------------------------------------------------------------------------------------->
    public static Date connectingSince;
    // ------------------------------------------------------------------------------------------->
    private TextView statusText;
    // connectButton is the image made visible in the connected state, and disconnectButton is
    // visible in the other two states. connectingButton spins on top while connecting.
    private ImageView disconnectButton;
    private ImageView connectButton;
    private ImageView connectingButton;
    // ------------------------------------------------------------------------------------------->
    public static int appVersion; // app version
    public static String Q0; // app package
    // ------------------------------------------------------------------------------------------->
    LinearLayout toastLayout; // toast
    // Replaced by each showDisconnectDialog. onDisconnectFinished and resetConnectionAfterClose
    // dismiss whichever one was created last.
    private BottomSheetDialog disconnectDialog;
    // Full-screen sheet shown after a connect succeeds. onPause, the ping handlers and the timed
    // close action all dismiss it.
    private BottomSheetDialog checkingDialog;
    // ------------------------------------------------------------------------------------------->  // NO NOTIFY
    BottomSheetDialog notificationDialog;
    // ------------------------------------------------------------------------------------------->  // UPDATE
    private AppUpdateManager appUpdateManager;
    // ------------------------------------------------------------------------------------------->  // USER CONSENT
    private ConsentInformation consentInfo;
    // ------------------------------------------------------------------------------------------->  // REWARD
    TextView rewardMessage;
    BottomSheetDialog rewardDialog;
    ImageView rewardStatusImage;
    Button rewardButton, rewardCancelButton;
    // ------------------------------------------------------------------------------------------->
    private LinearLayout splashLayout;
    private LinearLayout mainLayout;
    // ------------------------------------------------------------------------------------------->
    RequestQueue requestQueue;
    // ------------------------------------------------------------------------------------------->  // Bidding ADS
    InterstitialRequest.Builder bidInterstitialRequestBuilder;
    InterstitialRequest bidInterstitialRequest;
    RewardedRequest.Builder bidRewardedRequestBuilder;
    RewardedRequest bidRewardedRequest;
    InterstitialAd bidInterstitialAd;
    RewardedAd bidRewardedAd;
    // --------------------------------------------------------------------------------------------------------------------------------------

    public static MainActivity getInstance()
    {
        // Returns null until some instance has run onCreate.
        return instance;
    }

    @Override
    public Intent getRestartIntent() {
        // Explicit intent for this activity with FLAG_ACTIVITY_SINGLE_TOP, so a running instance
        // at the top of its task receives it instead of a new one being created.
        Intent restartIntent = new Intent();
        restartIntent.setClassName(getPackageName(), MainActivity.class.getName());
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return restartIntent;
    }

    // Reports whether the country check passed; false also covers any network error.
    public interface CountryCallback {
        void onResult(boolean canOpen);
    }

    // Picks one of two modes from the country_check_condition pref. In "web" mode, the default,
    // only reachability counts: any response gives true and any error gives false. Other modes
    // compare the response body. Both modes run on the shared Volley queue, and the callback runs
    // on the main thread.
    public void checkCountry(Context context, CountryCallback callback) {
        if (settings.prefs.getString("country_check_condition", "web").equals("web")) {
            StringRequest request = new StringRequest(
                    Request.Method.GET,
                    settings.prefs.getString("country_check_url", "https://ipinfo.io"),
                    response -> {
                        Log.e("====>", response);
                        callback.onResult(true);
                    },
                    error -> {
                        error.printStackTrace();
                        callback.onResult(false);
                    }
            );

            // Timeout 3000 ms, one retry, backoff multiplier 1: the retry waits 3000 + 3000 × 1 =
            // 6000 ms, so a dead host is reported after about 9 s.
            request.setRetryPolicy(new DefaultRetryPolicy(3000, 1, 1));
            requestQueue.add(request);
        } else {
            StringRequest request = new StringRequest(
                    Request.Method.GET,
                    settings.prefs.getString("country_check_url", "https://ipinfo.io/country"),
                    response -> callback.onResult(!response.equals("IR") && !response.equals("ir")),
                    error -> {
                        error.printStackTrace();
                        callback.onResult(false);
                    }
            );

            request.setRetryPolicy(new DefaultRetryPolicy(3000, 1, 1));
            requestQueue.add(request);
        }
    }

    // Builds the auth value sent with every server command. Server and app must agree on the hour,
    // so a device clock near an hour boundary can produce the neighbouring token.
    public String createRequestToken() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.ROOT);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The token is the SHA-256 of a prefix, the current UTC hour and a suffix, so it changes
        // once an hour. The hour is formatted as four-digit year, month, day, 'T', two-digit hour
        // and 'Z', in Latin digits whatever the device's language.
        String pre_token = settings.cipher.getc5c3b6f1606c45e7462a4fb4babec5f1(Crypto.derive(secret)) + simpleDateFormat.format(date) + settings.cipher.get4b01a51dee9e3a205824aea188bb4a02(Crypto.derive(secret));
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = messageDigest.digest(pre_token.getBytes());
            StringBuilder stringBuilder = new StringBuilder();

            // Each digest byte becomes two lowercase hex digits; 0x0a gives "a", padded to "0a".
            // The 32 SHA-256 bytes make a 64-character token.
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xff);
                if (hex.length() == 1) stringBuilder.append('0');
                stringBuilder.append(hex);
            }

            return stringBuilder.toString();
        } catch (Exception e) {
            // If SHA-256 is missing the activity finishes, and the caller still gets "xxxx" as its
            // token.
            finish();
        }

        return "xxxx";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView. It only sets window and status bar flags, so no views are
        // needed yet.
        setupFullscreen();
        setContentView(R.layout.activity_main);
        // Keeps the screen on while this activity is in front, so the splash and the connect
        // timers are not cut by the display sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        active = true;
        // instance is set before any code that may call getInstance, including stopVpn just below.
        instance = this;
        settings = new SettingsStore(MainActivity.this);
        AppHelper.init(this);
        // Runs once per install. It seeds "lang" from the system language; later the language
        // dialog or the server reply may change it.
        if (!settings.prefs.getBoolean("first_open_language_setup", false)) {
            settings.editor.putBoolean("first_open_language_setup", true).apply();
            // From Android N the first entry of the locale list is used; older versions read the
            // deprecated single locale.
            String lang = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    ? Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage()
                    : Resources.getSystem().getConfiguration().locale.getLanguage();

            // Lower-cased codes and two names written in Persian script map to "fa"; any other
            // language maps to "en".
            if (
                    lang.toLowerCase(Locale.ROOT).equals("fa") ||
                            lang.toLowerCase(Locale.ROOT).equals("ir") ||
                            lang.toLowerCase(Locale.ROOT).equals("iran") ||
                            lang.toLowerCase(Locale.ROOT).equals("persian") ||
                            lang.equals("فارسی") ||
                            lang.equals("ایران")
            ) {
                settings.editor.putString("lang", "fa").apply();
            } else {
                settings.editor.putString("lang", "en").apply();
            }
        }
        // Broadcast listening starts here, before the first isVpnConnected or isVpnRunning call
        // reads the view model's running flag.
        mainViewModel = new MainViewModel(getApplication());
        mainViewModel.startListenBroadcast();
        appVersion = 7;
        Q0 = "free.xd.vpn.pro";
        requestQueue = Volley.newRequestQueue(MainActivity.this);
        snowfallView = findViewById(R.id.SnowView_);
        // When VpnStatus.isVPNActive() reports true at start, both VPN paths are stopped so the
        // screen starts from disconnected.
        if (VpnStatus.isVPNActive()) {
            stopVpn();
            try {
                XD_TUNNEL.service_().stopTunnel();
            } catch (Exception e) {
            }
        }
        pendingReset = false;
        // Counts activity creations. initializeApp shows an open_message only when this count is a
        // multiple of 3.
        settings.editor.putInt("open_main_app", settings.prefs.getInt("open_main_app", 0) + 1).apply();
        // domain_list --- START
        serverUrls = new String[]{
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
        };
        // domain_list --- END

        // domain_list_vpn --- START
        vpnServerUrls = new String[]{
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
        };
        // domain_list_vpn --- END
        if (!settings.prefs.getString("lang_content", "").equals("")) {
            // apply language
            try {
                JSONObject jsonObject = new JSONObject(settings.prefs.getString("lang_content", ""));
                settings.loadLanguage(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            settings.applyLanguage(findViewById(R.id.parent));
        }
        // typeWriter
        Typewriter typewriterSplash = findViewById(R.id.TXT_body_splash);
        // 150 ms between characters of the splash tagline.
        typewriterSplash.setCharacterDelay(150);
        typewriterSplash.typeText(settings.translate("PowerFull, Safe, Fast"));
        // typeWriter
        try {
            TextView versionText = findViewById(R.id.TXT_VersionApp);
            versionText.setText("v" + appVersion);
        } catch (Exception e) {
        }

        splashLayout = findViewById(R.id.linear_splash);
        mainLayout = findViewById(R.id.linear_main);
        statusText = findViewById(R.id.wait_ping_find);
        splashProgress = findViewById(R.id.custom_progressbar);
        circleText = findViewById(R.id.TXT_circleView);
        // 300 ms between characters of the splash status steps.
        circleText.setCharacterDelay(300);
        disconnectButton = findViewById(R.id.BTN_disconnect);
        connectButton = findViewById(R.id.BTN_connect);
        connectingButton = findViewById(R.id.BTN_connecting);
        connectingRotation.setDuration(1000);
        connectingRotation.setRepeatCount(Animation.INFINITE);
        // With neither Wi-Fi nor mobile data connected, a blocking dialog appears whose button
        // recreates the activity. The return skips all setup below, including the radio group, the
        // listeners, the country check and the ad listeners.
        if (!hasInternet()) {
            BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_internet_error);
            dialog.setCancelable(false);
            dialog.findViewById(R.id.BTN_RetryVpn).setOnClickListener(v -> onRetryAppClick(dialog, v));
            settings.applyLanguage(dialog.findViewById(R.id.parent));
            dialog.show();
            return;
        }

        vpnTypeGroup = findViewById(R.id.RadioGroup_VpnType);
        // Any stored VpnType other than xd_sh or xd_ray, openvpn included, checks the tunnel
        // button.
        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        } else {
            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn); // default
        }
        vpnType = settings.prefs.getString("VpnType", "xd_sh");
        // The protocol can change only while no VPN is connecting, connected or paused. Otherwise
        // a toast appears and the radio is checked back to the stored type.
        vpnTypeGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                        if (!isVpnRunning() && !isVpnConnected() && !VpnStatus.isPaused()) {
                            settings.editor.putString("VpnType", getSelectedVpnType(group).toLowerCase()).apply();
                            vpnType = settings.prefs.getString("VpnType", "xd_sh");
                        } else {
                            Toast.makeText(getApplicationContext(), settings.translate("Disconnect VPN and Try Again"), Toast.LENGTH_LONG).show();
                            if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                                vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                            } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                                vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                            } else {
                                vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn); // default
                            }
                        }
                    }
                }
        );
        toastLayout = findViewById(R.id.xd_toast);
        toastLayout.setOnClickListener(v -> onToastClick(v));
        findViewById(R.id.XDVPN_ConnectionManager).setOnClickListener(v -> onConnectClick(v));
        // Status callbacks from the VPN side. Connecting redraws only when the state actually
        // changes, so the spin animation is not restarted. Close, auth failure and unknown all go
        // to onConnectionFailed. Paused and idle are ignored.
        setVpnListener(new VpnListener() {
            @Override
            public void onConnecting() {
                if (!connectionState.equals("connecting")) {
                    setConnectingState();
                }
            }

            @Override
            public void onConnected() {
                onVpnConnected();
            }

            @Override
            public void onConnectClose() {
                Log.e("----->", "onConnectClose");
                onConnectionFailed();
            }

            @Override
            public void onAuthFailed() {
                Log.e("----->", "onAuthFailed");
                onConnectionFailed();
            }

            @Override
            public void onUnknown() {
                Log.e("----->", "onUnknown");
                onConnectionFailed();
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onIdle() {
            }
        });
        // ---------------------- button - START
        findViewById(R.id.parent_notification).setOnClickListener(v -> onNotificationClick(v));
        findViewById(R.id.parent_support).setOnClickListener(v -> onSupportClick(v));
        findViewById(R.id.linearLayout_close_ads_custom).setOnClickListener(v -> onCloseCustomAdsClick(v));
        findViewById(R.id.linearLayoutLanguage).setOnClickListener(v -> onLanguageClick(v));
        findViewById(R.id.parent_share).setOnClickListener(v -> onShareClick(v));
        findViewById(R.id.parent_privacy).setOnClickListener(v -> onPrivacyClick(v));
        // ---- ---------------START----------------
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient().newBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        AndroidNetworking.initialize(this, httpClientBuilder.connectTimeout(5L, unit).readTimeout(5L, unit).writeTimeout(5L, unit).build());
        // Every start goes country check, then initAfterStart, then the first initialize post. The
        // check's result becomes the ok flag carried through the splash.
        checkCountry(MainActivity.this, canOpen_ -> initAfterStart(canOpen_));
        // ---- ---------------END----------------
        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        // The update check and the rules dialog run alongside the country check and do not wait
        // for it.
        checkAppUpdate();
        showRulesDialog();
        // REWARD - START:  -------------------------------------------------------
        Rewarded.setRewardedListener(new RewardedListener() {
            @Override
            public void onAvailable(String placement) {
                // Ad callbacks can arrive after onDestroy. active is false then, and the callbacks
                // return without touching views.
                if (!active) {
                    return;
                }

                Log.e("------>", "FairBid onAvailable [RW]");
                if (debugToasts) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid reward onAvailable", Toast.LENGTH_SHORT).show();
                }

                ImpressionData impressionData = Rewarded.getImpressionData(placement);
                fairBidRewardedPrice = impressionData.getNetPayout() * 1000;
                // With Max_Show_Ads on, the ad decision runs as soon as any FairBid reward is
                // ready.
                if (settings.prefs.getBoolean("Max_Show_Ads", true)) {
                    showRewardedAd();
                }

                // abort if BidMachine reward is enabled
                if (settings.prefs.getBoolean("enable_BidMachine_reward", false) == true) {
                    return;
                }

                showRewardedAd();
                Toast.makeText(getApplicationContext(), settings.translate("Wait until Ads are finished"), Toast.LENGTH_LONG).show();
                rewardTimeoutHandler.removeCallbacksAndMessages(null);
                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                }

            }

            @Override
            public void onShow(String placement, ImpressionData impressionData) {
                Log.e("------>", "FairBid onShow [RW]");
            }

            @Override
            public void onClick(String placement) {
            }

            @Override
            public void onRequestStart(String placement, String requestId) {
                Log.e("------>", "FairBid onRequestStart [RW]");
            }

            @Override
            public void onHide(String placement) {
                Log.e("------>", "FairBid onHide [RW]");
            }

            @Override
            public void onUnavailable(String placement) {
                // Puts the reward dialog back into a retry state: the button is enabled again and
                // the message says no ad was found.
                if (!active) {
                    return;
                }

                if (debugToasts) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid reward onUnavailable", Toast.LENGTH_SHORT).show();
                }

                rewardTimeoutHandler.removeCallbacksAndMessages(null);
                Log.e("------>", "FairBid onUnavailable [RW]");
                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardButton.setEnabled(true);
                    rewardButton.setAlpha(1f);
                    rewardButton.setText(settings.translate("Try Again"));
                    rewardMessage.setText(settings.translate("Ads Not Found - Try Again"));
                    rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onShowFailure(String placement, ImpressionData impressionData) {
                Log.e("------>", "FairBid onShowFailure [RW]");
                if (!active) {
                    return;
                }

                if (rewardDialog != null && rewardDialog.isShowing()) {
                    rewardButton.setEnabled(true);
                    rewardButton.setAlpha(1f);
                    rewardButton.setText(settings.translate("Try Again"));
                    rewardMessage.setText(settings.translate("Ads Not Found - Try Again"));
                }
            }

            @Override
            public void onCompletion(String placement, boolean completed) {
                if (!active) {
                    return;
                }

                // completed is false when the user closed the ad early. The dialog then asks to
                // try again instead of confirming the reward.
                if (completed) {
                    Log.e("------>", "FairBid onCompletion [RW]");

                    Toast.makeText(getApplicationContext(), settings.translate("SUCCESS - Your Speed Increased"), Toast.LENGTH_LONG).show();
                    if (rewardDialog != null && rewardDialog.isShowing()) {
                        rewardButton.setVisibility(View.GONE);
                        rewardDialog.setCancelable(true);
                        ((Button) rewardDialog.findViewById(R.id.bt_no)).setText(settings.translate("Close"));
                        rewardMessage.setText(settings.translate("SUCCESS - Your Speed Increased"));
                        rewardStatusImage.setImageResource(R.drawable.tick);
                    }
                } else {
                    rewardButton.setEnabled(true);
                    rewardButton.setAlpha(1f);
                    rewardButton.setText(settings.translate("Try Again"));
                    rewardMessage.setText(settings.translate("Error - You must wait until end ADS"));
                    rewardStatusImage.setImageResource(R.drawable.disconnect_alert_icon);
                    Toast.makeText(getApplicationContext(), settings.translate("Error - You must wait until end ADS"), Toast.LENGTH_LONG).show();
                }
            }
        });
        // INTERSTITIAL - START:  -------------------------------------------------------
        Interstitial.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onAvailable(String placement) {
                Log.e("------>", "FairBid onAvailable");
                if (debugToasts) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onAvailable", Toast.LENGTH_SHORT).show();
                }

                ImpressionData impressionData = Interstitial.getImpressionData(placement);
                // Same scaling as the rewarded payout, so fairBidInterstitialPrice and
                // bidMachineInterstitialPrice can be compared in decideAdWinner.
                fairBidInterstitialPrice = impressionData.getNetPayout() * 1000;

                Log.e("------>", "FairBid " + fairBidInterstitialPrice);

                // With Max_Show_Ads on, a ready FairBid interstitial triggers the price comparison
                // at once through scheduleAdAt(0).
                if (settings.prefs.getBoolean("Max_Show_Ads", true)) {
                    scheduleAdAt(0);
                }

                Log.e("==============>", pendingAction + " | " + pendingHandlers + " | " + pendingAdSlot);
            }

            @Override
            public void onShow(String placement, ImpressionData impressionData) {
                Log.e("------>", "FairBid onShow");

                // interstitialShowing tells onPause that the app went to the background for an ad.
                // Both prices are zeroed so the next decision starts fresh.
                interstitialShowing = true;
                fairBidInterstitialPrice = 0;
                bidMachineInterstitialPrice = 0;
                Log.e("==============>", pendingAction + " | " + pendingHandlers + " | " + pendingAdSlot);

                // All three pending fields must be set before the shown ad cuts the wait short.
                // runPendingAdsDelayed then runs the pending action after 2 s and clears the
                // fields.
                if (pendingAction != null && pendingHandlers.size() > 0 && pendingAdSlot != null) {
                    progressRunning = false;
                    runPendingAdsDelayed();
                }
            }

            @Override
            public void onClick(String placement) {
                Log.e("------>", "FairBid onClick");
            }

            @Override
            public void onRequestStart(String placement, String requestId) {
                Log.e("------>", "FairBid onRequestStart");
            }

            @Override
            public void onHide(String placement) {
                Log.e("------>", "FairBid onHide");

                // The ad has closed, so onPause no longer keeps things alive for it. A splash VPN
                // kept up only for this ad is stopped here.
                interstitialShowing = false;
                if (splashVpn) {
                    splashVpn = false;
                    stopVpn();
                }
            }

            @Override
            public void onUnavailable(String placement) {
                Log.e("------>", "FairBid onUnavailable");
                if (debugToasts) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid interstitial onUnavailable", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onShowFailure(String placement, ImpressionData impressionData) {
                Log.e("------>", "FairBid onShowFailure");
            }
        });
        // ---------------

        bidInterstitialAd = new InterstitialAd(MainActivity.this);
        bidInterstitialAd.setListener(
                new io.bidmachine.interstitial.InterstitialListener() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // Loading alone shows nothing. The ad is shown only when decideAdWinner
                        // calls showBidInterstitial.
                        Log.e("------>", "BidMachine onAvailable");
                        if (debugToasts) {
                            Toast.makeText(getApplicationContext(), "+++> BidMachine interstitial onAvailable", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onAdLoadFailed(@NonNull InterstitialAd interstitialAd, @NonNull BMError bmError) {
                        // A BidMachine load or show failure is handled like a closed ad:
                        // interstitialShowing cleared and any splash VPN stopped.
                        interstitialShowing = false;
                        if (splashVpn) {
                            splashVpn = false;
                            stopVpn();
                        }
                    }

                    @Override
                    public void onAdImpression(@NonNull InterstitialAd interstitialAd) {
                        Log.e("------>", "BidMachine onShow");

                        // Same handling as FairBid's onShow: mark the ad on screen, zero both
                        // prices and run any pending action early.
                        interstitialShowing = true;
                        fairBidInterstitialPrice = 0;
                        bidMachineInterstitialPrice = 0;
                        Log.e("==============>", pendingAction + " | " + pendingHandlers + " | " + pendingAdSlot);

                        if (pendingAction != null && pendingHandlers.size() > 0 && pendingAdSlot != null) {
                            progressRunning = false;
                            runPendingAdsDelayed();
                        }
                    }

                    @Override
                    public void onAdClicked(@NonNull InterstitialAd interstitialAd) {
                    }

                    @Override
                    public void onAdExpired(@NonNull InterstitialAd interstitialAd) {
                    }

                    @Override
                    public void onAdClosed(@NonNull InterstitialAd interstitialAd, boolean b) {
                    }

                    @Override
                    public void onAdShowFailed(@NonNull InterstitialAd interstitialAd, @NonNull BMError bmError) {
                        interstitialShowing = false;
                        if (splashVpn) {
                            splashVpn = false;
                            stopVpn();
                        }
                    }
                });
        // ---------------
        // REWARD - START:  -------------------------------------------------------
        bidRewardedAd = new RewardedAd(MainActivity.this);
        bidRewardedAd.setListener(
                new io.bidmachine.rewarded.RewardedListener() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        if (!active) {
                            return;
                        }

                        Log.e("------>", "BidMachine onAvailable [RW]");
                        if (debugToasts) {
                            Toast.makeText(getApplicationContext(), "+++> BidMachine= reward onAvailable", Toast.LENGTH_SHORT).show();
                        }

                        // Mirrors FairBid's reward onAvailable. Here the remaining steps run only
                        // when the enable_FairBid_reward pref is false, and that pref reads true
                        // when unset.
                        if (settings.prefs.getBoolean("Max_Show_Ads", true)) {
                            showRewardedAd();
                        }

                        // abort if FairBid reward is enabled
                        if (settings.prefs.getBoolean("enable_FairBid_reward", true) == true) {
                            return;
                        }
                        showRewardedAd();
                        Toast.makeText(getApplicationContext(), settings.translate("Wait until Ads are finished"), Toast.LENGTH_LONG).show();
                        rewardTimeoutHandler.removeCallbacksAndMessages(null);
                        if (rewardDialog != null && rewardDialog.isShowing()) {
                            rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdLoadFailed(@NonNull RewardedAd rewardedAd, @NonNull BMError bmError) {
                        if (!active) {
                            return;
                        }
                        if (debugToasts) {
                            Toast.makeText(getApplicationContext(), "+++> BidMachine reward onUnavailable", Toast.LENGTH_SHORT).show();
                        }

                        rewardTimeoutHandler.removeCallbacksAndMessages(null);
                        Log.e("------>", "BidMachine onUnavailable [RW]");
                        if (rewardDialog != null && rewardDialog.isShowing()) {
                            rewardButton.setEnabled(true);
                            rewardButton.setAlpha(1f);
                            rewardButton.setText(settings.translate("Try Again"));
                            rewardMessage.setText(settings.translate("Ads Not Found - Try Again"));
                            rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdImpression(@NonNull RewardedAd rewardedAd) {
                    }

                    @Override
                    public void onAdClicked(@NonNull RewardedAd rewardedAd) {

                    }

                    @Override
                    public void onAdRewarded(@NonNull RewardedAd rewardedAd) {
                        // Reward confirmed by BidMachine: the dialog turns into a closable success
                        // message.
                        if (!active) {
                            return;
                        }
                        Log.e("------>", "BidMachine onCompletion [RW]");
                        Toast.makeText(getApplicationContext(), settings.translate("SUCCESS - Your Speed Increased"), Toast.LENGTH_LONG).show();
                        if (rewardDialog != null && rewardDialog.isShowing()) {
                            rewardButton.setVisibility(View.GONE);
                            rewardDialog.setCancelable(true);
                            ((Button) rewardDialog.findViewById(R.id.bt_no)).setText(settings.translate("Close"));
                            rewardMessage.setText(settings.translate("SUCCESS - Your Speed Increased"));
                            rewardStatusImage.setImageResource(R.drawable.tick);
                        }
                    }

                    @Override
                    public void onAdClosed(@NonNull RewardedAd rewardedAd, boolean b) {
                    }

                    @Override
                    public void onAdShowFailed(@NonNull RewardedAd rewardedAd, @NonNull BMError bmError) {
                        Log.e("------>", "BidMachine onShowFailure [RW]");
                        if (!active) {
                            return;
                        }

                        if (rewardDialog != null && rewardDialog.isShowing()) {
                            rewardButton.setEnabled(true);
                            rewardButton.setAlpha(1f);
                            rewardButton.setText(settings.translate("Try Again"));
                            rewardMessage.setText(settings.translate("Ads Not Found - Try Again"));
                        }
                    }

                    @Override
                    public void onAdExpired(@NonNull RewardedAd rewardedAd) {
                    }
                });
    }
    // --------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request codes: 124 is the Play update flow, 70 OpenVPN permission, 71 ray permission.
        // Code 85 from onConnectClick matches none of these branches.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 124) { // update
            switch (resultCode) {
                case RESULT_OK:
                    Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                    break;
                case RESULT_CANCELED:
                    Toast.makeText(getApplicationContext(), "Please Update to latest version", Toast.LENGTH_LONG).show();
                    // updateFarBehind is set when the store version is at least 10 above
                    // appVersion. Only then does cancelling the update flow prompt again.
                    if (updateFarBehind) {
                        checkAppUpdate();
                    }
                    break;
                default:
                    Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                    // Any result other than OK or cancel starts the update check again.
                    checkAppUpdate();
            }
        }

        // Also called directly with RESULT_OK by startVpnService when permission is already held.
        // Either way the chosen VPN starts from here.
        if (resultCode == RESULT_OK) {
            if (requestCode == 70) {
                // Starts OpenVPN with the profile that applyServerConfig prepared.
                VPNLaunchHelper.startOpenVpn(getProfile(), this);
            }
            if (requestCode == 71) {
                Utils.INSTANCE.startVServiceFromToggle(this);
            }
        }
    }

    // ------------------------------------------------------------------------------------------->
    @Override
    protected void onPause() {
        super.onPause();
        // Read by every ping result handler. While it is "pause" they abandon the connect attempt.
        lifecycleState = "pause";
        // A connect in progress is dropped at once when leaving, but only once open_app, the count
        // of confirmed connections, is above 2.
        if (connectionState.equals("connecting") && settings.prefs.getInt("open_app", 0) > 2)
        {
            stopVpn();
            try {
                XD_TUNNEL.service_().stopTunnel();
            } catch (Exception e) {
            }
        }

        // The 2 s delay lets an ad activity or a system permission screen come to the front and set
        // interstitialShowing or openedSystemScreen before these checks run. Leaving during the
        // checking dialog with no ad on screen drops the connection.
        new Handler().postDelayed(() -> {
            if (checkingDialog != null && checkingDialog.isShowing()) {
                Log.e("------>", interstitialShowing + "::::");

                if (!interstitialShowing) {
                    stopVpn();
                    try {
                        XD_TUNNEL.service_().stopTunnel();
                    } catch (Exception e) {
                    }

                    try {
                        checkingDialog.dismiss();
                    } catch (Exception e) {
                    }

                    hideToastDelayed();
                }
            }

            // A splash VPN is torn down and the whole process exits when the user leaves, unless an
            // ad is showing or a system screen the app opened itself (openedSystemScreen) is in
            // front.
            if (splashVpn && !interstitialShowing && !openedSystemScreen) {
                stopVpn();
                try {
                    XD_TUNNEL.service_().stopTunnel();
                } catch (Exception e) {
                }

                Runtime.getRuntime().exit(0);
            }

            // Shows the "disconnected" notification through the bound OpenVPN service. If the
            // service is not bound the exception is only logged.
            if (!isVpnConnected() && !openedSystemScreen) {
                try {
                    vpnService.showNotification(settings.translate("title notification disconnected"), settings.translate("body notification disconnected"), this);
                } catch (Exception e) {
                    Log.e("888888>", e + ":");
                }
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        // Each resume redraws the button from the real VPN state, because the VPN may have changed
        // while the activity was in the background.
        super.onResume();
        active = true;
        Log.e("========>", "onResume");
        lifecycleState = "resume";
        // Finishes a disconnect whose timer ended while paused. The 2 s delay lets the screen
        // settle first.
        if (pendingReset) {
            new Handler().postDelayed(() -> resetConnectionAfterClose(), 2000);
        }

        if (isVpnConnected()) {
            setConnectedState();
        } else if (isVpnRunning()) {
            setConnectingState();
        } else {
            setDisconnectedState();
        }

        // The count includes the first resume after onCreate, so the tenth onResume of this
        // process restarts the app.
        if (++resumeCount >= maxResumes) {
            restartApp();
        }

        // A fresh SettingsStore is read here instead of settings.
        if (new SettingsStore(this).prefs.getBoolean("Show_Ads_OnResume", false)) {
            // Runs the interstitial price comparison on every resume when the server enabled this.
            scheduleAdAt(0);
        }
    }
    // ------------------------------------------------------------------------------------------->
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 112 is the notification permission request. A grant resets the deny count and a denial
        // adds one; onAllowNotificationClick opens app settings instead once two denials have been
        // counted.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                settings.editor.putInt("deny_POST_NOTIFICATIONS", 0).apply();
            } else {
                settings.editor.putInt("deny_POST_NOTIFICATIONS", settings.prefs.getInt("deny_POST_NOTIFICATIONS", 0) + 1).apply();
            }

        }
    }
    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    protected void onDestroy() {
        // active is cleared first, so ad and VPN callbacks that arrive during or after teardown
        // return early.
        active = false;
        lifecycleState = "pause";
        Log.e("========>", "onDestroy");

        AppHelper.release(this);
        // Unbinds from the VPN service before the dialogs close. The VPN itself is not stopped
        // here.
        unbindVpn();
        try {
            if (checkingDialog != null && checkingDialog.isShowing()) {
                checkingDialog.dismiss();
            }
        } catch (Exception err) {
        }

        try {
            if (disconnectDialog != null && disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }
        } catch (Exception err) {
        }

        try {
            // Clears the pending action so no later ad impression runs a runnable that belongs to
            // this destroyed instance.
            pendingAction = null;
            pendingHandlers = new ArrayList<>();
            pendingAdSlot = null;
        } catch (Exception err) {
        }

        super.onDestroy();
    }
    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public boolean isVpnActive() {
        // Sees any connected network of type VPN, including one set up by another app. A failure
        // to query counts as no VPN.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo networkInfo : networkInfos) {
                if ("VPN".equalsIgnoreCase(networkInfo.getTypeName()) && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("--->", "vpn check");

            return false;
        }
    }

    public boolean isVpnConnected() {
        // && binds tighter than ||, so this reads VpnStatus.isConnected() || (view model running &&
        // connectionState is not "running"). connectionState only ever holds "disconnect",
        // "connecting", "connected" or "disconnected" in this class, so the right side comes down
        // to the view model's running flag. A null LiveData value counts as not running.
        return VpnStatus.isConnected() || Boolean.TRUE.equals(mainViewModel.isRunning().getValue()) && !connectionState.equals("running");
    }

    public boolean isVpnRunning() {
        // Returns true when VpnStatus.isConnecting() holds or the ray view model reports running;
        // otherwise the answer is VpnStatus.isWaitingForUserInput().
        if (!VpnStatus.isConnecting() && !Boolean.TRUE.equals(mainViewModel.isRunning().getValue())) {
            return VpnStatus.isWaitingForUserInput();
        }
        return true;
    }

    // The start request goes to the system before the process exits, so the activity comes back in
    // a new process. All static state, such as instance, connectingSince and the counters, starts
    // over.
    public void restartApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        Runtime.getRuntime().exit(0);
    }
    // --------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public String decrypt(String data) {
        // Decryption for server data; the key parts come from settings.cipher and the fixed text
        // around them.
        return Crypto.decrypt(settings.cipher.get6cf9409a3d91e55057d28a9114b6747a(Crypto.derive(secret)) + "openvpnMainActivity", data, "thisToast" + settings.cipher.getb65b9f0ca59ce4652474c1aa7e0f15ba(Crypto.derive(secret)));
    }
    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public void stopVpn() {
        // The UI is switched to disconnected first, through getInstance, which may be another
        // instance or null; any error is ignored. Then the ray service stops, notifications clear
        // and OpenVPN management is told to stop. The tunnel service is not touched here, so
        // callers stop XD_TUNNEL themselves.
        try {
            getInstance().setDisconnectedState();
        } catch (Exception e) {
        }

        try {
            Utils.INSTANCE.stopVService(this);
        } catch (Exception e) {
        }

        NotificationHelper.clear(MainActivity.this);
        OpenVPNService service = vpnService;
        // Only when the OpenVPN service is bound and its getManagement() is non-null.
        if (service != null && service.getManagement() != null) {
            vpnService.getManagement().stopVPN(false);
        }
    }
    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    private void showConnectingState() {
        // While connecting, both disconnectButton and the spinning connectingButton are visible.
        disconnectButton.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.INVISIBLE);
        connectingButton.setVisibility(View.VISIBLE);
        connectingButton.startAnimation(connectingRotation);
        // The text is the translation of connectionState, so it shows "connecting".
        statusText.setText(settings.translate(connectionState));
    }

    private void showDisconnectedState() {
        disconnectButton.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.INVISIBLE);
        connectingRotation.cancel();
        connectingButton.setVisibility(View.INVISIBLE);
        statusText.setText(settings.translate(connectionState));
        // Both server flags go back to a question mark until the next connect.
        ImageView server1Flag = MainActivity.this.findViewById(R.id.IMG_server1);
        server1Flag.setImageResource(R.drawable.ic_round_question_mark_24);

        ImageView server2Flag = MainActivity.this.findViewById(R.id.IMG_server2);
        server2Flag.setImageResource(R.drawable.ic_round_question_mark_24);
        // The long press only toasts the current serverIp. Returning false lets other long-press
        // handling run too.
        server2Flag.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View imageView) {
                        Toast.makeText(getApplicationContext(), serverIp, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
        );
    }

    private void showConnectedState() {
        disconnectButton.setVisibility(View.INVISIBLE);
        connectButton.setVisibility(View.VISIBLE);
        connectingRotation.cancel();
        connectingButton.setVisibility(View.INVISIBLE);
        statusText.setText(settings.translate(connectionState));
        // Flags are picked once with settings.randomFlag and saved, so every later connect shows
        // the same two flags.
        if (settings.prefs.getString("server1_img", "").equals("")) {
            settings.editor.putString("server1_img", "flag_" + settings.randomFlag(1, 21)).apply();
        }

        if (settings.prefs.getString("server2_img", "").equals("")) {
            settings.editor.putString("server2_img", "flag_" + settings.randomFlag(1, 21)).apply();
        }

        // img
        ImageView server1Flag = MainActivity.this.findViewById(R.id.IMG_server1);
        Context server1Context = server1Flag.getContext();
        // The drawable is looked up by the saved name, for example "flag_20". A name that is not
        // found gives identifier 0, which clears the image.
        server1Flag.setImageResource(server1Context.getResources().getIdentifier(settings.prefs.getString("server1_img", "flag_20"), "drawable", server1Context.getPackageName()));
        ImageView server2Flag = MainActivity.this.findViewById(R.id.IMG_server2);
        Context server2Context = server2Flag.getContext();
        server2Flag.setImageResource(server2Context.getResources().getIdentifier(settings.prefs.getString("server2_img", "flag_20"), "drawable", server2Context.getPackageName()));
        server2Flag.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View imageView) {
                        Toast.makeText(getApplicationContext(), serverIp, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
        );
        (  (TextView) findViewById(R.id.real_ip)).setText(  settings.prefs.getString("real_ip", "1.1.1.1"));
    }
    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    private void vibrate() {
        // Stays silent for a splash VPN, which the user did not ask for.
        if (splashVpn == true) {
            return;
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 50 ms pulse at the default strength.
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(50);
        }

    }

    public void vibrateOnUi() {
        // Lets code off the main thread vibrate.
        runOnUiThread(() -> MainActivity.this.vibrate());
    }

    private void startVpnService(String whichVpn) {
        // 70 for OpenVPN and 71 for ray. onActivityResult uses the code to pick which VPN to start
        // once permission comes back.
        int requestCode = 70;
        if (whichVpn.equals("rayvpn") || whichVpn.equals("ray_vpn")) {
            requestCode = 71;
        }
        // prepare returns null when this app already holds the VPN permission. A non-null intent
        // must first be shown to the user.
        Intent intent = VpnService.prepare(MainActivity.this);
        if (intent != null) {
            // openedSystemScreen marks that the app itself opened the system VPN screen, so onPause
            // does not treat it as the user leaving.
            openedSystemScreen = true;
            VpnStatus.updateStateString(
                    "USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT
            );
            try {
                MainActivity.this.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                // Devices without the system VPN screen only log an error, and nothing starts.
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
            return;
        }

        // Permission is already held, so the same start branch runs as if the dialog had returned
        // OK.
        MainActivity.this.onActivityResult(requestCode, RESULT_OK, null);
    }
    // VPN  ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public void setConnectingState() {
        // connectionState is set before the UI work is posted, so code on any thread sees the new
        // state at once, even before the views change.
        connectionState = "connecting";
        runOnUiThread(
                () -> MainActivity.this.showConnectingState()
        );
    }

    public void setDisconnectedState() {
        // Set before the UI post, like setConnectingState. The timeout watcher and onConnectClick
        // see the change at once.
        connectionState = "disconnected";
        runOnUiThread(
                () -> MainActivity.this.showDisconnectedState()
        );
    }

    public void setConnectedState() {
        connectionState = "connected";
        runOnUiThread(() -> showConnectedState());
    }

    public void startVpnOnUi(String whichVpn) {
        // startVpnService may start an activity for result, so it must run on the main thread.
        runOnUiThread(() -> {
            startVpnService(whichVpn);
        });
    }

    public void scheduleAdAt(int delay) {
        // delay reaches showInterstitialAfterDelay, so the price comparison runs that many ms
        // later.
        runOnUiThread(() -> {
            showInterstitialAfterDelay(delay);
        });
    }

    public void showToast(String status, int dur, String title, String description) {
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        // No toasts while a splash VPN is up.
                        if (splashVpn) return;
                        toastLayout.setEnabled(true);
                        toastLayout.setVisibility(View.VISIBLE);
                        ImageView imageView = toastLayout.findViewById(R.id.IMG_bg);
                        // Any status other than "success" or "warning" keeps whichever background
                        // image was set last.
                        if (status.equals("success")) {
                            imageView.setImageResource(R.drawable.toast_success);
                        } else if (status.equals("warning")) {
                            imageView.setImageResource(R.drawable.toast_warning);
                        }
                        ((TextView) toastLayout.findViewById(R.id.TXT_title)).setText(settings.translate(title));
                        ((TextView) toastLayout.findViewById(R.id.TXT_body)).setText(settings.translate(description));
                        // Slides in from 500 px below to 100 px above its place in 300 ms, settles
                        // back to 0 in 200 ms, and hides after dur ms.
                        toastLayout.setTranslationY(500);
                        toastLayout.animate()
                                .translationY(-100)
                                .setDuration(300)
                                .setListener(
                                        new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                toastLayout.animate()
                                                        .translationY(0)
                                                        .setDuration(200)
                                                        .setListener(
                                                                new AnimatorListenerAdapter() {
                                                                    @Override
                                                                    public void onAnimationEnd(Animator animation) {
                                                                    }
                                                                }
                                                        );
                                            }
                                        }
                                );
                        new Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        hideToast();
                                    }
                                },
                                dur
                        );
                    }
                }
        );
    }
    // --------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onBackPressed() {
        // A second press within 2 s of the first finishes the activity. Otherwise a hint toast
        // shows and resetBackPressed clears the flag later.
        if (backPressedOnce) {
            finish();
            return;
        }
        backPressedOnce = true;
        Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
        new Handler(Looper.getMainLooper()).postDelayed(() -> resetBackPressed(), 2000);
    }
    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    // picks the next server domain, alternating over the list; null once the retry limit is reached
    private String getAppServerUrl()
    {
        // The server URL list depends on whether any VPN is up: serverUrls is used with no tunnel
        // and vpnServerUrls with one. The indexes urlIndex and vpnUrlIndex each move round-robin
        // through their own list. Every call, whichever list it uses, counts toward the same limit
        // of maxUrlTries tries.
        if (!isVpnConnected() && !isVpnActive()) {
            Log.e("#####->", "Used NORMAL DOMAIN");
            Log.e("--->", "DOMAIN");
            // urlTries is only ever increased, never reset. With maxUrlTries = 6 and four entries,
            // successive calls return serverUrls[0], serverUrls[1], serverUrls[2], serverUrls[3],
            // serverUrls[0], serverUrls[1] and then null from then on, including for the err_ip
            // reports.
            if (urlTries >= maxUrlTries) {
                return null;
            }
            urlTries++;
            String domain = Crypto.decrypt(settings.cipher.get6bc7738a0c8132416105ddef25ae2a62(Crypto.derive(secret)), serverUrls[urlIndex], settings.cipher.get16498eb79686a2dc2c552b15c2c1f7a0(Crypto.derive(secret)));
            // The index wraps after the last entry, so a list of length 4 cycles 0, 1, 2, 3, 0. An
            // empty list would fail on serverUrls[urlIndex] before this point.
            if (urlIndex < serverUrls.length - 1) {
                urlIndex++;
            } else {
                urlIndex = 0;
            }
            return domain;
        }

        Log.e("#####->", "Used VPN DOMAIN");
        Log.e("--->", "DOMAIN VPN ENABLED");
        if (urlTries >= maxUrlTries) {
            return null;
        }
        urlTries++;
        String domain = Crypto.decrypt(settings.cipher.get6bc7738a0c8132416105ddef25ae2a62(Crypto.derive(secret)), vpnServerUrls[vpnUrlIndex], settings.cipher.get16498eb79686a2dc2c552b15c2c1f7a0(Crypto.derive(secret)));
        if (vpnUrlIndex < vpnServerUrls.length - 1) {
            vpnUrlIndex++;
        } else {
            vpnUrlIndex = 0;
        }
        return domain;
    }

    // initialization
    private void initializeApp (String appServerUrl, boolean ok)
    {
        // A null URL means getAppServerUrl has used all its tries, so the retry chain ends here
        // with the splash left as it is.
        if (appServerUrl == null) {
            return;
        }
        // Splash length in ms before loadServerList runs, unless an ad ends it earlier.
        int waitProgress = settings.prefs.getInt("time_wait_splash_new", 10000);
        // With no VPN up, a failed or blocked country check (ok false) and splash_vpn on, a VPN is
        // started during the splash. splashVpn marks that it is a splash VPN and the wait switches
        // to the "bc" time. Later steps stop this VPN again once the splash ad is done or after two
        // minutes.
        if (!isVpnConnected() && !ok && settings.prefs.getBoolean("splash_vpn", false)) {
            stopVpn();
            startConnection();

            splashVpn = true;
            waitProgress = settings.prefs.getInt("time_wait_progress_new_bc", 10000);
        }

        // Another VPN already up on a later open, with the open-app interstitial on, also switches
        // to the "bc" wait.
        if (isVpnActive() && settings.prefs.getInt("open_app", 0) > 1 && settings.prefs.getBoolean("ShowIn_OpenApp_AdmobInterstitial", false))
        {
            waitProgress = settings.prefs.getInt("time_wait_progress_new_bc", 10000);
        }

        // The bar always uses the "bc" time, even when waitProgress came from
        // time_wait_splash_new. The bar and the real end can therefore differ.
        startProgressTimer(settings.prefs.getInt("time_wait_progress_new_bc", 10000), splashProgress, null, false);
        // Clears the text steps and splash end of an earlier attempt, so a retry does not stack a
        // second set.
        splashTextHandler.removeCallbacksAndMessages(null);
        splashEndHandler.removeCallbacksAndMessages(null);
        // With the 10000 ms defaults stepDelay is 3333: "Getting Servers" types at 1 s,
        // "Initializing" at about 4.3 s and "Success" at about 7.7 s.
        int stepDelay = waitProgress / 3;
        splashTextHandler.postDelayed(
                () -> showGettingServersText(stepDelay),
                1000
        );
        try {
            JSONArray serverList = new JSONArray(settings.prefs.getString("server_list", ""));
            // An empty stored list adds 2000 ms to the wait. An unset list is an empty string,
            // which fails to parse, so the first launch gets no extra time.
            if (serverList.length() <= 0) {
                waitProgress += 2000;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Runnable splashEnd = () -> {
            // Clearing progressRunning makes the bar jump to 100% on its next tick. loadServerList
            // runs 1 s after that.
            progressRunning = false;
            new Handler().postDelayed(() -> loadServerList(ok), 1000);
        };
        // The splash-finish runnable is registered as the pending action with pendingAdSlot =
        // "Full_Bc". An interstitial that shows can then end the splash early through
        // runPendingAdsDelayed instead of waiting the full time. splashEndHandler is added again on
        // each retry; runPendingAdsNow copes with duplicates.
        splashEndHandler.postDelayed(splashEnd, waitProgress);
        pendingAction = splashEnd;
        pendingHandlers.add(splashEndHandler);
        pendingAdSlot = "Full_Bc";
        String network = "null";
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Network type and extra info, for example "1:<ssid>". With no active network the
            // lookup throws and the value stays "null".
            network = activeNetwork.getType() + ":" + activeNetwork.getExtraInfo();
        } catch (Exception e) {
        }

        // Posts auth token, command, language, package, version, network and Android ID. The reply
        // is read as a JSON object.
        AndroidNetworking.post(appServerUrl).addBodyParameter("auth", this.createRequestToken()).addBodyParameter("command", "initialize").addBodyParameter("lang", settings.prefs.getString("lang", "en")).addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(appVersion)).addBodyParameter("network", network).addBodyParameter("username", getAndroidId()).setPriority(Priority.HIGH).build().getAsString(new StringRequestListener() {
            @Override
            public void onResponse(String body) {
                Log.e("====>", body);

                try {
                    JSONObject obj = new JSONObject(body);

                    // Every getX below throws when its key is missing. The outer catch then treats
                    // the whole reply as failed and retries with the next URL, while the puts
                    // already applied stay saved.
                    if (obj.getString("result").equals("success")) {
                        Log.e("#####->", "SUCCESS INITIALIZE");

                        settings.editor.putString("server_list", obj.getJSONArray("server_list").toString()).apply();
                        // Only the first admob_list entry is used.
                        JSONObject admobData = obj.getJSONArray("admob_list").getJSONObject(0);
                        settings.editor.putString("AppUnitId", admobData.getString("AppUnitId")).apply();
                        settings.editor.putString("InterstitialUnitId", admobData.getString("InterstitialUnitId")).apply();
                        settings.editor.putString("NativeUnitId", admobData.getString("NativeUnitId")).apply();
                        settings.editor.putString("AppodealUnitId", admobData.getString("AppodealUnitId")).apply();
                        settings.editor.putString("BidMachineUnitId", admobData.getString("BidMachineUnitId")).apply();
                        settings.editor.putString("FairBidUnitId", admobData.getString("FairBidUnitId")).apply();
                        settings.editor.putString("FairBidUnitId_bc", admobData.getString("FairBidUnitId_bc")).apply();
                        settings.editor.putString("FairBidUnitId_ac", admobData.getString("FairBidUnitId_ac")).apply();
                        settings.editor.putString("FairBidUnitId_dc", admobData.getString("FairBidUnitId_dc")).apply();
                        settings.editor.putString("FairBidUnitId_reward", admobData.getString("FairBidUnitId_reward")).apply();
                        settings.editor.putString("BidMachineUnitId_reward", admobData.getString("BidMachineUnitId_reward")).apply();
                        settings.editor.putString("FairBidUnitId_banner", admobData.getString("FairBidUnitId_banner")).apply();
                        settings.editor.putBoolean("global_enable_xd_tunnel", obj.getBoolean("global_enable_xd_tunnel")).apply();
                        settings.editor.putBoolean("global_enable_xd_sh", obj.getBoolean("global_enable_xd_sh")).apply();
                        settings.editor.putBoolean("global_enable_xd_ray", obj.getBoolean("global_enable_xd_ray")).apply();
                        settings.editor.putBoolean("show_rate_dialog", obj.getBoolean("show_rate_dialog")).apply();
                        settings.editor.putString("default_protocol", obj.getString("default_protocol")).apply();
                        settings.editor.putString("country_check_url", obj.getString("country_check_url")).apply();
                        settings.editor.putString("country_check_condition", obj.getString("country_check_condition")).apply();
                        settings.editor.putBoolean("check_connection_after_connect", obj.getBoolean("check_connection_after_connect")).apply();
                        settings.editor.putString("url_connection_after_connect", obj.getString("url_connection_after_connect")).apply();
                        // SnowView
                        settings.editor.putBoolean("SnowViewEnable", obj.getBoolean("SnowViewEnable")).apply();
                        if (obj.getBoolean("SnowViewEnable")) {
                            snowfallView.setVisibility(View.VISIBLE);
                        } else {
                            snowfallView.setVisibility(View.GONE);
                        }

                        // ---- --------------
                        settings.editor.putBoolean("Show_Ads_OnResume", obj.getBoolean("Show_Ads_OnResume")).apply();
                        settings.editor.putBoolean("Max_Show_Ads", obj.getBoolean("Max_Show_Ads")).apply();
                        settings.editor.putBoolean("enable_FairBid_reward", obj.getBoolean("enable_FairBid_reward")).apply();
                        settings.editor.putBoolean("enable_BidMachine_reward", obj.getBoolean("enable_BidMachine_reward")).apply();
                        settings.editor.putString("ping_type", obj.getString("ping_type")).apply();
                        settings.editor.putString("ping_pattern", obj.getString("ping_pattern")).apply();
                        settings.editor.putInt("wait_ping", obj.getInt("wait_ping")).apply();
                        // @ VpnType
                        if (settings.prefs.getString("VpnType", "").equals("")) {
                            settings.editor.putString("VpnType", obj.getString("default_protocol")).apply();
                        }

                        if (!obj.getString("force_default_protocol").equals("null")) {
                            settings.editor.putString("VpnType", obj.getString("force_default_protocol")).apply();
                        }

                        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
                            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
                            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                        } else {
                            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                        }
                        // May change VpnType again when the saved type is not among the protocols
                        // enabled by this reply.
                        updateVpnTypeOptions();
                        settings.editor.putBoolean("mXDBlockIPV4", obj.getBoolean("mXDBlockIPV4")).apply();
                        settings.editor.putBoolean("mXDBlockIPV6", obj.getBoolean("mXDBlockIPV6")).apply();
                        // @ lang_add
                        settings.editor.putString("lang_content", obj.getJSONObject("lang_content").toString()).apply();
                        settings.editor.putString("lang_list", String.valueOf(obj.getJSONArray("lang_list"))).apply();
                        settings.editor.putBoolean("splash_vpn", obj.getBoolean("splash_vpn")).apply();
                        settings.editor.putInt("wait_switch_ads", obj.getInt("wait_switch_ads")).apply();
                        // @ lang_add
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(settings.prefs.getString("lang_content", ""));
                            settings.loadLanguage(jsonObject);
                        } catch (JSONException err) {
                            err.printStackTrace();
                        }

                        // The first successful reply marks the language as chosen, and shows the
                        // picker if the server asks for it.
                        if (!settings.prefs.getBoolean("Language_chosen", false)) {
                            settings.editor.putBoolean("Language_chosen", true).apply();
                            if (obj.getBoolean("ShowLangList_WhenOpenAppFirstTime")) {
                                settings.showLanguageDialog();
                            }

                        }

                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", admobData.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled", admobData.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled", admobData.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", admobData.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled")).apply();
                        settings.editor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", admobData.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled")).apply();
                        settings.editor.putBoolean("ShowIn_ClickConnect_AdmobInterstitial", admobData.getBoolean("ShowIn_ClickConnect_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", admobData.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_Connecting_AdmobInterstitial", admobData.getBoolean("ShowIn_Connecting_AdmobInterstitial")).apply();
                        settings.editor.putBoolean("ShowIn_DisConnecting_AdmobInterstitial", admobData.getBoolean("ShowIn_DisConnecting_AdmobInterstitial")).apply();
                        // ---------------- WaitProgress [FullScreen]
                        settings.editor.putInt("time_wait_splash_new", obj.getInt("time_wait_splash_new")).apply();
                        settings.editor.putInt("time_wait_progress_new_bc", obj.getInt("time_wait_progress_new_bc")).apply();
                        settings.editor.putInt("time_wait_progress_new_ac", obj.getInt("time_wait_progress_new_ac")).apply();
                        settings.editor.putInt("time_wait_progress_new_dc", obj.getInt("time_wait_progress_new_dc")).apply();
                        settings.editor.putInt("time_wait_progress_new_rw", obj.getInt("time_wait_progress_new_rw")).apply();
                        // ---------------- Loop Enabled
                        settings.editor.putBoolean("loop_check_show", obj.getBoolean("loop_check_show")).apply();
                        // ---------------- Enable Admob Open App
                        settings.editor.putBoolean("Enable_AdmobOpenApp", admobData.getBoolean("Enable_AdmobOpenApp")).apply();
                        settings.editor.putString("AppOpenUnitId", admobData.getString("AppOpenUnitId")).apply();
                        // -- custom Ads

                        settings.editor.putBoolean("show_custom_ads", obj.getBoolean("show_custom_ads")).apply();
                        settings.editor.putString("CustomAds_full_url", obj.getString("CustomAds_full_url")).apply();
                        settings.editor.putString("CustomAds_full_img", obj.getString("CustomAds_full_img")).apply();
                        settings.editor.putString("CustomAds_full_id", obj.getString("CustomAds_full_id")).apply();
                        settings.editor.putString("notification", obj.getString("notification")).apply();
                        settings.editor.putBoolean("ShowAds_WhenVpnDisabled", obj.getBoolean("ShowAds_WhenVpnDisabled")).apply();
                        // Compares the installed version code with last_version and shows a
                        // cancellable or forced update dialog.
                        checkAppVersion(obj.getInt("last_version"), obj.getBoolean("update_force"), obj.getString("update_url"));
                        // CustomNativeAd
                        settings.editor.putBoolean("show_custom_ads_native", obj.getBoolean("show_custom_ads_native")).apply();
                        settings.editor.putString("CustomAds_native_img", obj.getString("CustomAds_native_img")).apply();
                        settings.editor.putString("CustomAds_native_url", obj.getString("CustomAds_native_url")).apply();
                        settings.editor.putString("share_content", obj.getString("share_content")).apply();
                        settings.editor.putString("share_url", obj.getString("share_url")).apply();
                        settings.editor.putString("support_url", obj.getString("support_url")).apply();
                        // Covers the first launch. initAfterStart's own initFairBid call returned
                        // early because FairBidUnitId was not stored yet; it is set now.
                        if (ok && !adsStarted) {
                            initFairBid(canOpen_ -> showOpenAppInterstitialDelayed(canOpen_));
                        }

                        settings.editor.putString("privacy_url", obj.getString("privacy_url")).apply();
                        // Shown only when a message exists, the creation count is a multiple of 3
                        // (3, 6, 9 …) and the text differs from the last one shown.
                        if (!obj.getString("open_message").equals("empty")
                                && settings.prefs.getInt("open_main_app", 1) % 3 == 0
                                && !settings.prefs.getString("last_open_message", "").equals(obj.getString("open_message"))) {
                            showMessageDialog(obj.getString("open_message"));
                            settings.editor.putString("last_open_message", obj.getString("open_message")).apply();
                        }
                        // APP
                        settings.applyLanguage(findViewById(R.id.parent));
                        // getLanguageImage returns the image URL of the saved language, or the
                        // string "null" when there is none.
                        String img_url = getLanguageImage();
                        Picasso.get()
                                .load(img_url)
                                .resize(100, 100)
                                .into((ImageView) findViewById(R.id.IMG_Language));

                    } else {
                        // The server answered with a non-success result. Its body is toasted and,
                        // 1 s later, initialize is tried on the next URL, which uses up one of the
                        // URL tries.
                        splashProgress.setVisibility(View.GONE);
                        new Handler().postDelayed(
                                () -> {
                                    try {
                                        Toast.makeText(getApplicationContext(), obj.getString("body"), Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    initializeApp(getAppServerUrl(), ok);
                                },
                                1000
                        );
                        Log.e("#####->", "Error Domain");
                    }

                } catch (Exception e) {
                    // Unparsable reply or missing key: retry on the next URL after 1 s.
                    splashProgress.setVisibility(View.GONE);
                    new Handler().postDelayed(
                            () -> {
                                initializeApp(getAppServerUrl(), ok);
                                Log.e("#####->", "Error Domain: " + e);
                            },
                            1000
                    );
                }

            }

            @Override
            public void onError(ANError error) {
                // Network failure: retry on the next URL after 1 s. After maxUrlTries tries
                // getAppServerUrl returns null and initializeApp stops.
                splashProgress.setVisibility(View.GONE);
                new Handler().postDelayed(
                        () -> {
                            Log.e("#####->", "Error AnError: " + error.getErrorDetail() + " | " + error.getErrorCode());

                            initializeApp(getAppServerUrl(), ok);
                        },
                        1000
                );
            }
        });
    }

    private void initFairBid(InitCallback callback) {
        // Without a stored FairBid app ID nothing starts, adsStarted stays false and the callback
        // is never called.
        if (settings.prefs.getString("FairBidUnitId", "empty").equals("empty")) {
            return;
        }
        if (debugToasts) {
            Toast.makeText(getApplicationContext(), "+++> FairBid initialize ...", Toast.LENGTH_SHORT).show();
        }
        // Set before start, so calls made while mediation is still starting do not start it again.
        adsStarted = true;
        setAdMobAppId();
        FairBid.configureForAppId(settings.prefs.getString("FairBidUnitId", "empty"))
                .d()
                        .withMediationListener(new FairBidListener() {
                            @Override
                            public void onNetworkStarted(@NonNull MediatedNetwork mediatedNetwork) {
                            }

                            @Override
                            public void onNetworkFailedToStart(@NonNull MediatedNetwork mediatedNetwork, @NonNull String s) {
                            }

                            @Override
                            public void mediationStarted() {
                                if (debugToasts) {
                                    Toast.makeText(getApplicationContext(), "+++> FairBid InitialiZED", Toast.LENGTH_SHORT).show();
                                }
                                // bidmachine
                                if (settings.prefs.getString("BidMachineUnitId", "empty").equals("empty") || settings.prefs.getString("BidMachineUnitId", "empty").equals("null")) {
                                    callback.onResult(true);
                                } else {
                                    BidMachine.initialize(MainActivity.this, settings.prefs.getString("BidMachineUnitId", "empty"), () -> startBidMachine(callback));
                                }
                            }

                            @Override
                            public void mediationFailedToStart(@NonNull String s, final int i) {
                                // Allows a later call to try starting the SDKs again.
                                adsStarted = false;
                                callback.onResult(false);
                            }

                            private void startBidMachine(InitCallback callback) {
                                if (debugToasts) {
                                    Toast.makeText(getApplicationContext(), "+++> BidMachine InitialiZED", Toast.LENGTH_SHORT).show();
                                }

                                callback.onResult(true);
                            }
                        })
                        .start(MainActivity.this);

        BidMachine.setTestMode(false);
        InneractiveAdManager.setLogLevel(2);
        InneractiveAdManager.setGdprConsent(true);
        InneractiveAdManager.currentAudienceIsAChild();

        try {
            // Auto requesting is turned off for all three interstitial slots and the reward unit.
            // Ads then load only through the explicit request calls in this class.
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Ac"));
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Bc"));
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Dc"));
            Rewarded.disableAutoRequesting(settings.prefs.getString("FairBidUnitId_reward", "null"));
        } catch (Exception e) {
        }
    }

    // Exactly one of the two runnables runs on mainHandler: success on any HTTP response, error
    // on a Volley failure or when the request cannot be built. 5000 ms with one retry gives about
    // 15 s before failure.
    private void checkRealConnection(Runnable success, Runnable error) {
        try {
            String url = settings.prefs.getString("url_connection_after_connect", "https://google.com");
            if (debugToasts) {
                Toast.makeText(getApplicationContext(), "+++> check real connection ...", Toast.LENGTH_SHORT).show();
            }
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> postRunnable(success, response), err -> onCheckFailed(error, err));
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
            requestQueue.add(stringRequest);
        } catch (Exception e) {
            mainHandler.post(error);
        }
    }

    private void postRunnable(Runnable runnable, String response) {
        // The response body is ignored; any HTTP answer counts as success.
        mainHandler.post(runnable);
    }

    private void onCheckFailed(Runnable runnable, VolleyError err) {
        mainHandler.post(runnable);
        Log.e("000000000000000000>", err + ":");
    }

    // UTIL
    // check is online
    private boolean hasInternet() {
        // Only connected networks typed WIFI or MOBILE count. An error while checking counts as
        // online, so the app goes on.
        try {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] info = manager.getAllNetworkInfo();
            boolean wifi = false;
            boolean mobile = false;
            for (NetworkInfo networkInfo : info) {
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
                    if (networkInfo.isConnected()) wifi = true;
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (networkInfo.isConnected()) mobile = true;
            }
            if (wifi == true || mobile == true) {
                return true;
            } else {
                return false;
            }
        } catch (Exception err) {
            Log.e("--->", "internet check");

            return true;
        }

    }

    private void loadNativeAd() {
        try {
            // Takes the custom native ad settings saved from the last initialize reply.
            boolean showCustomNative = settings.prefs.getBoolean("show_custom_ads_native", false);
            String customUrl = settings.prefs.getString("CustomAds_native_url", "");
            String customImg = settings.prefs.getString("CustomAds_native_img", "");
            String admobUnitId = settings.prefs.getString("NativeUnitId", "null");
            showCustomNativeAd(showCustomNative, customUrl, customImg, admobUnitId);
        } catch (Exception e) {
        }
    }

    private void loadServerList(boolean ok) {
        // The list is usable only when it is stored, parses, and has at least one entry.
        boolean serverError = true;
        try {
            if (!settings.prefs.getString("server_list", "").equals("")) {
                JSONArray serverList = new JSONArray(settings.prefs.getString("server_list", ""));
                if (serverList.length() > 0) {
                    serverError = false;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ERROR: if error or not found
        if (serverError) {
            // No usable servers: the splash shows "Error" and a Try Again button that restarts the
            // app.
            findViewById(R.id.BTN_TryAgain).setVisibility(View.VISIBLE);
            circleText.setText(settings.translate("Error"));
            findViewById(R.id.BTN_TryAgain).setOnClickListener(v -> onRetryClick(v));
            return;
        }

        // Splash fades out and the main layout fades in, both over 500 ms.
        fadeOutLayout(splashLayout);
        applyStatusBarStyle();
        // check native ads
        if ((isVpnConnected() || ok) && settings.prefs.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", false)) {
            loadNativeAd();
        } else if ((!isVpnConnected() || !ok) && settings.prefs.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", false)) {
            loadNativeAd();
        }

        // End of the splash: a splash VPN is stopped now unless an ad is on screen; in that case
        // the ad's hide or failure callback stops it.
        if (splashVpn) {
            if (!interstitialShowing) {
                splashVpn = false;
                stopVpn();
            }

        }

        fadeInLayout(mainLayout);
        // set config option
        updateVpnTypeOptions();

        // Main layout starts in whatever state the VPN is really in.
        if (isVpnConnected()) {
            setConnectedState();
        } else if (isVpnRunning()) {
            setConnectingState();
        } else {
            setDisconnectedState();
        }

    }

    private void updateVpnTypeOptions() {
        // Starts with all three options hidden and shows back only those enabled by the server
        // flags.
        findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        List<String> enabledTypes = new ArrayList<>();
        if (settings.prefs.getBoolean("global_enable_xd_tunnel", false)) {
            enabledTypes.add("xd_tunnel");
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.VISIBLE);
        }

        if (settings.prefs.getBoolean("global_enable_xd_sh", false)) {
            enabledTypes.add("xd_sh");
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.VISIBLE);
        }

        if (settings.prefs.getBoolean("global_enable_xd_ray", false)) {
            enabledTypes.add("xd_ray");
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.VISIBLE);
        }

        // A saved type that is no longer enabled is replaced by default_protocol, which is not
        // itself checked against the enabled list.
        if (!enabledTypes.contains(settings.prefs.getString("VpnType", "xd_sh"))) {
            settings.editor.putString("VpnType", settings.prefs.getString("default_protocol", "xd_tunnel")).apply();
        }

        if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_sh")) {
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        } else if (settings.prefs.getString("VpnType", "xd_sh").equals("xd_ray")) {
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        } else {
            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
        }

        // a single option needs no choice
        if (enabledTypes.size() <= 1) {
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        }

        vpnType = settings.prefs.getString("VpnType", "xd_tunnel");
        // With all three disabled, the type falls back to plain OpenVPN and no option is checked.
        if (!settings.prefs.getBoolean("global_enable_xd_sh", false) && !settings.prefs.getBoolean("global_enable_xd_tunnel", false)
                && !settings.prefs.getBoolean("global_enable_xd_ray", false)) {
            vpnType = "openvpn";
            settings.editor.putString("VpnType", "openvpn").apply();
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
            ((RadioButton) findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_SH_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_RAY_RadioBtn)).setChecked(false);
        }
    }

    private void initAfterStart(boolean canOpen)
    {
        Log.e("========>", canOpen + ":::");

        initializeApp(getAppServerUrl(), canOpen);
        if (canOpen && !adsStarted) {
            initFairBid(canOpen_ -> showOpenAppInterstitialDelayed(canOpen_));
        }
    }

    private void showOpenAppInterstitialDelayed(boolean canOpen) {
        // canOpen is not used; the open-app interstitial is requested 2 s after the SDKs report
        // ready.
        new Handler().postDelayed(() -> showOpenAppInterstitial(), 2000);
    }

    private void showOpenAppInterstitial() {
        if (settings.prefs.getBoolean("ShowIn_OpenApp_AdmobInterstitial", false)) {
            isVpnConnected();
            // With the VpnEnabled flag on, the request goes out whatever the VPN state. Otherwise
            // it goes out only when no VPN is connected and the VpnDisabled flag is on.
            if (settings.prefs.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled", false)) {
                requestInterstitialOnUi("Full_Bc");
            } else if (!isVpnConnected() && settings.prefs.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled", false)) {
                requestInterstitialOnUi("Full_Bc");
            }
        }
    }

    public void fadeInLayout(LinearLayout layout) {
        layout.setVisibility(View.VISIBLE);
        // Animates alpha from its current value, so a layout that was never faded shows at once.
        layout.animate()
                .alpha(1f) // Fade in
                .setDuration(500) // Duration of animation
                .setListener(null); // No listener for fade in animation
    }

    // helper
    private void fadeOutLayout(LinearLayout layout) {
        layout.animate()
                .alpha(0f) // Fade out
                .setDuration(500) // Duration of animation
                .setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Once the animation is over, set visibility to GONE
                                layout.setVisibility(View.GONE);
                            }
                        }
                );
    }

    // start vpn connections ADS
    public void startConnection() {
        // Starts both a user connect and a splash VPN. It needs a non-empty stored server list, or
        // it returns without changing anything.
        boolean serverError = true;
        try {
            if (!settings.prefs.getString("server_list", "").equals("")) {
                JSONArray serverList = new JSONArray(settings.prefs.getString("server_list", ""));
                if (serverList.length() > 0) {
                    serverError = false;
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // ERROR: if any error
        if (serverError) {
            return;
        }


        // Button is locked and half transparent until applyServerConfig re-enables it, or a ping
        // handler does when the app was left.
        findViewById(R.id.XDVPN_ConnectionManager).setAlpha(0.5f);
        findViewById(R.id.XDVPN_ConnectionManager).setEnabled(false);
        setConnectingState();
        statusText.setText(settings.translate("finding server"));
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Each connect starts with a fresh ping count, so earlier failures do not
                        // shorten this attempt.
                        pingTries = 0;
                        fetchConfig();
                    }
                },
                1000
        );
    }


    // get from server
    private void fetchConfig() {
        Log.e("=====>", "Getting Config ...");

        // Disable the button
        findViewById(R.id.XDVPN_ConnectionManager).setAlpha(0.5f);
        // Re-locks the button on every retry, because a redraw may have reset it.
        findViewById(R.id.XDVPN_ConnectionManager).setEnabled(false);

        JSONObject serverConfig = new JSONObject();
        JSONObject response = null;
        JSONObject serverInfo;
        boolean tunnelType;
        try {
            // get rand server to ping
            JSONArray serverList = new JSONArray(settings.prefs.getString("server_list", ""));
            // random answer
            int whichServer = new Random().nextInt(serverList.length());
            serverInfo = serverList.getJSONObject(whichServer);
            serverConfig.put("config", serverInfo.getString("config"));
            serverConfig.put("ray_config", serverInfo.getString("ray_config"));
            serverConfig.put("ray_config_options", serverInfo.getJSONObject("ray_config_options"));
            serverConfig.put("ip", serverInfo.getString("ip"));

            // && binds tighter than ||. This is true for xd_tunnel and xd_ray, and for xd_sh while
            // any of the three global flags is on (each reads true when unset). Plain openvpn
            // gives false and skips the decrypt and ping steps.
            tunnelType = (settings.prefs.getBoolean("global_enable_xd_tunnel", true) || settings.prefs.getBoolean("global_enable_xd_sh", true) || settings.prefs.getBoolean("global_enable_xd_ray", true)) && vpnType.equals("xd_sh") || (vpnType.equals("xd_tunnel") || vpnType.equals("xd_ray"));
            if (tunnelType) {
                // The server's data_tunnel goes through two decryptions, Crypto.decrypt with
                // cipher key parts and then this.decrypt, and is parsed as JSON keyed by protocol.
                response = new JSONObject(decrypt(Crypto.decrypt(settings.cipher.get4c0a51c7cda8932593d21e274efd1dff(Crypto.derive(secret)) + "." + settings.cipher.get0cd0ec5955f325c7587f7bda4554bcd6(Crypto.derive(secret)) + "." + settings.cipher.get16498eb79686a2dc2c552b15c2c1f7a0(Crypto.derive(secret)), serverInfo.getString("data_tunnel"), settings.cipher.get5c61c34891ec5879f6d658a16cf14e99(Crypto.derive(secret)) + "." + settings.cipher.get92a03cf1fe62000e7ec664610003135c(Crypto.derive(secret)) + "." + settings.cipher.getfe85113606297a309881305f512359e7(Crypto.derive(secret)))));

                // A server whose decrypted data has no block for the current protocol is skipped
                // by drawing another random server. This redraw counts toward the ping limit, so a
                // list with no such block ends below as too many failed pings do.
                if (!response.has(getServerTypeKey())) {
                    pingTries += 1;
                    if (pingTries < maxPingTries) {
                        fetchConfig();
                        return;
                    }
                } else {
                    Log.e("----->", "FIND CONFIG");
                }

            }
        } catch (JSONException e) {
            // A malformed server entry reaches applyServerConfig(null), which restarts the app.
            e.printStackTrace();
            applyServerConfig(null);
            return;
        }

        if (tunnelType) {
            try {
                // start ping [XDVPN]
                if (vpnType.equals("xd_tunnel") || vpnType.equals("xd_sh") || vpnType.equals("xd_ray")) {
                    Log.e("====>", "ping");
                    Log.e("====>", serverInfo.getString("ip"));

                    // check is ended
                    if (pingTries >= maxPingTries) {
                        pingTries = 0;
                        statusText.setText(settings.translate("Try Again"));
                        applyServerConfig(null);
                        return;
                    }

                    // Saves the chosen server's encrypted data under data_tunnel for code that
                    // reads that pref.
                    settings.editor.putString("data_tunnel", serverInfo.getString("data_tunnel")).apply();
                    // check ping
                    if (settings.prefs.getString("ping_type", "http").equals("http")) {
                        startHttpPing(serverConfig, response, response.getJSONObject(getServerTypeKey()).getBoolean("CheckPing"));
                    } else {
                        startShellPing(serverConfig, response, response.getJSONObject(getServerTypeKey()).getBoolean("CheckPing"));
                    }

                    return;
                }
            } catch (Exception e) {
                Log.e("===========>", "ERROR::::::::::::::" + e);

                // Any other failure here counts as a failed try and draws another random server.
                pingTries += 1;
                fetchConfig();
                return;
            }
        }

        applyServerConfig(serverConfig);
    }

    public void startHttpPing(JSONObject serverConfig, JSONObject response, boolean checkPing) {
        // Both pings start on a new thread. Their results come back to the main thread through
        // runOnUiThread or Volley's main-thread callbacks.
        new Thread(() -> pingHttp(checkPing, serverConfig, response)).start();
    }

    public void startShellPing(JSONObject serverConfig, JSONObject response, boolean checkPing) {
        new Thread(() -> pingHost(checkPing, serverConfig, response)).start();
    }

    private void pingHost(boolean checkPing, JSONObject serverConfig, JSONObject response) {
        try {
            // check CheckPing
            if (!checkPing) {
                // CheckPing off: the server is accepted without a ping.
                pingTries = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");

                runOnUiThread(() -> {
                    onPingSucceeded(serverConfig);
                });
                return;
            }

            String my_server;
            try {
                my_server = response.getJSONObject(getServerTypeKey()).getString("host_ping");
            } catch (JSONException e) {
                // A protocol block without host_ping restarts the app.
                restartApp();
                e.printStackTrace();
                return;
            }

            // Two packets with a 2 s reply wait each. waitFor blocks this worker thread; exit code
            // 0 means a reply came back.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "2", "-W", "2", my_server});
            int returnVal = process.waitFor();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Reads the output to the end and discards it, then closes the reader and destroys the
            // process.
            while (bufferedReader.readLine() != null) {
            }
            bufferedReader.close();
            process.destroy();

            if (returnVal == 0) {
                pingTries = 0;
                Log.e("===========>", "Success Ping");

                runOnUiThread(() -> {
                    onPingSucceeded(serverConfig);
                });
            } else {
                runOnUiThread(() -> onPingFailed());
            }

        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            runOnUiThread(() -> onPingFailed());
        }
    }

    // ping http
    private void pingHttp(boolean checkPing, JSONObject serverConfig, JSONObject response) {
        try {
            // check CheckPing
            if (!checkPing) {
                pingTries = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");

                runOnUiThread(() -> {
                    onHttpPingSkipped(serverConfig);
                });
                return;
            }

            String ping_final;
            try {
                String my_server = response.getJSONObject(getServerTypeKey()).getString("host_ping");
                ping_final = settings.prefs.getString("ping_pattern", "http://HOST_PING/ping.jpg").replace("HOST_PING", my_server);
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }

            StringRequest stringRequest = new StringRequest(Request.Method.GET, ping_final, response_ -> {
                onHttpPingSucceeded(serverConfig, response_);
            }, error -> {
                onHttpPingError(error);
            });
            // wait_ping is the first timeout, one retry, multiplier 1. With the default 2500 ms a
            // silent host fails after about 2500 + 5000 = 7.5 s.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(settings.prefs.getInt("wait_ping", 2500), 1, 1));
            requestQueue.add(stringRequest);
            // Shows "finding server ( n / 10 )" for this attempt while the request is in flight.
            runOnUiThread(() -> updateFindingServerText());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ping after success http ping
    private void onHttpPingSucceeded(JSONObject serverConfig, String response) {
        // Any successful HTTP answer counts as a good server and resets the count for the next
        // connect.
        pingTries = 0;
        Log.e("===========>", "Success Ping [http]");

        runOnUiThread(() -> {
            // The same left-the-app check runs before the config is applied.
            handleClosedAppConfig(serverConfig);
        });
    }

    // ping after error
    private void onHttpPingError(VolleyError error) {
        // Volley reports errors on the main thread, so the post here only queues onHttpPingFailed
        // behind current work.
        Log.e("000000000000000000>", error + ":");

        runOnUiThread(() -> {
            onHttpPingFailed();
        });
    }

    // ping after success shell ping
    private void onPingSucceeded(JSONObject response) {
        statusText.setText(settings.translate(connectionState));
        // The user left during the ping: the button is unlocked, any started VPN and tunnel are
        // stopped and the checking dialog is dismissed, so nothing connects in the background.
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.XDVPN_ConnectionManager).setAlpha(1f);
            findViewById(R.id.XDVPN_ConnectionManager).setEnabled(true);
            stopVpn();
            // stop tunnel:
            try {
                XD_TUNNEL.service_().stopTunnel();
            } catch (Exception e) {
            }

            try {
                checkingDialog.dismiss();
            } catch (Exception e) {
            }

            Log.e("===========>", "Disconnected Because Closed APP");

            return;
        }

        // Still in front: the pinged server's config is applied and the VPN starts.
        applyServerConfig(response);
    }

    // ping after failed shell ping
    private void onPingFailed()
    {
        Log.e("===========>", "Error Ping - Getting new Config");
        // Same left-the-app teardown as a good ping, so a failed ping in the background also ends
        // the attempt instead of retrying.
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.XDVPN_ConnectionManager).setAlpha(1f);
            findViewById(R.id.XDVPN_ConnectionManager).setEnabled(true);
            stopVpn();
            // stop tunnel:
            try {
                XD_TUNNEL.service_().stopTunnel();
            } catch (Exception e) {
            }
            try {
                checkingDialog.dismiss();
            } catch (Exception e) {
            }

            Log.e("===========>", "Disconnected Because Closed APP");

            return;
        }
        // A failed ping counts toward the maxPingTries limit and then tries another random server.
        pingTries += 1;
        fetchConfig();
    }

    // http ping not needed
    private void onHttpPingSkipped(JSONObject serverConfig)
    {
        // Still in front: the server is applied without a ping. In the background the attempt is
        // dropped as in the other ping handlers.
        statusText.setText(settings.translate(connectionState));
        Log.e("===========>", "Disconnected Because Closed APP");
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.XDVPN_ConnectionManager).setAlpha(1f);
            findViewById(R.id.XDVPN_ConnectionManager).setEnabled(true);
            stopVpn();
            // stop tunnel:
            try {
                XD_TUNNEL.service_().stopTunnel();
            } catch (Exception e) {
            }

            try {
                checkingDialog.dismiss();
            } catch (Exception e) {
            }

            return;
        }
        applyServerConfig(serverConfig);
    }


    // Ping after failed
    private void onHttpPingFailed()
    {
        Log.e("===========>", "Error Ping - Getting new Config");

        // check app closed
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.XDVPN_ConnectionManager).setAlpha(1f);
            findViewById(R.id.XDVPN_ConnectionManager).setEnabled(true);
            stopVpn();
            // stop tunnel:
            try {
                XD_TUNNEL.service_().stopTunnel();
            } catch (Exception e) {
            }

            try {
                checkingDialog.dismiss();
            } catch (Exception e) {
            }

            Log.e("===========>", "Disconnected Because Closed APP");

            return;
        }

        pingTries += 1;
        fetchConfig();
    }


    // Handle Config After Closed APP
    private void handleClosedAppConfig(JSONObject serverInfo)
    {
        statusText.setText(settings.translate(connectionState));
        // check app closed
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.XDVPN_ConnectionManager).setAlpha(1f);
            findViewById(R.id.XDVPN_ConnectionManager).setEnabled(true);
            stopVpn();
            // stop tunnel:
            try {
                XD_TUNNEL.service_().stopTunnel();
            } catch (Exception e) {
            }

            try {
                checkingDialog.dismiss();
            } catch (Exception e) {
            }

            Log.e("===========>", "Disconnected Because Closed APP");

            return;
        }
        applyServerConfig(serverInfo);

    }

    // Runs only after pendingReset was set by onDisconnectFinished, which requires the disconnect
    // dialog disconnectDialog to exist.
    private void resetConnectionAfterClose()
    {
        // Cleared first, so a second resume does not run the reset again.
        pendingReset = false;
        stopVpn();
        try {
            XD_TUNNEL.service_().stopTunnel();
        } catch (Exception e) {
        }

        setDisconnectedState();
        disconnectDialog.dismiss();
    }

    private void applyStatusBarStyle() {
        // Clears fullscreen, then lets content draw behind a transparent status bar with a stable
        // layout.
        clearFullscreenFlags();
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    private void clearFullscreenFlags() {
        getWindow().getDecorView().setSystemUiVisibility(0);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void applyServerConfig(JSONObject serverInfo)
    {
        // null marks a failed server search; the app restarts for a fresh attempt.
        if (serverInfo == null) {
            restartApp();
            return;
        }

        // The connect button unlocks 2 s after a config is applied, whether or not the VPN comes
        // up.
        new Handler().postDelayed(() -> setVpnButtonEnabledNow(), 2000);

        try {
            // Loads the OpenVPN text config first, then rebuilds the ray side, so every path has
            // this server's data whichever one starts.
            setConfig(serverInfo.getString("config"));
            // Options of the last server are wiped, so stale keys do not mix into this one.
            raySettings.clearAll();
            Iterator<String> keys = serverInfo.getJSONObject("ray_config_options").keys();
            // init ray-vpn config
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String value = serverInfo.getJSONObject("ray_config_options").getString(key);
                    // Each option is stored under its JSON key as a string. A value that cannot be
                    // read as a string is skipped.
                    raySettings.encode(key, value);
                } catch (JSONException e) {
                }

            }

            importConfig(serverInfo.getString("ray_config"));
            getProfile().c0 = true;
            getProfile().L = false;
            getProfile().mName = getString(io.presage.R.string.app_name);
            // IPv4 blocking reads false and IPv6 blocking reads true when the server never sent a
            // value.
            getProfile().mBlockIPv4 = settings.prefs.getBoolean("mXDBlockIPV4", false);
            getProfile().mBlockIPv6 = settings.prefs.getBoolean("mXDBlockIPV6", true);
            serverIp = serverInfo.getString("ip");
            Log.e("=======>", serverIp);
        } catch (Exception e) {
            // Any failure above is only logged, and the VPN start below still runs with whatever
            // was set before it.
            Log.e("=======>", e + "");
        }

        vibrateOnUi();
        startVpnByType();
        // Sets connecting after the start call; the VPN listener's own connecting callback then
        // skips a redraw.
        setConnectingState();
    }

    private void startVpnByType() {
        // Enabled tunnel-backed types start the XD_TUNNEL service with an action, a type and which
        // VPN to run on top. A disabled type starts OpenVPN or ray directly instead.
        if (vpnType.equals("xd_sh")) {
            if (settings.prefs.getBoolean("global_enable_xd_sh", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_sh");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            } else {
                startVpnOnUi("openvpn");
            }
        } else if (vpnType.equals("xd_tunnel")) {
            if (settings.prefs.getBoolean("global_enable_xd_tunnel", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            } else {
                startVpnOnUi("openvpn");
            }
        } else if (vpnType.equals("xd_ray")) {
            if (settings.prefs.getBoolean("global_enable_xd_ray", true)) {
                // xd_ray runs the tunnel service in xd_tunnel mode with ray on top, matching
                // getServerTypeKey's use of the xd_tunnel data block.
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "rayvpn");
                startService(intent);
            } else {
                startVpnOnUi("rayvpn");
            }
        } else {
            startVpnOnUi("openvpn");
        }

        // connectingSince is cleared so the new watcher measures from its own first tick.
        connectingSince = null;
        watchConnectingTimeout();
    }

    // gives up after 20 seconds in the connecting state
    private void watchConnectingTimeout() {
        // Polls every 2.5 s while connectionState is "connecting" and stops on the first tick that
        // finds another state. The first tick only records the start time in connectingSince.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connectionState.equals("connecting")) {
                    if (connectingSince == null) {
                        connectingSince = new Date();
                    } else if (secondsBetween(connectingSince, new Date()) >= 20) {
                        stopVpn();
                        try {
                            XD_TUNNEL.service_().stopTunnel();
                        } catch (Exception e) {
                        }

                        setDisconnectedState();
                        showToast("warning", 5000, settings.translate("ERROR"), settings.translate("Try Again Click Connect"));
                        connectingSince = null;
                        // urlIndex goes back to the first domain, but urlTries does not. The err_ip
                        // report below therefore uses one of the six URL tries.
                        urlIndex = 0;
                        try {
                            AndroidNetworking.post(getAppServerUrl()).addBodyParameter("auth", createRequestToken()).addBodyParameter("command", "err_ip").addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(appVersion)).addBodyParameter("username", getAndroidId()).addBodyParameter("ip", serverIp).setPriority(Priority.LOW).build().getAsString(new StringRequestListener() {
                                @Override
                                public void onResponse(String body) {
                                }

                                @Override
                                public void onError(ANError error) {
                                }
                            });
                        } catch (Exception ignored) {
                        }
                    }

                    // Rescheduled even right after a timeout. The next tick sees "disconnected",
                    // because setDisconnectedState sets connectionState at once, and the loop ends.
                    watchConnectingTimeout();
                }
            }
        }, 2500);
    }

    public static int secondsBetween(Date start, Date end) {
        // A null start gives 900, a value far above the 20 s limit.
        if (start == null) {
            return 900;
        }
        long diff = end.getTime() - start.getTime();
        // Truncates toward zero, so 19 999 ms gives 19 and the watcher waits one more tick.
        return (int) TimeUnit.MILLISECONDS.toSeconds(diff);
    }

    private void importConfig(String rayConfig) {
        Secrets secrets = new Secrets();
        // The ray config is first decrypted with key parts from a new Secrets object, then through
        // this activity's decrypt.
        String encrypted = Crypto.decrypt(secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(Crypto.derive(secret))
                        + "."
                        + secrets.getfc96fdf7c6c6fa130dfdbc406b26e68a(Crypto.derive(secret))
                        + "."
                        + secrets.get294ef20e05970de0c3cecab7e7456f65(Crypto.derive(secret)),
                rayConfig,
                secrets.getfb39e04e45558c0481b428be4277f04c(Crypto.derive(secret))
                        + "."
                        + secrets.getf592b0b72720d22def62f7f174831e74(Crypto.derive(secret))
                        + "."
                        + secrets.get0907a9e8d3d05cafbb0ed6e92b26a932(Crypto.derive(secret)));
        String config;
        try {
            config = decrypt(encrypted);
        } catch (Exception e) {
            // A config that fails the second decryption restarts the app instead of starting with
            // a broken setup.
            getInstance().restartApp();
            return;
        }

        // Only the freshly imported server remains in the ray list.
        mainViewModel.remove_all_server();
        String subscriptionId = mainViewModel.getSubscriptionId();
        AngConfigManager manager = AngConfigManager.INSTANCE;
        // Tries the text as is first, then as Utils-decoded text, and keeps the first count above
        // zero.
        int count = manager.importBatchConfig(config, subscriptionId, true);
        if (count <= 0) {
            count = manager.importBatchConfig(Utils.INSTANCE.decode(config), subscriptionId, true);
        }

        if (count > 0) {
            // Reloads the list so the view model can start the imported server; with nothing
            // imported a failure toast shows instead.
            mainViewModel.reloadServerList();
        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_failure, Toast.LENGTH_LONG).show();
        }
    }

    private String getLanguageImage() {
        try {
            JSONArray langList = new JSONArray(settings.prefs.getString("lang_list", ""));
            // Returns the img of the lang_list entry whose symbol matches the saved language, for
            // example symbol "en" when lang is "en".
            for (int i = 0; i < langList.length(); i++) {
                JSONObject lang = langList.getJSONObject(i);
                if (lang.getString("symbol").equals(settings.prefs.getString("lang", "en"))) {
                    return lang.getString("img");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // No match or an unparsable list gives the string "null".
        return "null";
    }
    // -------------------------------------------------------------------------------------------------------------------------------------- /

    private void setupFullscreen() {
        applyStatusBarStyle();
    }

    // Compares the BidMachine interstitial price with the FairBid payout. When neither has a price,
    // both networks are asked to show all three slots, 250 ms apart. A tie with nonzero prices goes
    // to FairBid. For example, BidMachine 2.0 and FairBid 2.5 shows FairBid and reports a loss to
    // the BidMachine request.
    private void decideAdWinner()
    {
        Log.e("------>", bidMachineInterstitialPrice + " :: " + fairBidInterstitialPrice);

        // Neither network has a price yet, which happens after a shown ad zeroed them. Every slot
        // is asked of both networks; the show methods drop the slots their flags do not allow.
        if ((bidMachineInterstitialPrice <= 0 && fairBidInterstitialPrice <= 0)) {
            // --- res > full pages
            scheduleFairBidInterstitialAt(0, "Full_Ac");
            scheduleFairBidInterstitialAt(250, "Full_Bc");
            scheduleFairBidInterstitialAt(500, "Full_Dc");
            // ---
            scheduleInterstitialAt(0, "Full_Ac");
            scheduleInterstitialAt(250, "Full_Bc");
            scheduleInterstitialAt(500, "Full_Dc");
            return;
        }

        // A higher BidMachine price shows all three BidMachine slots and reports the win on the
        // last auction request.
        if (bidMachineInterstitialPrice > fairBidInterstitialPrice) {
            Log.e("------>  WIN:", "WIN: BidMachine: bid:" + bidMachineInterstitialPrice + " > dt:" + fairBidInterstitialPrice);
            if (debugToasts) {
                Toast.makeText(getApplicationContext(), "WIN: BidMachine: bid:" + bidMachineInterstitialPrice + " > dt:" + fairBidInterstitialPrice, Toast.LENGTH_SHORT).show();
            }

            // show bid machine
            scheduleInterstitialAt(0, "Full_Ac");
            scheduleInterstitialAt(250, "Full_Bc");
            scheduleInterstitialAt(500, "Full_Dc");
            try {
                if (bidInterstitialRequest != null) { bidInterstitialRequest.notifyMediationWin(); }
            } catch (Exception e) {
            }

        } else {
            Log.e("------>  WIN:", "WIN: DT: bid:" + bidMachineInterstitialPrice + " < dt:" + fairBidInterstitialPrice);
            if (debugToasts) {
                Toast.makeText(getApplicationContext(), "WIN: DT: bid:" + bidMachineInterstitialPrice + " < dt:" + fairBidInterstitialPrice, Toast.LENGTH_SHORT).show();
            }

            scheduleFairBidInterstitialAt(0, "Full_Ac");
            scheduleFairBidInterstitialAt(250, "Full_Bc");
            scheduleFairBidInterstitialAt(500, "Full_Dc");
            try {
                if (bidInterstitialRequest != null) {
                    bidInterstitialRequest.notifyMediationLoss();
                    // After a loss the BidMachine request is also destroyed, unless
                    // Show_Ads_OnResume is on.
                    if (settings.prefs.getBoolean("Show_Ads_OnResume", false) == false) {
                        bidInterstitialRequest.destroy();
                    }
                }
            } catch (Exception e) {
            }

        }

    }

    // -------------------------------------------------------------------------------------------------------------------------------------- /

    public void showRewardedAd() {
        // Same rule as decideAdWinner for the rewarded prices: no prices means both networks try
        // to show, a tie goes to FairBid.
        Log.e("------>", bidMachineRewardedPrice + " :: " + fairBidRewardedPrice);

        if ((bidMachineRewardedPrice <= 0 && fairBidRewardedPrice <= 0)) {
            try {
                // Each show is wrapped on its own, so a failure in one network still lets the
                // other try.
                Rewarded.show(settings.prefs.getString("FairBidUnitId_reward", "null"), MainActivity.this);
            } catch (Exception e) {
            }

            try {
                bidRewardedAd.show();
            } catch (Exception e) {
            }

            return;
        }

        if (bidMachineRewardedPrice > fairBidRewardedPrice) {
            Log.e("------>  WIN:", "BidMachine[RW]: bid:" + bidMachineRewardedPrice + " > dt:" + fairBidRewardedPrice);
            if (debugToasts) {
                Toast.makeText(getApplicationContext(), "WIN: BidMachine[RW]", Toast.LENGTH_SHORT).show();
            }

            // show bid machine
            try {
                bidRewardedAd.show();
            } catch (Exception e) {
            }

            try {
                if (bidRewardedRequest != null) {
                    bidRewardedRequest.notifyMediationWin();
                }

            } catch (Exception e) {
            }

        } else {
            Log.e("------>  WIN:", "FairBid[RW]: bid:" + bidMachineRewardedPrice + " < dt:" + fairBidRewardedPrice);
            if (debugToasts) {
                Toast.makeText(getApplicationContext(), "WIN: FairBid[RW]", Toast.LENGTH_SHORT).show();
            }

            // show FairBid
            try {
                Rewarded.show(settings.prefs.getString("FairBidUnitId_reward", "null"), MainActivity.this);
            } catch (Exception e) {
            }

            try {
                if (bidRewardedRequest != null) {
                    bidRewardedRequest.notifyMediationLoss();
                }

            } catch (Exception e) {
            }

        }

    }

    private void showInterstitialAfterDelay(int delay) {
        // The ad decision itself runs delay ms later on a new main-thread handler.
        new Handler().postDelayed(() -> decideAdWinner(), delay);
    }

    public void scheduleInterstitialAt(int delay, String slot) {
        // Does nothing after onDestroy. The BidMachine show itself runs later from
        // showBidInterstitialDelayed.
        if (!active) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(() -> showBidInterstitialDelayed(slot, delay));
    }

    public void scheduleFairBidInterstitialAt(int delay, String slot) {
        // FairBid counterpart of scheduleInterstitialAt, with the same inactive guard.
        if (!active) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(() -> showFairBidInterstitialDelayed(slot, delay));
    }
    // CONNECT&&DISCONNECT

    private void startProgressTimer(int maxTime, ProgressView progressBar, BottomSheetDialog bottomSheetDialog, boolean cancellableOnClick) {
        // progressElapsed and progressRunning are shared by every progress bar. Starting a timer
        // while another runs resets the shared elapsed count and the keep-going flag for both.
        progressElapsed = 0;
        progressRunning = true;
        try {
            progressBar.setProgress(0);
            progressBar.setLabelText("%" + 0);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A cancellable timer whose dialog is null stops on its first tick.
                if (cancellableOnClick && bottomSheetDialog == null) {
                    return;
                }
                // A timer ends on its own when its bar is gone, when a cancellable dialog has
                // closed, or when progressRunning was cleared. In the last case the bar first jumps
                // to 100%.
                if (progressBar == null || progressBar.getVisibility() == View.GONE) {
                    return;
                }
                if (cancellableOnClick && !bottomSheetDialog.isShowing()) {
                    return;
                }
                if (progressRunning == false) {
                    progressBar.setLabelText("%" + 100);
                    progressBar.setProgress(100);
                    return;
                } // if finish
                // Each 500 ms tick adds progressTick to progressElapsed. The percentage uses
                // integer maths: with maxTime 10000 it climbs 5% a tick and stops at tick 20. With
                // 60000 it first shows 1% at 1200 ms and stops at 99% after about 59.4 s.
                progressElapsed += progressTick;
                progressBar.setLabelText("%" + progressElapsed * 100 / maxTime);
                progressBar.setProgress(progressElapsed * 100 / maxTime);
                if (progressElapsed > maxTime) {
                    return; // exit
                }
                // The loop stops at 99 or more, so a bar reaches 100 only when progressRunning is
                // cleared.
                if (progressBar.getProgress() >= 99) {
                    return; // exit - 100%
                } else {
                    mainHandler.postDelayed(this, progressTick);
                } // keep cycle

            }
        };

        // The first tick runs as soon as the main queue reaches it, so the bar shows its first
        // step at once.
        mainHandler.post(runnable);
    }

    // -------------------------------------------------------------------------------------------------------------------------------------- /
    private void showCloseButton() {
        // Lets the user leave the checking dialog; called 10 s after it opens.
        checkingDialog.findViewById(R.id.close_dialog).setVisibility(View.VISIBLE);
    }

    private void showCloseDialog() {
        // Skips the dialog while finishing, because a dialog on a finishing activity cannot be
        // shown.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> {
            showDisconnectDialog();
        });

    }
    // -------------------------------------------------------------------------------------------------------------------------------------- /

    public void showConnectingDialogOnUi() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showConnectingDialog());
    }

    private void showConnectingDialog() {
        if (isFinishing()) {
            return;
        }

        // Full-screen and not cancellable; it closes through the pending action, the close button
        // or a failed check.
        checkingDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        checkingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        checkingDialog.setContentView(R.layout.dialog_cheking_connection);
        checkingDialog.setCancelable(false);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(checkingDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // This one handler carries both the close-button timer and the timed close. Cancelling it
        // removes both.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            // show
            showCloseButton();
        }, 10000);

        Runnable closeDialog = () -> {
            onConnectionConfirmed();
        };
        // The dialog-closing action is registered as pending with its handler, so an interstitial
        // that shows can close the dialog early.
        pendingAction = closeDialog;
        pendingHandlers.add(handler);
        pendingAdSlot = "Full_Ac";
        // Saves the server IP so the connected screen can show it as real_ip.
        settings.editor.putString("real_ip", serverIp).apply();
        ((TextView) checkingDialog.findViewById(R.id.ip_show)).setText(serverIp);
        checkingDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> onCheckingCancelClick(handler, v));
        // show
        checkingDialog.setOnDismissListener(dialog -> {
            // On close, a VPN seen both by this app and by the system counts as one confirmed
            // connection. open_app values 2, 4, 6 … show the rate dialog until rated, if enabled;
            // other counts show the reward dialog.
            if (isVpnConnected() && isVpnActive()) {
                settings.editor.putInt("open_app", settings.prefs.getInt("open_app", 0) + 1).apply();
                if (settings.prefs.getInt("open_app", 0) % 2 == 0 && settings.prefs.getBoolean("rate", false) == false) {

                    if (settings.prefs.getBoolean("show_rate_dialog", true)) {
                        showRateDialog();
                    } else {
                        showRewardDialogOnUi();
                    }

                } else {
                    showRewardDialogOnUi();
                }

            }

        });
        settings.applyLanguage(checkingDialog.findViewById(R.id.parent));
        checkingDialog.show();
        // Attributes are set after show so the full-screen size takes effect on the shown window.
        checkingDialog.getWindow().setAttributes(layoutParams);
        // The bar runs for the "ac" time, default 60000 ms, and stops when the dialog closes.
        startProgressTimer(settings.prefs.getInt("time_wait_progress_new_ac", 60000), checkingDialog.findViewById(R.id.custom_progressbar), checkingDialog, true);
        Runnable connectionSucceeded = () -> {
            onConnectionEstablished(handler, closeDialog);
        };

        Runnable connectionFailed = new Runnable() {
            @Override
            public void run() {
                if (debugToasts) {
                    Toast.makeText(getApplicationContext(), "+++> connection error", Toast.LENGTH_SHORT).show();
                }

                // Failed real-connection check: the same teardown, toast and err_ip report as the
                // connecting timeout, then the dialog closes.
                stopVpn();
                try {
                    XD_TUNNEL.service_().stopTunnel();
                } catch (Exception e) {
                }

                setDisconnectedState();
                showToast("warning", 5000, settings.translate("ERROR"), settings.translate("Try Again Click Connect"));
                connectingSince = null;
                urlIndex = 0;
                try {
                    AndroidNetworking.post(getAppServerUrl()).addBodyParameter("auth", createRequestToken()).addBodyParameter("command", "err_ip").addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(appVersion)).addBodyParameter("username", getAndroidId()).addBodyParameter("ip", serverIp).setPriority(Priority.LOW).build().getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String body) {
                        }

                        @Override
                        public void onError(ANError error) {
                        }
                    });
                } catch (Exception ignored) {
                }

                checkingDialog.dismiss();
            }
        };

        // is real connection
        if (settings.prefs.getBoolean("check_connection_after_connect", false)) {
            new Handler().postDelayed(() -> checkRealConnection(connectionSucceeded, connectionFailed), 2000);
        } else {
            mainHandler.postDelayed(connectionSucceeded, 1000);
        }

    }

    private void onConnectionEstablished(Handler handler, Runnable runnable) {
        if (debugToasts) {
            Toast.makeText(getApplicationContext(), "+++> connection success", Toast.LENGTH_SHORT).show();
        }

        // Requests the after-connect interstitial, then closes the dialog after the "ac" time
        // unless a shown ad closes it first.
        requestInterstitialOnUi("Full_Ac");
        handler.postDelayed(runnable, settings.prefs.getInt("time_wait_progress_new_ac", 60000));
        // With the 60000 ms default, the price comparison runs at 59 000 ms and the dialog closes
        // at 60 000 ms.
        scheduleAdAt(settings.prefs.getInt("time_wait_progress_new_ac", 60000) - 1000);
        pendingAction = runnable;
        // The same handler is added again; runPendingAdsNow tolerates duplicates.
        pendingHandlers.add(handler);
        pendingAdSlot = "Full_Ac";
    }

    private void onCheckingCancelClick(Handler handler, View v) {
        stopVpn();
        try {
            XD_TUNNEL.service_().stopTunnel();
        } catch (Exception e) {
        }

        // Removes the pending close and the close-button timer before dismissing, so neither runs
        // on a closed dialog.
        handler.removeCallbacksAndMessages(null);
        checkingDialog.dismiss();
    }

    // REWARD - Dialog:  -------------------------------------------------------
    private void showRewardDialogOnUi() {
        // The reward dialog may be requested from a dismiss listener; it is built on the main
        // thread.
        runOnUiThread(() -> onRewardButtonSetup());
    }

    private void showRateDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_us);
        dialog.setCancelable(true);
        ScaleRatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.findViewById(R.id.close_dialog).setOnClickListener(v -> onDismissClick(dialog, v));
        dialog.findViewById(R.id.bt_send_review).setOnClickListener(v -> onRateSubmitClick(ratingBar, dialog, v));
        settings.applyLanguage(dialog.findViewById(R.id.parent));
        // The dialog is built first but shown only while the activity is alive.
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        try {
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }

    // SHARE SCREEN DIALOG:  -------------------------------------------------------
    private void showShareDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share_options);
        dialog.setCancelable(true);

        // binds
        LinearLayout shareText = dialog.findViewById(R.id.linear_DownloadLink);
        LinearLayout shareApk = dialog.findViewById(R.id.linear_ApkFile);
        LinearLayout sharePlay = dialog.findViewById(R.id.linear_PlayStoreLink);
        shareApk.setOnClickListener(v -> onShareApkClick(dialog, v));
        shareText.setOnClickListener(v -> onShareTextClick(dialog, v));
        sharePlay.setOnClickListener(v -> onSharePlayLinkClick(dialog, v));
        settings.applyLanguage(dialog.findViewById(R.id.parent));
        dialog.show();
    }

    private void onShareApkClick(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        shareApkFile();
    }

    private void onShareTextClick(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Text is the share_content, a "===" line, then share_url, each from the last initialize
        // reply.
        String text = settings.prefs.getString("share_content", "") + "\n===\n" + settings.prefs.getString("share_url", "");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(io.presage.R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(io.presage.R.string.app_name)));
    }

    private void onSharePlayLinkClick(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Same text but with the Play Store link for this package.
        String text = settings.prefs.getString("share_content", "") + "\n===\nhttps://play.google.com/store/apps/details?id=" + getPackageName();
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(io.presage.R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(io.presage.R.string.app_name)));
    }

    // copies the installed APK to the cache and shares it
    private void shareApkFile() {
        ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
        String sourceDir = applicationInfo.sourceDir;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        File originalApk = new File(sourceDir);
        try {
            // Copies into ExtractedApk under the external cache dir, creating the folder on first
            // use.
            File tempDir = new File(getExternalCacheDir() + "/ExtractedApk");
            if (!tempDir.isDirectory() && !tempDir.mkdirs()) {
                return;
            }

            // File name is the app label without spaces, in lower case; a label "My App" gives
            // "myapp.apk".
            File tempFile = new File(tempDir.getPath() + "/" + getString(applicationInfo.labelRes).replace(" ", "").toLowerCase() + ".apk");
            if (!tempFile.exists() && !tempFile.createNewFile()) {
                return;
            }

            // Copies in 1 KB chunks. FileOutputStream truncates, so an older copy is overwritten.
            try (InputStream in = new FileInputStream(originalApk); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }
            // getUriForFile needs a FileProvider declared with the authority package name +
            // ".provider".
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempFile));
            startActivity(Intent.createChooser(intent, "Share app via"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // DONE - SHARE SCREEN DIALOG:  ---------------------------------------------------

    private void showRulesDialog() {
        // Shown on every start until accepted. The close button and the submit button both record
        // acceptance.
        if (settings.prefs.getBoolean("accept_rules", false)) {
            return;
        } // abort if was set

        BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rules);
        dialog.setCancelable(true);

        // binds
        dialog.findViewById(R.id.close_dialog).setOnClickListener(v -> onAcceptRulesClick(dialog, v));
        dialog.findViewById(R.id.BTN_submit).setOnClickListener(v -> onAcceptRulesSubmitClick(dialog, v));
        try {
            (  (TextView) dialog.findViewById(R.id.accept_rules)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
        }

        // Opens the sheet fully expanded, so the whole rules text is visible without dragging.
        BottomSheetBehavior.from((FrameLayout) dialog.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.show();
    }

    private void showUpdateDialog(boolean cancellable, String openWebsite) {
        if (isFinishing()) {
            return;
        }
        // May be called from the network callback; the dialog is built on the main thread.
        runOnUiThread(() -> showUpdateDialogUi(cancellable, openWebsite));

    }

    // PRIVACY ZONE
    private void runAppCheck()
    {
        // Runs AppChecker.check with this activity; called 250 ms after each FairBid interstitial
        // show.
        AppChecker checker = new AppChecker();
        checker.check(MainActivity.this);
    }

    private void showUpdateDialogUi(boolean cancellable, String openWebsite)
    {
        BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update);
        // A forced update uses a dialog that cannot be cancelled, so its button is the only way
        // out.
        dialog.setCancelable(cancellable);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.findViewById(R.id.BTN_update).setOnClickListener(v -> openUpdateUrl(openWebsite, v));
        // apply
        settings.applyLanguage(dialog.findViewById(R.id.parent));
        dialog.show();
        dialog.getWindow().setAttributes(layoutParams);
    }

    // a forced update shows a dialog that cannot be cancelled
    private void checkAppVersion(int last_version, Boolean show_force, String update_url)
    {
        try {
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // Uses the installed package's versionCode, not appVersion. With versionCode 7 and
            // last_version 8 the dialog shows.
            if (packageInfo.versionCode < last_version) {
                showUpdateDialog(!show_force.booleanValue(), update_url);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setAdMobAppId() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle loggerMetaData = appInfo.metaData;
            Log.e("****>", "Name Found: " + loggerMetaData.getString("com.google.android.gms.ads.APPLICATION_ID"));

            // Writes AppUnitId into the metadata bundle that getApplicationInfo returned.
            appInfo.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", settings.prefs.getString("AppUnitId", "null"));
            Log.e("****>", "ReNamed Found: " + loggerMetaData.getString("com.google.android.gms.ads.APPLICATION_ID"));

        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e("****>", "Failed to load meta-data, NameNotFound: " + nnfe.getMessage());

        } catch (NullPointerException npe) {
            Log.e("****>", "Failed to load meta-data, NullPointer: " + npe.getMessage());

        }

        // The consent request runs whether the ID write worked or not.
        requestConsentInfo();
    }

    // start  vpn connect / disconnect
    private void onConnectClick(View v) {
        // A half-transparent button means an action is in progress, so the tap is ignored.
        if (findViewById(R.id.XDVPN_ConnectionManager).getAlpha() < 1) {
            return;
        }

        // From Android 13 without notification permission, the tap only opens the notification
        // prompt and nothing connects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Show a bottom sheet dialog guiding the user to enable notifications manually
            showNotificationDialog();
            return;
        }

        View btn = findViewById(R.id.XDVPN_ConnectionManager);
        // lock button
        btn.setAlpha(0.5f);
        btn.setEnabled(false);
        // Tapping while connecting cancels: the state flips at once so the timeout watcher stops,
        // the VPN and tunnel stop, and the button unlocks after 3 s.
        if (connectionState.equals("connecting")) {
            // unlock button
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            btn.setEnabled(true);
                            btn.setAlpha(1f);
                        }
                    },
                    3000
            );

            // stop connecting
            connectionState = "disconnected";
            vibrateOnUi();

            stopVpn();
            try {
                XD_TUNNEL.service_().stopTunnel();
            } catch (Exception e) {
            }

            setDisconnectedState();
        } else if (isVpnConnected()) {
            // unlock button
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            btn.setEnabled(true);
                            btn.setAlpha(1f);
                        }
                    },
                    3000
            );

            // Connected: optional interstitial, then the disconnect confirmation sheet.
            if (settings.prefs.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", false) == true) {
                scheduleAdAt(0);
            }

            showCloseDialog();
        } else {
            if (settings.prefs.getBoolean("ShowIn_ClickConnect_AdmobInterstitial", false) == true) {
                // An interstitial already loaded is shown instead of connecting: the button
                // unlocks, the ad decision runs and pending actions run 2 s later. The user taps
                // again to connect.
                if (isVpnRunningAds()) {
                    // unlock button
                    btn.setEnabled(true);
                    btn.setAlpha(1f);
                    scheduleAdAt(0);
                    runPendingAdsDelayed();
                    return;
                } else {
                    scheduleAdAt(0);
                }

            }

            // Missing VPN permission opens the system prompt under request code 85. With
            // permission held, the server search starts.
            Intent intent = VpnService.prepare(MainActivity.this);
            if (intent != null) {
                // unlock button
                btn.setAlpha(1f);
                btn.setEnabled(true);
                try {
                    MainActivity.this.startActivityForResult(intent, 85);
                } catch (ActivityNotFoundException e) {
                    VpnStatus.logError(R.string.no_vpn_support_image);
                }

            } else {
                startConnection();
            }

        }

    }

    // true when any interstitial is ready to show
    private boolean isVpnRunningAds() {
        // Checks FairBid's three slots first; only when none is ready does BidMachine's canShow
        // decide.
        String bcUnit = getFairBidUnitId("Full_Bc");
        String dcUnit = getFairBidUnitId("Full_Dc");
        String acUnit = getFairBidUnitId("Full_Ac");
        if (!Interstitial.isAvailable(bcUnit) && !Interstitial.isAvailable(dcUnit) && !Interstitial.isAvailable(acUnit)) {
            return bidInterstitialAd.canShow();
        }
        return true;
    }

    private void onRetryClick(View v) {
        // Try Again on the splash error restarts the process.
        restartApp();
    }

    // -------------------------------------------------------------------------------------------------------------------------------------- /
    /*
     * NO NOTIFICATION DIALOG
     *
     * */
    public void showNotificationDialog() {
        // A sheet already showing is kept; a dismissed one is replaced.
        if (notificationDialog != null) {
            if (notificationDialog.isShowing()) {
                return;
            }

        }

        notificationDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notificationDialog.setCancelable(true);
        notificationDialog.setContentView(R.layout.dialog_access_notification);
        // widgets
        Button BTN_continue = notificationDialog.findViewById(R.id.bt_continue);
        BTN_continue.setOnClickListener(v -> onAllowNotificationClick(v));
        settings.applyLanguage(notificationDialog.findViewById(R.id.parent));
        notificationDialog.show();
    }

    private void onAllowNotificationClick(View v) {
        notificationDialog.dismiss();
        try {
            // Set first, so the pause this causes does not tear things down as if the user had
            // left.
            openedSystemScreen = true;
            // Runtime request on Android 13+ until two denials have been counted. After that the
            // app's notification settings open instead.
            if (Build.VERSION.SDK_INT > 32 && settings.prefs.getInt("deny_POST_NOTIFICATIONS", 0) < 2) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 112); // on second deny : redirect to app_info
                return;
            } else {
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            }

        } catch (Exception e) {
        }

    }

    // --------- BOTTOM POPUP MENU:  ----------------------------------------------
    private void showDisconnectDialog() {
        // A new sheet each time, so disconnectDialog always points at the latest one.
        disconnectDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        disconnectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        disconnectDialog.setContentView(R.layout.dialog_close);
        disconnectDialog.setCancelable(true);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(disconnectDialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        disconnectDialog.findViewById(R.id.close_dialog).setOnClickListener(v -> onCloseDialogClick(v));
        disconnectDialog.findViewById(R.id.bt_ok).setOnClickListener(v -> onDisconnectConfirmClick(v));
        disconnectDialog.findViewById(R.id.bt_no).setOnClickListener(v -> onDisconnectCancelClick(v));
        // update
        settings.applyLanguage(disconnectDialog.findViewById(R.id.parent));
        // --show
        disconnectDialog.show();
        disconnectDialog.getWindow().setAttributes(layoutParams);
    }

    private void onCloseDialogClick(View v) {
        disconnectDialog.dismiss();
    }

    private void onDisconnectCancelClick(View v) {
        disconnectDialog.dismiss();
    }

    private void onDisconnectConfirmClick(View v) {
        // Only acts while connected; otherwise the tap leaves the sheet as it is.
        if (isVpnConnected()) {
            requestInterstitialOnUi("Full_Dc");
            Handler handler = new Handler();
            Runnable runnable = () -> onDisconnectFinished();
            handler.postDelayed(runnable, settings.prefs.getInt("time_wait_progress_new_dc", 60000));
            // With the 60000 ms default, the price comparison runs at 59 000 ms and
            // onDisconnectFinished at 60 000 ms, unless a shown ad runs it earlier.
            scheduleAdAt(settings.prefs.getInt("time_wait_progress_new_dc", 60000) - 1000);
            pendingAction = runnable;
            pendingHandlers.add(handler);
            pendingAdSlot = "Full_Dc";
            // Locks the sheet into its progress state until the timer or an ad finishes the
            // disconnect.
            disconnectDialog.setCancelable(false);
            disconnectDialog.findViewById(R.id.bt_ok).setVisibility(View.GONE);
            disconnectDialog.findViewById(R.id.bt_no).setVisibility(View.GONE);
            ((TextView) disconnectDialog.findViewById(R.id.del_title_txt)).setText(settings.translate("Disconnecting"));
            disconnectDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
            startProgressTimer(settings.prefs.getInt("time_wait_progress_new_dc", 60000), disconnectDialog.findViewById(R.id.custom_progressbar), disconnectDialog, true);
            disconnectDialog.findViewById(R.id.disconnect_alert).setVisibility(View.GONE);
        }
    }

    private void onDisconnectFinished() {
        // In front: disconnect now. In the background: set pendingReset so onResume finishes it.
        if (lifecycleState.equals("resume")) {
            pendingReset = false;
            stopVpn();
            try {
                XD_TUNNEL.service_().stopTunnel();
            } catch (Exception e) {
            }

            setDisconnectedState();
            disconnectDialog.dismiss();
        } else {
            pendingReset = true;
        }

        // Clears the pending trio so a later ad does not run this disconnect again.
        pendingAction = null;
        pendingHandlers = new ArrayList<>();
        pendingAdSlot = null;
    }

    // -------------------------------------------------------------------------------------------------------------------------------------- /
    private void requestConsentInfo() {
        ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this)
                .addTestDeviceHashedId("Test_DEVICE_ID")
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .build();
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .build();

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInfo = consentInformation;
        // Asks for a consent update only while ads cannot be requested yet. Success loads and, if
        // needed, shows the form; failure is logged.
        if (!consentInformation.canRequestAds()) {
            consentInformation.requestConsentInfoUpdate(this, params, () -> loadConsentForm(), MainActivity::logConsentFailure);
            return;
        }

    }

    // load consent forms [check]
    private void loadConsentForm() {
        // Loads a consent form. Must be called on the main thread.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                MainActivity.this,
                MainActivity::logConsentError
        );
    }
    // -------------------------------------------------------------------------------------------------------------------------------------- /

    private static void logConsentFailure(FormError consentError) {
        // Logs the code and message of a failed consent update.
        Log.w("=========>", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
    }

    private static void logConsentError(FormError formError) {
        // formError is null when the form finished without error.
        if (formError != null) {
            Log.w("=========>", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }

    }

    // REWARD - START:  -------------------------------------------------------
    private void onRewardButtonSetup()
    {
        // show only when a reward unit is configured
        try {
            // Returns only when both reward units are missing. An unset key reads "empty" in the
            // first test and "null" in the second, so unset counts as missing either way.
            if ((settings.prefs.getString("FairBidUnitId_reward", "empty").equals("empty") || settings.prefs.getString("FairBidUnitId_reward", "null").equals("null")) && ((settings.prefs.getString("BidMachineUnitId_reward", "empty").equals("empty") || settings.prefs.getString("BidMachineUnitId_reward", "null").equals("null")))) {
                return;
            }

            // Starts the ad SDKs if no earlier path did; the callback does nothing.
            if (!adsStarted) {
                initFairBid(canOpen_ -> {
                });
            }

            rewardDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
            rewardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rewardDialog.setContentView(R.layout.dialog_reward);
            rewardDialog.setCancelable(false);
            // messages
            rewardMessage = rewardDialog.findViewById(R.id.del_title_txt);
            rewardStatusImage = rewardDialog.findViewById(R.id.status_alert);
            // binds
            rewardButton = rewardDialog.findViewById(R.id.bt_ok);
            rewardCancelButton = rewardDialog.findViewById(R.id.bt_no);
            rewardCancelButton.setOnClickListener((v -> onRewardCancelClick(v)));
            rewardButton.setOnClickListener((v -> onRewardButtonClick(v)));
            // update
            settings.applyLanguage(rewardDialog.findViewById(R.id.parent));
            // show
            if (rewardDialog != null && !rewardDialog.isShowing()) {
                rewardDialog.show();
            }
        } catch (Exception e) {
        }

    }

    private void onRewardButtonClick(View v)
    {
        // Disables the button until a callback or the timeout re-enables it or closes the dialog.
        rewardButton.setEnabled(false);
        rewardButton.setAlpha(0.5f);
        stopReward();
    }

    private void stopReward() {
        // An ad already loaded on either network is shown at once; no new request is made.
        if (Rewarded.isAvailable(settings.prefs.getString("FairBidUnitId_reward", "null")) || bidRewardedAd.canShow()) {
            Toast.makeText(getApplicationContext(), settings.translate("Wait until Ads Finished"), Toast.LENGTH_LONG).show();
            showRewardedAd();
            return;
        }

        // show progress
        rewardTimeoutHandler.postDelayed(() -> onRewardTimeout(), settings.prefs.getInt("time_wait_progress_new_rw", 60000));
        rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
        startProgressTimer(settings.prefs.getInt("time_wait_progress_new_rw", 60000), rewardDialog.findViewById(R.id.custom_progressbar), rewardDialog, true);
        rewardMessage.setText(settings.translate("Loading"));
        if (settings.prefs.getBoolean("enable_FairBid_reward", true)) {
            Log.e("------>", "FairBid REQUEST Reward");

            try {
                // Turns off auto requesting before each manual request, so only this request loads
                // the reward.
                Rewarded.disableAutoRequesting(settings.prefs.getString("FairBidUnitId_reward", "null"));
            } catch (Exception e) {
            }

            Rewarded.request(settings.prefs.getString("FairBidUnitId_reward", "null"));
        }

        if (settings.prefs.getBoolean("enable_BidMachine_reward", false)) {
            Log.e("------>", "BidMachine REQUEST Reward");

            // Placement falls back to "Speed" when no BidMachine reward unit is stored.
            bidRewardedRequestBuilder = new RewardedRequest.Builder().setPlacementId(settings.prefs.getString("BidMachineUnitId_reward", "Speed"));
            bidRewardedRequestBuilder.setListener(
                    new RewardedRequest.AdRequestListener() {
                        @Override
                        public void onRequestSuccess(@NonNull RewardedRequest request, @NonNull AuctionResult auctionResult) {
                            // The BidMachine price is kept in bidMachineRewardedPrice for
                            // showRewardedAd's comparison.
                            bidMachineRewardedPrice = auctionResult.getPrice();
                            bidRewardedAd.load(request);
                        }

                        @Override
                        public void onRequestFailed(@NonNull RewardedRequest request, @NonNull BMError bmError) {
                            Log.e("------>", "BidMachine Reward onRequestFailed: " + bmError);
                        }

                        @Override
                        public void onRequestExpired(@NonNull RewardedRequest request) {
                            Log.e("------>", "BidMachine Reward onRequestExpired");
                        }
                    }
            );
            bidRewardedRequest = bidRewardedRequestBuilder.build();
            bidRewardedRequest.request(MainActivity.this);
        }

    }

    private void onRewardTimeout() {
        // on timeout
        if (rewardDialog != null && rewardDialog.isShowing()) {
            // Closes the dialog only while it still shows "Loading", so a dialog already showing
            // success or a retry is left alone.
            if (rewardMessage != null && rewardMessage.getText().toString().equals(settings.translate("Loading"))) {
                rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), settings.translate("Ads Not Found - Try Again Later"), Toast.LENGTH_LONG).show();
                try {
                    rewardDialog.dismiss();
                } catch (Exception e) {
                }

            }

        }

        // Tries a show at the end either way, in case an ad loaded at the last moment.
        showRewardedAd();
    }

    private void onRewardCancelClick(View v)
    {
        if (rewardDialog != null && rewardDialog.isShowing()) {
            rewardDialog.dismiss();
        }

    }


    // INTERSTITIAL - START:  -------------------------------------------------------
    /*
     *
     * Show Ads when timeout or load
     * *
     * */
    private void showBidInterstitialDelayed(String slot, int delay) {
        // Both delayed show methods check active before posting, and the show methods check it
        // again when they run.
        if (!active) {
            Log.e("========>", "returned");
            return;
        }
        new Handler().postDelayed(() -> {
            showBidInterstitial(slot);
        }, delay);
    }

    private void showFairBidInterstitialDelayed(String slot, int delay) {
        if (!active) {
            Log.e("========>", "returned");
            return;
        }
        new Handler().postDelayed(() -> {
            showFairBidInterstitial(slot);
        }, delay);
    }

    private void showBidInterstitial(String slot) {
        if (!active) {
            Log.e("========>", "returned");
            return;
        }
        // -- if DONT SHOW
        if (slot.equals("Full_Dc")) {
            if (settings.prefs.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false) == false) {
                Log.e("------>", "don't allow");
                return;
            }

        }

        if (slot.equals("Full_Ac")) {
            if (settings.prefs.getBoolean("ShowIn_Connecting_AdmobInterstitial", false) == false) {
                Log.e("------>", "don't allow");
                return;
            }

        }

        new Handler().postDelayed(() -> {
            // AppChecker runs 250 ms after the show call.
            openAdHelperSecondary();
        }, 250);
        try {
            bidInterstitialAd.show();
        } catch (Exception e) {
        }

    }

    private void requestBidInterstitial(String slot)
    {
        if (!active) {
            Log.e("========>", "returned");
            return;
        }
        // With ShowAds_WhenVpnDisabled off and no VPN connecting or connected, nothing is
        // requested.
        if (settings.prefs.getBoolean("ShowAds_WhenVpnDisabled", true) == false && isVpnRunning() == false && isVpnConnected() == false) {
            Log.e("---->", "ads return");
            return;
        } else {
            Log.e("---->", "ads continue");
        }

        // -- if DONT SHOW
        if (slot.equals("Full_Dc")) {
            if (settings.prefs.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false) == false) {
                Log.e("------>", "don't allow");
                return;
            }

        }

        if (slot.equals("Full_Ac")) {
            if (settings.prefs.getBoolean("ShowIn_Connecting_AdmobInterstitial", false) == false) {
                Log.e("------>", "don't allow");
                return;
            }

        }

        // The slot name becomes the placement ID: "Full_Ac" becomes "Ac".
        String adType = toShortAdType(slot);
        if (debugToasts == true) {
            Toast.makeText(getApplicationContext(), "+++> BidMachine REQUEST INTERSTITIAL : " + adType, Toast.LENGTH_SHORT).show();
        }

        Log.e("------>", "BidMachine REQUEST Interstitial");
        bidInterstitialRequestBuilder = new InterstitialRequest.Builder().setAdContentType(AdContentType.All).setPlacementId(adType);
        bidInterstitialRequestBuilder.setListener(
                new InterstitialRequest.AdRequestListener() {
                    @Override
                    public void onRequestSuccess(@NonNull InterstitialRequest request, @NonNull AuctionResult auctionResult) {

                        // Keeps the auction price for decideAdWinner, then loads the ad into the
                        // shared object.
                        bidMachineInterstitialPrice = auctionResult.getPrice();
                        Log.e("------>", "BidMachine " + bidMachineInterstitialPrice);
                        bidInterstitialAd.load(request);
                    }

                    @Override
                    public void onRequestFailed(@NonNull InterstitialRequest request, @NonNull BMError bmError) {
                        Log.e("------>", "BidMachine Interstitial onRequestFailed: " + bmError);
                    }

                    @Override
                    public void onRequestExpired(@NonNull InterstitialRequest request) {
                        Log.e("------>", "BidMachine Interstitial onRequestExpired");
                    }
                }
        );
        bidInterstitialRequest = (InterstitialRequest) bidInterstitialRequestBuilder.build();
        bidInterstitialRequest.request(MainActivity.this);
    }

    private void requestFairBidInterstitial(String slot)
    {
        // Each FairBid request also starts a BidMachine request for the same slot, so both
        // networks can bid for it.
        requestBidInterstitialOnUi(slot);
        if (!active) {
            Log.e("========>", "returned");
            return;
        }
        if (settings.prefs.getBoolean("ShowAds_WhenVpnDisabled", true) == false && isVpnRunning() == false && isVpnConnected() == false) {
            Log.e("---->", "ads return");
            return;
        } else {
            Log.e("---->", "ads continue");
        }

        // -- if DONT SHOW
        if (slot.equals("Full_Dc")) {
            if (settings.prefs.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false) == false) {
                Log.e("------>", "don't allow");
                return;
            }

        }

        if (slot.equals("Full_Ac")) {
            if (settings.prefs.getBoolean("ShowIn_Connecting_AdmobInterstitial", false) == false) {
                Log.e("------>", "don't allow");
                return;
            }

        }

        String unitId = getFairBidUnitId(slot);
        if (debugToasts == true) {
            Toast.makeText(getApplicationContext(), "+++> FairBid REQUEST INTERSTITIAL : " + unitId, Toast.LENGTH_SHORT).show();
        }

        // disable
        Log.e("------>", "FairBid REQUEST Interstitial");
        try {
            Interstitial.disableAutoRequesting(unitId);
        } catch (Exception err) {
        }

        // Requests the slot's unit ID from getFairBidUnitId; availability arrives in the
        // interstitial listener's onAvailable.
        Interstitial.request(unitId);
    }

    private void showFairBidInterstitial(String slot)
    {
        if (!active) {
            Log.e("========>", "returned");
            return;
        }
        // -- if DONT SHOW
        if (slot.equals("Full_Dc")) {
            if (settings.prefs.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false) == false) {
                Log.e("------>", "don't allow");
                return;
            }

        }

        if (slot.equals("Full_Ac")) {
            if (settings.prefs.getBoolean("ShowIn_Connecting_AdmobInterstitial", false) == false) {
                Log.e("------>", "don't allow");
                return;
            }

        }

        new Handler().postDelayed(() -> {
            runAppCheck();
        }, 250);
        String unitId = getFairBidUnitId(slot);
        try {
            // Show failures are swallowed; FairBid reports them through onShowFailure.
            Interstitial.show(unitId, MainActivity.this);
        } catch (Exception err) {
        }

    }

    private void openAdHelperSecondary() {
        AppChecker adHelper = new AppChecker();
        adHelper.check(this);
    }

    /*
     *
     * Request Ads On Time
     * *
     * */

    private void requestBidInterstitialAfterInit(String slot) {
        if (!active) {
            Log.e("========>", "returned");
            return;
        }
        Runnable request = () -> {
            requestBidInterstitial(slot);
        };

        // Before the SDKs start, the request waits for init plus 2 s. When init returns early
        // without a FairBid ID, the callback never runs and no request goes out. After start the
        // request waits 500 ms.
        if (!adsStarted) {
            initFairBid(canOpen_ -> new Handler().postDelayed(request, 2000));
        } else {
            new Handler().postDelayed(request, 500);
        }
    }

    private void requestInterstitialAfterInit(String slot) {
        if (!active) {
            Log.e("========>", "returned");
            return;
        }
        Runnable interstitialRun = () -> {
            requestFairBidInterstitial(slot);
        };

        // Same timing as the BidMachine version, for the FairBid request path.
        if (!adsStarted) {
            initFairBid(canOpen_ -> new Handler().postDelayed(interstitialRun, 2000));
        } else {
            new Handler().postDelayed(interstitialRun, 500);
        }
    }

    private void requestInterstitialOnUi(String slot) {
        // May be called from VPN callbacks off the main thread.
        runOnUiThread(() -> {
            requestInterstitialAfterInit(slot);
        });

    }

    private void requestBidInterstitialOnUi(String slot) {
        runOnUiThread(() -> {
            requestBidInterstitialAfterInit(slot);
        });
    }

    private void setVpnButtonEnabledNow() {
        // Puts the connect button back into its clickable state.
        findViewById(R.id.XDVPN_ConnectionManager).setAlpha(1f);
        findViewById(R.id.XDVPN_ConnectionManager).setEnabled(true);
    }

    private void showMessageDialog(String msg) {
        BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_text);
        // widgets
        ((TextView) dialog.findViewById(R.id.TXT_content)).setText(settings.translate(msg));
        // apply
        settings.applyLanguage(dialog.findViewById(R.id.parent));
        dialog.show();
    }

    private void updateFindingServerText() {
        // Shows the attempt number as pingTries + 1 out of maxPingTries, for example "( 3 / 10 )".
        statusText.setText(settings.translate("finding server") + " ( " + (pingTries + 1) + " / " + maxPingTries + " )");
        // An HTTP ping may start before the connecting state is shown; this makes sure the view
        // reflects it.
        if (!connectionState.equals("connecting")) {
            setConnectingState();
        }
    }

    private void resetBackPressed()
    {
        backPressedOnce = false;
    }

    private void showGettingServersText(int delay) {
        circleText.typeText(settings.translate("Getting Servers") + " . . .");
        // Each step is delay after the previous one on splashTextHandler, so initializeApp can
        // cancel the rest.
        splashTextHandler.postDelayed(() -> showInitializingText(delay), delay);
    }

    private void showInitializingText(int delay) {
        circleText.typeText(settings.translate("Initializing") + " . . .");
        // The last step waits delay more and ends on "Success".
        splashTextHandler.postDelayed(() -> showSuccessText(), delay);
    }

    private void showSuccessText() {
        circleText.typeText(settings.translate("Success"));
    }

    private void hideToast()
    {
        // Lifts 100 px in 300 ms, drops 500 px below in 200 ms, then goes GONE.
        toastLayout.animate()
                .translationY(-100)
                .setDuration(300) // Duration of animation
                .setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                toastLayout.animate()
                                        .translationY(500) // Move down
                                        .setDuration(200) // Duration of animation
                                        .setListener(
                                                new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        toastLayout.setVisibility(View.GONE);
                                                    }
                                                }
                                        );
                            }
                        }
                );
    }

    private void onLanguageClick(View v) {
        settings.showLanguageDialog();
    }

    private void onSupportClick(View v) {
        // Falls back to a placeholder channel link when no support_url is stored.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(settings.prefs.getString("support_url", "https://t.me/example_channel")));
        startActivity(browserIntent);
    }

    private void onNotificationClick(View v) {
        showMessageDialog(settings.prefs.getString("notification", "please try again later"));
    }

    private void onShareClick(View v) {
        showShareDialog();
    }

    private void onPrivacyClick(View v) {
        // Same fallback as support when no privacy_url is stored.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(settings.prefs.getString("privacy_url", "https://t.me/example_channel")));
        startActivity(browserIntent);
    }

    private void onCloseCustomAdsClick(View v) {
        // Hides the custom native ad for this screen only; nothing is saved.
        findViewById(R.id.custom_native_ads).setVisibility(View.GONE);
    }

    private void checkAppUpdate() {
        // Failures are only logged; no update prompt appears then.
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(result -> onUpdateStatus(result))
                .addOnFailureListener(MainActivity::logError);
    }

    private static void logError(Exception e) {
        Log.e("===========>", e.toString());
    }

    private void onUpdateStatus(AppUpdateInfo result) {
        result.availableVersionCode();
        // Starts the flexible flow when an update is available and allowed, or resumes one already
        // in progress.
        if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            startAppUpdate(result);
        } else if (result.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startAppUpdate(result);
        }

    }

    private void startAppUpdate(AppUpdateInfo result) {
        try {
            // With appVersion = 7, an available version code of 17 or more sets updateFarBehind, so
            // cancelling the flexible update asks again.
            if (result.availableVersionCode() - 10 >= appVersion) {
                updateFarBehind = true;
            }
            appUpdateManager.startUpdateFlowForResult(result, AppUpdateType.FLEXIBLE, MainActivity.this, 124);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }
    // --UPDATE END

    private String getServerTypeKey() {
        // Ray servers use the xd_tunnel block of the decrypted server data.
        if (vpnType.equals("xd_ray")) {
            return "xd_tunnel";
        }
        return vpnType;
    }

    private String toShortAdType(String whichAd) {
        // "Full_Bc", "Full_Ac" and "Full_Dc" become "Bc", "Ac" and "Dc"; any other name passes
        // through unchanged.
        if (whichAd.equals("Full_Bc")) {
            return "Bc";
        }
        if (whichAd.equals("Full_Ac")) {
            return "Ac";
        }
        return whichAd.equals("Full_Dc") ? "Dc" : whichAd;
    }

    private String getSelectedVpnType(RadioGroup group) {
        int selectedId = group.getCheckedRadioButtonId();
        // Any checked button other than the SH or RAY one maps to xd_tunnel.
        String type = "xd_tunnel";
        RadioButton selectedRadioButton = findViewById(selectedId);
        if (selectedRadioButton.getId() == R.id.XD_SH_RadioBtn) {
            type = "xd_sh";
        } else if (selectedRadioButton.getId() == R.id.XD_RAY_RadioBtn) {
            type = "xd_ray";
        }
        return type;
    }

    private void onToastClick(View v)
    {
        hideToastDelayed();
    }

    private void hideToastDelayed() {
        // Disables clicks during the exit animation and forces GONE after 1 s, whatever state the
        // animation is in.
        toastLayout.setEnabled(false);
        hideToast();
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        toastLayout.setVisibility(View.GONE);
                    }
                },
                1000
        );
    }

    private void onRetryAppClick(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        // Finishes this instance and starts a fresh one, so onCreate runs the internet check
        // again.
        Intent intent = new Intent(MainActivity.this, MainActivity.class);
        MainActivity.this.finish();
        MainActivity.this.startActivity(intent);
    }

    private void onConnectionConfirmed() {
        // The timed close after connect: the dialog goes away and, if still connected, a success
        // toast shows.
        checkingDialog.dismiss();

        if (isVpnConnected()) {
            showToast("success", 5000, settings.translate("CONNECTED"), settings.translate("Connected WorldWide"));
        }

        // Clears the pending trio so a later ad does not close a dialog that is already gone.
        pendingAction = null;
        pendingHandlers = new ArrayList<>();
        pendingAdSlot = null;
    }

    private void runPendingAdsDelayed() {
        // The 2 s delay gives the interstitial time to cover the screen before the pending action
        // runs underneath it.
        new Handler().postDelayed(() -> runPendingAdsNow(), 2000);
    }

    // runs the pending post-ad action right away
    private void runPendingAdsNow() {
        // The same handler can appear more than once in pendingHandlers. Clearing it before each
        // post leaves exactly one run of pendingAction per handler. Posting with delay 0 runs the
        // pending action now instead of after the full progress time.
        for (int i = 0; i < pendingHandlers.size(); i++) {
            pendingHandlers.get(i).removeCallbacksAndMessages(null);
            pendingHandlers.get(i).postDelayed(pendingAction, 0);
        }

        // pendingAction, pendingHandlers and pendingAdSlot are always cleared together, so the next
        // ad show finds nothing pending.
        pendingAction = null;
        pendingHandlers = new ArrayList<>();
        pendingAdSlot = null;
    }

    private void resetSplashVpnLater() {
        // Two minutes after a splash connect, a splash VPN still up is stopped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (splashVpn) {
                    splashVpn = false;
                    stopVpn();
                }
            }
        }, 120000);
    }

    private void onVpnConnectedUi() {
        vibrateOnUi();
        // A splash connect requests the open-app interstitial and arms the 2-minute stop. A user
        // connect opens the checking dialog.
        if (splashVpn) {
            requestInterstitialOnUi("Full_Bc");
            resetSplashVpnLater();
        } else {
            getInstance().showConnectingDialogOnUi();
        }

        findViewById(R.id.XDVPN_ConnectionManager).setEnabled(true);
        findViewById(R.id.XDVPN_ConnectionManager).setAlpha(1f);
        // The button unlocks and the screen switches to connected in both cases.
        getInstance().setConnectedState();
    }

    public void onVpnConnected() {
        connectingSince = null;
        Log.e("========>", "CONNECTED");
        // connectingSince is cleared before the check, so a connect after onDestroy still ends the
        // timeout measure.
        if (!active) {
            Log.e("========>", "returned");
            return;
        }

        runOnUiThread(() -> onVpnConnectedUi());
    }

    public void onConnectionFailed() {
        Log.e("----->", "onConnectClose");
        // Any connect failure from the VPN side stops both the VPN and the tunnel service. The
        // state comes from stopVpn's setDisconnectedState.
        stopVpn();
        try {
            XD_TUNNEL.service_().stopTunnel();
        } catch (Exception e) {
        }

        connectionState.equals("connecting");
    }

    public String getAndroidId() {
        // Sent as "username" in every server post, so the server sees the same value on each
        // launch from this device.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private void onRateSubmitClick(ScaleRatingBar ratingBar, BottomSheetDialog dialog, View v) {
        // Only a rating above 4 marks the app as rated and opens its store page. Zero stars asks
        // for a choice; any other rating thanks the user and closes the sheet.
        if (ratingBar.getRating() > 4) {
            settings.editor.putBoolean("rate", true).apply();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(browserIntent);
        } else if (ratingBar.getRating() == 0) {
            Toast.makeText(this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Thanks :(", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }

    }

    private void onAcceptRulesSubmitClick(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        // Both buttons record acceptance, so the rules sheet does not appear again.
        settings.editor.putBoolean("accept_rules", true).apply();
    }

    private void onAcceptRulesClick(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        settings.editor.putBoolean("accept_rules", true).apply();
    }

    private static void onDismissClick(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    private void openUrl(String url, View v) {
        // Opens the URL in any app that handles VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void openUpdateUrl(String url, View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without an app for the update URL, the Play Store page for this package opens
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }

    }

    private String getFairBidUnitId(String slot) {
        // Maps a slot to its stored FairBid unit ID, "null" when unset. An unknown slot name is
        // returned as is.
        if (slot.equals("Full_Bc")) {
            return settings.prefs.getString("FairBidUnitId_bc", "null");
        }
        if (slot.equals("Full_Ac")) {
            return settings.prefs.getString("FairBidUnitId_ac", "null");
        }
        return slot.equals("Full_Dc") ? settings.prefs.getString("FairBidUnitId_dc", "null") : slot;
    }

    private void showCustomNativeAd(boolean showCustomNative, String customUrl, String customImg, String admobUnitId) {
        View nativeAdCard = (CardView) findViewById(R.id.custom_native_ads);
        // A custom native ad replaces the AdMob view and opens customUrl on tap. Otherwise the
        // AdMob view shows and the custom card is hidden.
        if (showCustomNative) {
            nativeAdCard.setVisibility(View.VISIBLE);
            findViewById(R.id.admobNativeAd).setVisibility(View.GONE);
            nativeAdCard.setOnClickListener(v -> openUrl(customUrl, v));
            ImageView nativeAdImage = findViewById(R.id.custom_native_ads_image);
            Picasso.get().load(customImg).into(nativeAdImage);
        } else {
            nativeAdCard.setVisibility(View.GONE);
            findViewById(R.id.admobNativeAd).setVisibility(View.VISIBLE);
        }
    }

    // Reports whether mediation started; false comes only from mediationFailedToStart.
    public interface InitCallback {
        void onResult(boolean canOpen);
    }
}
