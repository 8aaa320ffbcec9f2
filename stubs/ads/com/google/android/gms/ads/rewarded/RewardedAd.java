// Stand-in for the Google Mobile Ads SDK (not served here): only the members the app calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Every load delivers a blank ad. show() reports shown, grants the reward, sends the server-side
 * verification (POST {bilinovel.baseUrl}stub/ads/ssv?customData=...; skipped when the property is
 * unset) and reports dismissed.
 */
public class RewardedAd {
    private FullScreenContentCallback fullScreenContentCallback;
    private ServerSideVerificationOptions options;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        callback.onAdLoaded(new RewardedAd());
    }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) { this.options = options; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        FullScreenContentCallback callback = fullScreenContentCallback;
        if (callback != null) callback.onAdShowedFullScreenContent();
        listener.onUserEarnedReward(new RewardItem() {
            public int getAmount() { return 1; }

            public String getType() { return "reward"; }
        });
        sendVerification(options == null ? "" : options.getCustomData());
        if (callback != null) callback.onAdDismissedFullScreenContent();
    }

    private static void sendVerification(String customData) {
        String base = System.getProperty("bilinovel.baseUrl");
        if (base == null || base.isEmpty()) return;
        Thread thread = new Thread(() -> {
            try {
                URL url = new URL(base + "stub/ads/ssv?customData=" + URLEncoder.encode(customData, "UTF-8"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.getOutputStream().close();
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception ignored) {
                // the ad network retries on its own; the stand-in does not
            }
        });
        thread.start();
    }
}
