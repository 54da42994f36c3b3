// Stand-in for an IPTV server speaking player_api.php, which can't be had here. Users come from
// data/users.json, channels, movies, series and EPG titles from data/catalog.json; the EPG times are
// computed around the current time and the stream URLs answer a few placeholder bytes.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class IptvStub implements StubServers.Handler {
    private static final Pattern STREAM = Pattern.compile("/(live|movie|series)/([^/]+)/([^/]+)/(\\d+)\\.(\\w+)");
    private final JSONArray users;
    private final JSONObject catalog;
    private final String selfUrl;

    public IptvStub(Path dataDir, String selfUrl) throws Exception {
        users = new JSONArray(StubServers.read(dataDir.resolve("users.json")));
        catalog = new JSONObject(StubServers.read(dataDir.resolve("catalog.json")));
        this.selfUrl = selfUrl;
    }

    @Override
    public void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Matcher m = STREAM.matcher(path);
        if (path.equals("/player_api.php")) {
            StubServers.json(ex, 200, api(StubServers.query(ex)));
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            StubServers.send(ex, 200, "image/png", StubServers.png(String.format("#%06X", (path.hashCode() & 0x9F9F9F) | 0x303030), 200, 300));
        } else if (m.matches() && active(user(m.group(2), m.group(3))) && streamExists(m.group(1), m.group(4), m.group(5))) {
            boolean ts = m.group(5).equals("ts");
            byte[] body = ts ? new byte[188 * 4] : new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};
            for (int i = 0; ts && i < body.length; i += 188) { body[i] = 0x47; body[i + 1] = 0x1F; body[i + 2] = (byte) 0xFF; body[i + 3] = 0x10; }
            StubServers.send(ex, 200, ts ? "video/mp2t" : "video/mp4", body);
        } else {
            StubServers.send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    private JSONObject user(String name, String pass) throws Exception {
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(name) && u.getString("password").equals(pass)) return u;
        }
        return null;
    }

    private static String status(JSONObject u) throws Exception {
        String exp = u.optString("exp_date", "");
        boolean expired = exp.matches("\\d+") && Long.parseLong(exp) < System.currentTimeMillis() / 1000;
        return "Active".equals(u.getString("status")) && expired ? "Expired" : u.getString("status");
    }

    private static boolean active(JSONObject u) throws Exception { return u != null && "Active".equals(status(u)); }

    private boolean streamExists(String kind, String id, String ext) throws Exception {
        if (kind.equals("live")) return find("live_streams", "stream_id", id) != null;
        if (kind.equals("movie")) {
            JSONObject mv = find("movies", "stream_id", id);
            return mv != null && mv.getString("container_extension").equals(ext);
        }
        JSONObject ep = episode(id);
        return ep != null && ep.getString("container_extension").equals(ext);
    }

    private JSONObject find(String list, String key, String id) throws Exception {
        JSONArray a = catalog.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (String.valueOf(a.getJSONObject(i).get(key)).equals(id)) return a.getJSONObject(i);
        return null;
    }

    private JSONObject episode(String id) throws Exception {
        JSONArray series = catalog.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONArray seasons = series.getJSONObject(i).getJSONArray("seasons");
            for (int s = 0; s < seasons.length(); s++) {
                JSONArray eps = seasons.getJSONObject(s).getJSONArray("episodes");
                for (int e = 0; e < eps.length(); e++) if (eps.getJSONObject(e).getString("id").equals(id)) return eps.getJSONObject(e);
            }
        }
        return null;
    }

    private String img(String kind, Object id) { return selfUrl + "/img/" + kind + id + ".png"; }

    private static String duration(int secs) { return String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60); }

    private Object api(Map<String, String> q) throws Exception {
        JSONObject u = user(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        if (u == null) return new JSONObject().put("user_info", new JSONObject().put("auth", 0));
        String action = q.getOrDefault("action", "");
        if (action.isEmpty() || !active(u)) {
            JSONObject info = new JSONObject().put("username", u.getString("username")).put("password", u.getString("password"))
                    .put("auth", 1).put("status", status(u)).put("exp_date", u.getString("exp_date"))
                    .put("max_connections", u.getString("max_connections")).put("active_cons", u.getString("active_cons")).put("is_trial", "0");
            JSONObject server = new JSONObject().put("url", "127.0.0.1").put("port", selfUrl.substring(selfUrl.lastIndexOf(':') + 1))
                    .put("server_protocol", "http").put("timestamp_now", System.currentTimeMillis() / 1000);
            return new JSONObject().put("user_info", info).put("server_info", server);
        }
        String cat = q.get("category_id");
        JSONArray out = new JSONArray();
        switch (action) {
            case "get_live_categories": return categories("live_categories");
            case "get_vod_categories": return categories("vod_categories");
            case "get_series_categories": return categories("series_categories");
            case "get_live_streams": {
                JSONArray a = catalog.getJSONArray("live_streams");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject c = a.getJSONObject(i);
                    if (cat != null && !cat.equals(c.getString("category_id"))) continue;
                    out.put(new JSONObject().put("num", i + 1).put("name", c.getString("name")).put("stream_type", "live")
                            .put("stream_id", c.getInt("stream_id")).put("stream_icon", img("live", c.getInt("stream_id")))
                            .put("epg_channel_id", c.getString("epg_channel_id")).put("category_id", c.getString("category_id")));
                }
                return out;
            }
            case "get_vod_streams": {
                JSONArray a = catalog.getJSONArray("movies");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject mv = a.getJSONObject(i);
                    if (cat != null && !cat.equals(mv.getString("category_id"))) continue;
                    out.put(new JSONObject().put("num", i + 1).put("name", mv.getString("name")).put("stream_type", "movie")
                            .put("stream_id", mv.getInt("stream_id")).put("stream_icon", img("movie", mv.getInt("stream_id")))
                            .put("rating", mv.getString("rating")).put("category_id", mv.getString("category_id"))
                            .put("container_extension", mv.getString("container_extension")).put("added", mv.getString("added")));
                }
                return out;
            }
            case "get_series": {
                JSONArray a = catalog.getJSONArray("series");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject s = a.getJSONObject(i);
                    if (cat != null && !cat.equals(s.getString("category_id"))) continue;
                    out.put(seriesInfo(s).put("num", i + 1).put("series_id", s.getInt("series_id")));
                }
                return out;
            }
            case "get_vod_info": {
                JSONObject mv = find("movies", "stream_id", q.getOrDefault("vod_id", ""));
                if (mv == null) return new JSONObject();
                int id = mv.getInt("stream_id"), secs = mv.getInt("duration_secs");
                JSONObject info = new JSONObject().put("name", mv.getString("name")).put("movie_image", img("movie", id))
                        .put("cover_big", img("movie", id)).put("plot", mv.getString("plot")).put("cast", mv.getString("cast"))
                        .put("director", mv.getString("director")).put("genre", mv.getString("genre"))
                        .put("releasedate", mv.getString("releasedate")).put("duration_secs", secs).put("duration", duration(secs))
                        .put("rating", mv.getString("rating")).put("backdrop_path", new JSONArray());
                JSONObject data = new JSONObject().put("stream_id", id).put("name", mv.getString("name"))
                        .put("container_extension", mv.getString("container_extension")).put("category_id", mv.getString("category_id"));
                return new JSONObject().put("info", info).put("movie_data", data);
            }
            case "get_series_info": {
                JSONObject s = find("series", "series_id", q.getOrDefault("series_id", ""));
                if (s == null) return new JSONObject();
                JSONArray seasons = new JSONArray(), src = s.getJSONArray("seasons");
                JSONObject episodes = new JSONObject();
                for (int i = 0; i < src.length(); i++) {
                    JSONObject season = src.getJSONObject(i);
                    int n = season.getInt("season_number");
                    seasons.put(new JSONObject().put("season_number", n).put("name", "Temporada " + n).put("cover", img("season", s.getInt("series_id") * 10 + n)));
                    JSONArray eps = new JSONArray(), es = season.getJSONArray("episodes");
                    for (int e = 0; e < es.length(); e++) {
                        JSONObject ep = es.getJSONObject(e);
                        int secs = ep.getInt("duration_secs");
                        JSONObject info = new JSONObject().put("duration_secs", secs).put("duration", duration(secs))
                                .put("plot", "Temporada " + n + ", episódio " + ep.getInt("episode_num") + " de " + s.getString("name") + ".")
                                .put("movie_image", img("ep", ep.getString("id")));
                        eps.put(new JSONObject().put("id", ep.getString("id")).put("episode_num", ep.getInt("episode_num"))
                                .put("title", ep.getString("title")).put("container_extension", ep.getString("container_extension"))
                                .put("season", n).put("info", info));
                    }
                    episodes.put(String.valueOf(n), eps);
                }
                return new JSONObject().put("seasons", seasons).put("info", seriesInfo(s)).put("episodes", episodes);
            }
            // Titles and descriptions go out as plain text here, whereas real player_api.php
            // servers Base64-encode them in get_short_epg listings.
            case "get_short_epg": {
                JSONObject c = find("live_streams", "stream_id", q.getOrDefault("stream_id", ""));
                if (c != null) epg(c, out);
                return new JSONObject().put("epg_listings", out);
            }
            default: return out;
        }
    }

    private JSONArray categories(String list) throws Exception {
        JSONArray out = new JSONArray(), a = catalog.getJSONArray(list);
        for (int i = 0; i < a.length(); i++) {
            JSONObject c = a.getJSONObject(i);
            out.put(new JSONObject().put("category_id", c.getString("category_id")).put("category_name", c.getString("category_name")).put("parent_id", 0));
        }
        return out;
    }

    private JSONObject seriesInfo(JSONObject s) throws Exception {
        return new JSONObject().put("name", s.getString("name")).put("cover", img("series", s.getInt("series_id")))
                .put("plot", s.getString("plot")).put("cast", s.getString("cast")).put("genre", s.getString("genre"))
                .put("releaseDate", s.getString("releaseDate")).put("rating", s.getString("rating"))
                .put("backdrop_path", new JSONArray()).put("category_id", s.getString("category_id"));
    }

    /** One-hour slots: the one before now, the one on air and the next three; titles cycle through the channel's list. */
    private static void epg(JSONObject channel, JSONArray out) throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray titles = channel.getJSONArray("epg");
        long hour = System.currentTimeMillis() / 3_600_000L;
        for (long h = hour - 1; h <= hour + 3; h++) {
            long start = h * 3600, stop = start + 3600;
            String title = titles.getString((int) (h % titles.length()));
            out.put(new JSONObject().put("id", channel.getInt("stream_id") + "" + h).put("epg_id", channel.getInt("stream_id"))
                    .put("title", title).put("lang", "pt").put("start", fmt.format(new Date(start * 1000)))
                    .put("end", fmt.format(new Date(stop * 1000))).put("description", title + " em " + channel.getString("name") + ".")
                    .put("channel_id", channel.getString("epg_channel_id"))
                    .put("start_timestamp", String.valueOf(start)).put("stop_timestamp", String.valueOf(stop)));
        }
    }
}
