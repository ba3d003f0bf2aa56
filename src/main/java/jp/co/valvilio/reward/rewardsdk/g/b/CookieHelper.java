package jp.co.valvilio.reward.rewardsdk.g.b;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Calendar;
import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.config.base.Environment;
import jp.co.valvilio.reward.rewardsdk.config.base.RewardConfig;
import jp.co.valvilio.reward.rewardsdk.util.DateFormatter;
import jp.co.valvilio.reward.rewardsdk.prefs.SessionPrefs;

/**
 * Cookie helper
 */
public class CookieHelper {
    /**
     * Set by init and null until then; getAdvertisingId returns null in that time.
     */
    private static Context context;

    /**
     * Keeps the application context that the ad id is read with.
     * @param ctx
     */
    public static void init(Context ctx) {
        // Keeping the application context rather than ctx avoids holding an Activity in a static
        // field.
        context = ctx.getApplicationContext();
    }

    /**
     * The ad id that SessionPrefs holds, or null before init.
     */
    public static String getAdvertisingId() {
        return context == null ? null : SessionPrefs.getAdId(context);
    }

    /**
     * Sets the session cookie for the domain, and the rewardadid cookie when there is an ad id.
     */
    public static void setSessionCookie(String domain, String sessionValue, String advId) {
        // With no expires attribute this is a session cookie. Outside LOCAL the string is
        // "rewardsession=v; secure", and in LOCAL it ends in "; ".
        setCookie(domain, String.format("rewardsession=%s; %s", sessionValue, useSecureCookies() ? "secure" : ""));
        // A null or empty advId writes no rewardadid cookie and leaves any earlier one in place.
        if (advId != null && !advId.isEmpty()) {
            writeAdIdCookie(domain, advId, DateFormatter.cookieExpiry(new Date()), useSecureCookies());
        }
    }

    /**
     * Set the rewardadid cookie value.
     * @param ctx
     */
    public static void setAdIdCookie(Context ctx) {
        String adId = SessionPrefs.getAdId(ctx);
        if (adId != null && !adId.isEmpty()) {
            // The ad id cookie goes to the configured rewardhost, not to a domain the caller
            // chooses.
            String host = RewardConfig.getInstance().getValue("rewardhost");
            writeAdIdCookie(host, adId, DateFormatter.cookieExpiry(new Date()), useSecureCookies());
        }
    }

    /**
     * Every write is followed by a sync, so the cookie is persisted before the next request reads
     * it.
     */
    public static void setCookie(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
        // Sync cookies to the web view cookies
        syncCookies();
    }

    private static void writeAdIdCookie(String url, String adId, Date expiry, boolean secure) {
        String format = "rewardadid=%s; expires=%s; %s";
        String secureAttribute = secure ? "secure" : "";
        setCookie(url, String.format(format, adId, DateFormatter.formatCookieDate(expiry), secureAttribute));
    }

    /**
     * Adds the rewardheader cookie for host
     * @param url
     * @param expiry
     * @param secure
     */
    public static void setHeaderCookie(String url, Date expiry, boolean secure) {
        String format = "rewardheader=%s; expires=%s; %s";
        String secureAttribute = secure ? "secure" : "";
        // The value is always the literal "true", formatted from the boolean.
        setCookie(url, String.format(format, true, DateFormatter.formatCookieDate(expiry), secureAttribute));
    }

    public static void expireRpgaCookie(String url, boolean secure) {
        // Expire rpga cookie
        Calendar expiredDate = Calendar.getInstance();
        // An expiry one day in the past makes CookieManager drop the existing rpga cookie.
        expiredDate.add(Calendar.DATE, -1);
        String format = "rpga=%s; expires=%s; %s";
        String secureAttribute = secure ? "secure" : "";
        setCookie(url, String.format(format, "", DateFormatter.formatCookieDate(expiredDate.getTime()), secureAttribute));
    }

    public static boolean useSecureCookies() {
        // The secure attribute is added in every environment except LOCAL.
        return !(RewardConfig.getInstance().getEnvironment() == Environment.LOCAL);
    }

    /**
     * Checks if the rpga cookie exists in the cookie jar for host
     * @param url
     * @return
     */
    public static boolean hasRpgaCookie(String url) {
        return hasCookie(url, "rpga");
    }

    public static boolean hasCookie(String url, String name) {
        String cookies = getCookie(url);
        if (cookies != null) {
            // getCookie returns text like "a=1; b=2", so pairs are split on ";" and trimmed. Names
            // must match exactly, including case. A value that contains "=" does not matter,
            // because only the first part is compared.
            String[] tokens = cookies.split(";");
            for (String token : tokens) {
                String[] nameValue = token.trim().split("=");
                // Only the part before "=" is the cookie's name.
                if (nameValue[0].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * Sync the application cookies to the web view cookies.
     */
    public static void syncCookies() {
        // Before Lollipop cookies are persisted with CookieSyncManager; from Lollipop on,
        // CookieManager.flush does it.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

}
