// Stand-in for the reseller panel (GerenciaAPP), which can't be had here. Its licence answer
// (guim.php) always refuses; DNS list, registration, images and theme come from data/panel.json.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PanelStub implements StubServers.Handler {
    private final JSONObject data;
    private final String selfUrl;
    private final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<>());

    public PanelStub(Path dataDir, String selfUrl, String iptvUrl) throws Exception {
        data = new JSONObject(StubServers.read(dataDir.resolve("panel.json")).replace("{iptv}", iptvUrl));
        this.selfUrl = selfUrl;
    }

    /** Registrations received by api/register.php, oldest first. */
    public List<Map<String, String>> registrations() {
        synchronized (registrations) { return new ArrayList<>(registrations); }
    }

    @Override
    public void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = StubServers.query(ex);
        JSONArray banners = data.getJSONArray("banners");
        switch (ex.getRequestURI().getPath()) {
            case "/guim.php": {
                JSONObject o = new JSONObject();
                o.put("is_paid", false).put("status", "inactive").put("is_google_paid", false)
                        .put("mac_registered", false).put("expire_date", "")
                        .put("mac_address", q.getOrDefault("mac", "")).put("urls", new JSONArray());
                StubServers.json(ex, 200, o);
                return;
            }
            case "/api/dns.php": {
                JSONArray out = new JSONArray(), dns = data.getJSONArray("dns");
                for (int i = 0; i < dns.length(); i++) {
                    JSONObject d = dns.getJSONObject(i);
                    if (!d.getString("reseller").equalsIgnoreCase(q.getOrDefault("revenda", "").trim())) continue;
                    out.put(new JSONObject().put("id", d.getInt("id")).put("dns", d.getString("dns")).put("name", d.getString("name")));
                }
                StubServers.json(ex, 200, out);
                return;
            }
            case "/api/register.php": {
                boolean known = false;
                JSONArray dns = data.getJSONArray("dns");
                for (int i = 0; i < dns.length(); i++) known |= String.valueOf(dns.getJSONObject(i).getInt("id")).equals(q.get("dns_id"));
                if (!known) {
                    StubServers.json(ex, 200, new JSONObject().put("success", false).put("message", "DNS desconhecido"));
                    return;
                }
                q.put("header_device_id", String.valueOf(ex.getRequestHeaders().getFirst("device-id")));
                registrations.add(q);
                StubServers.json(ex, 200, new JSONObject().put("success", true));
                return;
            }
            case "/api/logo.php":
                StubServers.send(ex, 200, "image/png", StubServers.png(data.getString("logo"), 240, 80));
                return;
            case "/api/background.php":
                StubServers.send(ex, 200, "image/png", StubServers.png(data.getString("background"), 320, 180));
                return;
            case "/api/banners.php": {
                JSONArray out = new JSONArray();
                for (int i = 1; i <= banners.length(); i++) out.put(selfUrl + "api/banner.php?id=" + i);
                StubServers.json(ex, 200, out);
                return;
            }
            case "/api/banner.php": {
                int id = q.getOrDefault("id", "").matches("\\d+") ? Integer.parseInt(q.get("id")) : 0;
                if (id >= 1 && id <= banners.length()) {
                    StubServers.send(ex, 200, "image/png", StubServers.png(banners.getString(id - 1), 640, 240));
                    return;
                }
                break;
            }
            case "/api/theme.php":
                StubServers.json(ex, 200, data.getJSONObject("theme"));
                return;
            default:
        }
        StubServers.json(ex, 404, new JSONObject().put("error", "not found"));
    }
}
