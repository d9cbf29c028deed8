/*
 * The app's settings, kept in the one SharedPreferences file "zer0steam_tv" that KeepAlive,
 * PowerGuard and TouchMap also use. Every instance reads and writes that file directly, so
 * instances made at different times always agree. It is Java so that Kotlin callers can use both
 * the property form (prefs.sysMount) and the getter/setter form (prefs.getSysMount()). applyUrl
 * and sleepMark are written with commit(): the first is read by MainActivity right after, the
 * second must survive a crash. The rest use apply().
 */
package co.callevex.zer0steam.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.net.URLEncoder;
import java.security.MessageDigest;

public class Prefs {
    private static final String FILE = "zer0steam_tv";
    /** hardwareHwid is computed once per process. */
    private static volatile String hwCache = null;

    private final Context ctx;
    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.sp = this.ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private String s(String k, String d) { String v = sp.getString(k, d); return v == null ? d : v; }
    private void ps(String k, String v) { sp.edit().putString(k, v == null ? "" : v).apply(); }
    private int i(String k, int d) { return sp.getInt(k, d); }
    private void pi(String k, int v) { sp.edit().putInt(k, v).apply(); }
    private long l(String k, long d) { return sp.getLong(k, d); }
    private void pl(String k, long v) { sp.edit().putLong(k, v).apply(); }
    private boolean b(String k, boolean d) { return sp.getBoolean(k, d); }
    private void pb(String k, boolean v) { sp.edit().putBoolean(k, v).apply(); }

    // ---- server and URL (the setup form's fields) ----
    /** host[:port], no scheme. */
    public String getHost() { return s("host", ""); }
    public void setHost(String v) { ps("host", v); }
    public boolean getUseHttps() { return b("useHttps", false); }
    public void setUseHttps(boolean v) { pb("useHttps", v); }
    public String getToken() { return s("token", ""); }
    public void setToken(String v) { ps("token", v); }
    public String getCompany() { return s("company", ""); }
    public void setCompany(String v) { ps("company", v); }
    /** Extra query text appended to the kiosk URL as it is. */
    public String getExtra() { return s("extra", ""); }
    public void setExtra(String v) { ps("extra", v); }
    /** Sent as ui=0. */
    public boolean getCleanUi() { return b("cleanUi", false); }
    public void setCleanUi(boolean v) { pb("cleanUi", v); }
    public String getUnlockPin() { return s("unlockPin", ""); }
    public void setUnlockPin(String v) { ps("unlockPin", v); }
    /** Off by default: a self-signed server is refused unless the user allows it (then Tofu pins it). */
    public boolean getAllowSelfSigned() { return b("allowSelfSigned", false); }
    public void setAllowSelfSigned(boolean v) { pb("allowSelfSigned", v); }
    public boolean getKeepAwake() { return b("keepAwake", true); }
    public void setKeepAwake(boolean v) { pb("keepAwake", v); }
    public boolean getAutostart() { return b("autostart", true); }
    public void setAutostart(boolean v) { pb("autostart", v); }
    /** Relaunch stays off until this wall time (ms). */
    public long getRelaunchHoldUntil() { return l("relaunchHoldUntil", 0L); }
    public void setRelaunchHoldUntil(long v) { pl("relaunchHoldUntil", v); }
    /** Leaf certificate pinned by Tofu, as "host[:port] sha256hex". */
    public String getTofuPin() { return s("tofuPin", ""); }
    public void setTofuPin(String v) { ps("tofuPin", v); }

    public boolean isConfigured() { return !getHost().trim().isEmpty(); }

    /** The PIN that unlocks the screen: unlockPin, or "12345" while none is set. */
    public String effectiveUnlockPin() { String p = getUnlockPin().trim(); return p.isEmpty() ? "12345" : p; }

    /** "http(s)://host" without a trailing slash, or "" without a host. */
    public String baseUrl() {
        String h = getHost().trim();
        if (h.isEmpty()) return "";
        return (getUseHttps() ? "https://" : "http://") + h.replaceAll("/+$", "");
    }

    /** The kiosk page: baseUrl + "/?" + ui=0 (clean UI), company, pin, token, then extra. */
    public String buildUrl() {
        String base = baseUrl();
        if (base.isEmpty()) return "";
        StringBuilder q = new StringBuilder();
        if (getCleanUi()) q.append("&ui=0");
        add(q, "company", getCompany());
        add(q, "pin", getUnlockPin());
        add(q, "token", getToken());
        String ex = getExtra().trim().replaceAll("^[?&]+", "");
        if (!ex.isEmpty()) q.append('&').append(ex);
        return q.length() == 0 ? base + "/" : base + "/?" + q.substring(1);
    }

    private static void add(StringBuilder q, String k, String v) {
        if (v == null || v.trim().isEmpty()) return;
        try { q.append('&').append(k).append('=').append(URLEncoder.encode(v.trim(), "UTF-8").replace("+", "%20")); }
        catch (Exception ignored) {}
    }

