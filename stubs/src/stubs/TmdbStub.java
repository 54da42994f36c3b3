// Stand-in for the TMDB API (v3), which can't be had here: search, details with credits and a
// person's movie credits, all computed from data/tmdb.json.
// Image paths are left out: the images live on TMDB's own image host, which can't be had here.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TmdbStub implements StubServers.Handler {
    private static final Pattern ITEM = Pattern.compile("/3/(movie|tv)/(\\d+)(/credits)?");
    private static final Pattern PERSON = Pattern.compile("/3/person/(\\d+)/movie_credits");
    private final JSONObject data;
    private final String apiKey;

    public TmdbStub(Path dataDir) throws Exception {
        data = new JSONObject(StubServers.read(dataDir.resolve("tmdb.json")));
        apiKey = data.getString("api_key");
    }

    public String apiKey() { return apiKey; }

    @Override
    public void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = StubServers.query(ex);
        String path = ex.getRequestURI().getPath(), auth = ex.getRequestHeaders().getFirst("Authorization");
        // TMDB's Bearer scheme takes a separate read access token, whereas this stub accepts the
        // same v3 key in either place.
        if (!apiKey().equals(q.get("api_key")) && !("Bearer " + apiKey()).equals(auth)) {
            StubServers.json(ex, 401, new JSONObject().put("status_code", 7).put("status_message", "Invalid API key"));
            return;
        }
        Matcher item = ITEM.matcher(path), person = PERSON.matcher(path);
        JSONObject answer = null;
        if (path.equals("/3/search/movie") || path.equals("/3/search/tv")) {
            boolean tv = path.endsWith("tv");
            List<String> words = Arrays.asList(norm(q.getOrDefault("query", "")).split(" "));
            JSONArray results = new JSONArray(), all = data.getJSONArray(tv ? "tv" : "movies");
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                // Unlike TMDB's search, which also returns looser matches and splits results into
                // pages, a title matches here only when every query word appears in it as a whole
                // word after accents, case and punctuation are folded away, and all matches come
                // back as a single page.
                if (!words.get(0).isEmpty() && Arrays.asList(norm(o.getString(tv ? "name" : "title")).split(" ")).containsAll(words))
                    results.put(summary(o, tv));
            }
            answer = new JSONObject().put("page", 1).put("results", results).put("total_results", results.length()).put("total_pages", 1);
        } else if (item.matches()) {
            boolean tv = item.group(1).equals("tv");
            JSONObject o = byId(data.getJSONArray(tv ? "tv" : "movies"), item.group(2));
            if (o != null && item.group(3) != null) {
                // TMDB's credits responses also carry a crew array, while this stub returns cast
                // only, here, in credits appended to details, and in a person's movie credits.
                answer = new JSONObject().put("id", o.getInt("id")).put("cast", cast(o));
            } else if (o != null) {
                answer = summary(o, tv);
                if (q.getOrDefault("append_to_response", "").contains("credits"))
                    answer.put("credits", new JSONObject().put("cast", cast(o)));
            }
        } else if (person.matches() && byId(data.getJSONArray("people"), person.group(1)) != null) {
            JSONArray credits = new JSONArray(), movies = data.getJSONArray("movies");
            for (int i = 0; i < movies.length(); i++) {
                JSONObject mv = movies.getJSONObject(i);
                JSONArray c = mv.getJSONArray("cast");
                for (int j = 0; j < c.length(); j++) {
                    if (!String.valueOf(c.getJSONArray(j).getInt(0)).equals(person.group(1))) continue;
                    credits.put(new JSONObject().put("id", mv.getInt("id")).put("title", mv.getString("title"))
                            .put("release_date", mv.getString("release_date")).put("poster_path", mv.opt("poster_path"))
                            .put("character", c.getJSONArray(j).getString(1)));
                }
            }
            answer = new JSONObject().put("id", Integer.parseInt(person.group(1))).put("cast", credits);
        }
        if (answer == null) answer = new JSONObject().put("status_code", 34).put("status_message", "The resource you requested could not be found.");
        StubServers.json(ex, answer.has("status_code") ? 404 : 200, answer);
    }

    private static String norm(String s) {
        String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    private static JSONObject byId(JSONArray a, String id) throws Exception {
        for (int i = 0; i < a.length(); i++) if (String.valueOf(a.getJSONObject(i).getInt("id")).equals(id)) return a.getJSONObject(i);
        return null;
    }

    private static JSONObject summary(JSONObject o, boolean tv) throws Exception {
        String name = tv ? "name" : "title", date = tv ? "first_air_date" : "release_date";
        return new JSONObject().put("id", o.getInt("id")).put(name, o.getString(name)).put("overview", o.getString("overview"))
                .put("poster_path", o.opt("poster_path")).put("backdrop_path", o.opt("backdrop_path")).put(date, o.getString(date));
    }

    private JSONArray cast(JSONObject o) throws Exception {
        JSONArray out = new JSONArray(), c = o.getJSONArray("cast");
        for (int i = 0; i < c.length(); i++) {
            JSONObject p = byId(data.getJSONArray("people"), String.valueOf(c.getJSONArray(i).getInt(0)));
            out.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")).put("character", c.getJSONArray(i).getString(1))
                    .put("profile_path", p.opt("profile_path")).put("order", i));
        }
        return out;
    }
}
