package com.renladex;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Each request carries Cache-Control max-age=259200, so a cached response up to 259200 seconds (3
 * days) old may be reused.
 */
public interface PodcastService {

    // 애플 id 로 검색
    @Headers("Cache-Control: max-age=259200")
    @GET("lookup")
    Call<ResponseBody> id(@Query("id")String podcastIds);

    // 애플 id 에 해당하는 팟캐스트 목록
    @Headers("Cache-Control: max-age=259200")
    @GET("lookup?entity=podcast&limit=120")
    Call<ResponseBody> company(@Query("id")String artistId);

    // 애플 순위
    @Headers("Cache-Control: max-age=259200")
    @GET("kr/rss/toppodcasts/limit=84/json") // 한국
    Call<ResponseBody> rank();

    // 애플 장르별
    @Headers("Cache-Control: max-age=259200")
    @GET("kr/rss/toppodcasts/limit=57/genre={genre}/json") // 한국
    Call<ResponseBody> genre(@Path("genre")String genreId);
}
