// Stand-in for libXray (the Xray engine's Go library for Android), which can't be had. It checks the config it is
// handed as Xray would on start (JSON object, inbounds and outbounds, protocols, routing tags, a tun fd) and keeps
// the running config until stopXray; it moves no packets. Answers are Base64 of {"success", "data", "error"}.
package libXray;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static DialerController dialer, listener;
    private static String dns;
    private static int tunFd = -1;
    private static String running;

    private LibXray() {}

    /**
     * The controllers kept here are never called, since the stub opens no sockets; libXray calls
     * them for the sockets it opens.
     */
    public static synchronized void registerDialerController(DialerController controller) { dialer = controller; }
    public static synchronized void registerListenerController(DialerController controller) { listener = controller; }
    public static synchronized void initDns(DialerController controller, String server) { dialer = controller; dns = server; }
    public static synchronized void setTunFd(int fd) { tunFd = fd; }

    /** Packs the run arguments into the Base64 request that runXrayFromJSON reads. */
    public static String newXrayRunFromJSONRequest(String datDir, String mphCachePath, String configJson) {
        try {
            return encode(new JSONObject().put("datDir", datDir).put("mphCachePath", mphCachePath)
                    .put("configJSON", configJson).toString());
        } catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    public static synchronized String runXrayFromJSON(String base64Request) {
        try {
            if (running != null) throw new IllegalStateException("Xray is already running");
            if (tunFd < 0) throw new IllegalStateException("no tun fd set");
            String text = new JSONObject(new String(Base64.getDecoder().decode(base64Request), StandardCharsets.UTF_8))
                    .getString("configJSON");
            JSONObject config = new JSONObject(text);
            JSONArray inbounds = config.getJSONArray("inbounds"), outbounds = config.getJSONArray("outbounds");
            if (inbounds.length() == 0 || outbounds.length() == 0) throw new IllegalArgumentException("no inbounds or outbounds");
            for (int i = 0; i < inbounds.length(); i++)
                if (inbounds.getJSONObject(i).optString("protocol").isEmpty()) throw new IllegalArgumentException("inbound without protocol");
            Set<String> tags = new HashSet<>(), balancers = new HashSet<>();
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.getJSONObject(i);
                if (outbound.optString("protocol").isEmpty()) throw new IllegalArgumentException("outbound without protocol");
                String tag = outbound.optString("tag");
                if (!tag.isEmpty() && !tags.add(tag)) throw new IllegalArgumentException("duplicate outbound tag " + tag);
            }
            JSONObject routing = config.optJSONObject("routing");
            JSONArray balancerList = routing == null ? null : routing.optJSONArray("balancers");
            for (int i = 0; balancerList != null && i < balancerList.length(); i++) balancers.add(balancerList.getJSONObject(i).optString("tag"));
            JSONArray rules = routing == null ? null : routing.optJSONArray("rules");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                if (!tags.contains(rule.optString("outboundTag")) && !balancers.contains(rule.optString("balancerTag")))
                    throw new IllegalArgumentException("routing rule " + i + " names no existing outbound");
            }
            running = config.toString();
            tunFd = -1;
            return answer(true, null);
        } catch (Exception error) {
            return answer(false, error.getClass().getSimpleName() + ": " + error.getMessage());
        }
    }

    /** Stopping when nothing runs is not an error, as in libXray. */
    public static synchronized String stopXray() {
        running = null;
        return answer(true, null);
    }

    /** For tests: the config Xray runs now, or null. */
    public static synchronized String runningConfig() { return running; }

    private static String answer(boolean success, String error) {
        try { return encode(new JSONObject().put("success", success).put("data", "").put("error", error == null ? "" : error).toString()); }
        catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    private static String encode(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }
}