    /**
     * Reads scheme://host[:port]/?ui=0&company=..&pin=..[&token=..] back into the fields (other
     * parameters become extra) and stores them at once. False, with nothing stored, without a host.
     */
    public boolean applyUrl(String url) {
        if (url == null) return false;
        String u = url.trim();
        if (!u.contains("://")) u = "http://" + u;
        Uri p = Uri.parse(u);
        String scheme = p.getScheme() == null ? "" : p.getScheme().toLowerCase();
        String host = p.getEncodedAuthority();
        if (host == null || host.trim().isEmpty() || !(scheme.equals("http") || scheme.equals("https"))) return false;
        boolean clean = false; String company = "", pin = "", token = "";
        StringBuilder extra = new StringBuilder();
        String query = p.getEncodedQuery();
        if (query != null) for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : Uri.decode(part.substring(eq + 1));
            switch (k) {
                case "ui": clean = v.equals("0"); break;
                case "company": company = v; break;
                case "pin": pin = v; break;
                case "token": token = v; break;
                default: extra.append(extra.length() == 0 ? "" : "&").append(part);
            }
        }
        return sp.edit().putString("host", host.trim()).putBoolean("useHttps", scheme.equals("https"))
            .putBoolean("cleanUi", clean).putString("company", company).putString("unlockPin", pin)
            .putString("token", token).putString("extra", extra.toString()).commit();
    }

    // ---- identity ----
    public String getHwid() { return s("hwid", ""); }
    public void setHwid(String v) { ps("hwid", v); }
    public String getDevKey() { return s("devKey", ""); }
    public void setDevKey(String v) { ps("devKey", v); }
    public String getDevlic() { return s("devlic", ""); }
    public void setDevlic(String v) { ps("devlic", v); }

    /**
     * A stable id from the device: SHA-256 of ANDROID_ID and the board fields, as 16 upper-case hex
     * characters. The same device gives the same id after a reinstall of the same signed app.
     */
    public String hardwareHwid() {
        String c = hwCache;
        if (c != null) return c;
        String aid = "";
        try { String a = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); if (a != null) aid = a; }
        catch (Throwable ignored) {}
        String src = aid + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|" + Build.HARDWARE;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(src.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < 8; k++) sb.append(String.format("%02X", d[k] & 0xff));
            c = sb.toString();
        } catch (Exception e) { return ""; }
        hwCache = c;
        return c;
    }

    // ---- display ----
    public int getScreenRotation() { return i("screenRotation", 0); }
    public void setScreenRotation(int v) { pi("screenRotation", v); }
    public int getNativeRotation() { return i("nativeRotation", 0); }
    public void setNativeRotation(int v) { pi("nativeRotation", v); }
    public boolean getGlobalRotate() { return b("globalRotate", false); }
    public void setGlobalRotate(boolean v) { pb("globalRotate", v); }
    public boolean getNativeScreen() { return b("nativeScreen", false); }
    public void setNativeScreen(boolean v) { pb("nativeScreen", v); }
    public int getMountRotation() { return i("mountRotation", 0); }
    public void setMountRotation(int v) { pi("mountRotation", v); }
    public boolean getMountRotPending() { return b("mountRotPending", false); }
    public void setMountRotPending(boolean v) { pb("mountRotPending", v); }
    /** -1 = off. */
    public int getSysMount() { return i("sysMount", -1); }
    public void setSysMount(int v) { pi("sysMount", v); }
    public boolean getSysMountPending() { return b("sysMountPending", false); }
    public void setSysMountPending(boolean v) { pb("sysMountPending", v); }
    /** "" or "WxH". */
    public String getDispMode() { return s("dispMode", ""); }
    public void setDispMode(String v) { ps("dispMode", v); }
    public int getHwWanted() { return i("hwWanted", -1); }
    public void setHwWanted(int v) { pi("hwWanted", v); }
    /** <0 = unset. */
    public int getHwOrig() { return i("hwOrig", -1); }
    public void setHwOrig(int v) { pi("hwOrig", v); }
    /** <0 = none. */
    public int getHwRebootedFor() { return i("hwRebootedFor", -1); }
    public void setHwRebootedFor(int v) { pi("hwRebootedFor", v); }
    public String getHwStatus() { return s("hwStatus", ""); }
    public void setHwStatus(String v) { ps("hwStatus", v); }

    // ---- content ----
    /** "server" or "usb". */
    public String getSourceMode() { return s("sourceMode", "server"); }
    public void setSourceMode(String v) { ps("sourceMode", v); }
    public String getUsbFolder() { return s("usbFolder", ""); }
    public void setUsbFolder(String v) { ps("usbFolder", v); }
    public int getUsbImageSec() { return i("usbImageSec", 10); }
    public void setUsbImageSec(int v) { pi("usbImageSec", v); }
    public boolean getUsbShuffle() { return b("usbShuffle", false); }
    public void setUsbShuffle(boolean v) { pb("usbShuffle", v); }
    /** 0 = MediaCache's default. */
    public int getCacheLimitMB() { return i("cacheLimitMB", 0); }
    public void setCacheLimitMB(int v) { pi("cacheLimitMB", v); }

    // ---- upkeep ----
    /** Hours between automatic reboots, 0..168 (0 = off). */
    public int getAutoRebootH() { return i("autoRebootH", 0); }
    public void setAutoRebootH(int v) { pi("autoRebootH", v); }
    public String getAutoRebootLog() { return s("autoRebootLog", ""); }
    public void setAutoRebootLog(String v) { ps("autoRebootLog", v); }
    public String getAutoRebootLast() { return s("autoRebootLast", ""); }
    public void setAutoRebootLast(String v) { ps("autoRebootLast", v); }
    /** Set while asleep; committed at once so a crash or power cut leaves it readable at next start. */
    public boolean getSleepMark() { return b("sleepMark", false); }
    public void setSleepMark(boolean v) { sp.edit().putBoolean("sleepMark", v).commit(); }
    public int getSleepCrashes() { return i("sleepCrashes", 0); }
    public void setSleepCrashes(int v) { pi("sleepCrashes", v); }
    public boolean getSleepDeepOff() { return b("sleepDeepOff", false); }
    public void setSleepDeepOff(boolean v) { pb("sleepDeepOff", v); }
    public long getSleepDeepOffAt() { return l("sleepDeepOffAt", 0L); }
    public void setSleepDeepOffAt(long v) { pl("sleepDeepOffAt", v); }
}
