/*
 * Fetches podcast lists for each category through the Retrofit PodcastService, parses them and
 * posts Feed.Podcasts on the event bus. Rank and genre requests return a feed of ids, which getIds
 * extracts and loadDetail looks up in one call; station requests return results directly. Both
 * paths end in onLoaded, which also writes the JSON to FeedCache. Non-success responses and
 * network failures read the cache instead, through FeedCache.loadFromCache, which calls back into
 * onLoaded.
 */
package com.elrirex.radioinn.feeds;

import android.content.Context;
import android.text.TextUtils;

import com.renladex.PodcastClient;
import com.renladex.PodcastService;
import com.elrirex.radioinn.data.Category;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedLoader {

    /**
     * Created lazily on first use by update or loadDetail and then shared by every later call.
     */
    private static PodcastService service;

    public static void updates(final Context context, final ArrayList<Category> categories, final int selected) {
        if (categories != null) {
            for (int i = 0, n = categories.size(); i < n; i++) {
                // Only the selected tab and its direct neighbours read the cache first; with
                // selected 3, positions 2, 3 and 4 do and the rest wait for the network.
                FeedLoader.update(context, i, categories.get(i), Math.abs(selected - i) <= 1);
            }
        }
    }

    public static void update(final Context context, final int position, final Category category, boolean cache) {
        if (service == null) {
            service = PodcastClient.get().create(PodcastService.class);
        }

        // The cached list is posted while the request runs, so the tab fills early; a successful
        // response posts again for the same position.
        if (cache) {
            FeedCache.loadFromCache(context, position, category.name);
        }

        // type 0: ranking, 1: company, 2: genre
        switch (category.type) {
            case Category.TYPE_RANK:
            case Category.TYPE_GENRE:
                (category.type == Category.TYPE_RANK ? service.rank() : service.genre(category.id))
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                // An error status has no body, so it falls back to the cache as
                                // a failure does.
                                if (!response.isSuccessful()) {
                                    FeedCache.loadFromCache(context, position, category.name);
                                    return;
                                }
                                try {
                                    // getIds returns null for JSON without feed.entry, and then
                                    // nothing is loaded or posted.
                                    String[] ids = getIds(response.body().string());
                                    // An empty id list ends here without a cache fallback.
                                    if (ids != null && ids.length > 0) {
                                        loadDetail(context, position, ids, category);
                                    }
                                } catch (IOException e) {
                                    // A failed body read is only logged; unlike an error status it
                                    // does not fall back to the cache.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                FeedCache.loadFromCache(context, position, category.name);
                            }
                        });
                break;
            case Category.TYPE_STATION:
                service.company(category.id).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (!response.isSuccessful()) {
                            FeedCache.loadFromCache(context, position, category.name);
                            return;
                        }
                        try {
                            // Station responses already hold a results array, so they skip the id
                            // lookup.
                            onLoaded(context, position, category.name, response.body().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        FeedCache.loadFromCache(context, position, category.name);
                    }
                });
                break;
        }
    }

    public static void loadDetail(final Context context, final int position, final String[] ids, final Category category) {
        if (service == null) {
            service = PodcastClient.get().create(PodcastService.class);
        }
        // The ids go out as one comma-joined parameter, e.g. {"11","22"} becomes "11,22".
        service.id(TextUtils.join(",", ids)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    FeedCache.loadFromCache(context, position, category.name);
                    return;
                }
                try {
                    onLoaded(context, position, category.name, response.body().string());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                FeedCache.loadFromCache(context, position, category.name);
            }
        });
    }

    /**
     * Keeps only results entries whose wrapperType is "track". Missing or malformed JSON throws
     * JSONException, which is logged and posts nothing.
     */
    public static void onLoaded(final Context context, final int position, final String cacheId, final String json) {
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                ArrayList<Podcast> podcasts = new ArrayList<>();
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        if (item.has("wrapperType") && "track".equals(item.getString("wrapperType"))) {
                            podcasts.add(new Podcast(item));
                        }
                    }
                    // Stored under the category name whenever results is non-empty, even if no
                    // entry was a track.
                    FeedCache.cache(context, cacheId, json);
                }
                // An empty list is never posted, so subscribers keep whatever they showed before.
                if (podcasts != null && podcasts.size() > 0) {
                    EventBus.post(new Feed.Podcasts(position, podcasts));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads feed.entry[i].id.attributes["im:id"] into slot i. If an entry lacks one of these keys,
     * the exception is logged and the array is returned with that slot and all later ones still
     * null.
     */
    public static String[] getIds(String json) {
        String[] ids = null;
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                jsonObject = jsonObject.getJSONObject("feed");
                JSONArray jsonArray = jsonObject.getJSONArray("entry");
                if (jsonArray != null && jsonArray.length() > 0) {
                    ids = new String[jsonArray.length()];
                    for (int i = 0, n = jsonArray.length(); i < n; i++) {
                        JSONObject id = jsonArray.getJSONObject(i).getJSONObject("id");
                        if (id != null && id.getJSONObject("attributes") != null) {
                            ids[i] = id.getJSONObject("attributes").getString("im:id");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }
}
