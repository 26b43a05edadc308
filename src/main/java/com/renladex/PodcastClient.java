package com.renladex;

import retrofit2.Retrofit;

/**
 * The one Retrofit for PodcastService. It is made on first use and made again when the server
 * address has changed since.
 */
public class PodcastClient {

    private static Retrofit sRetrofit;
    private static String sServer;

    /**
     * The server address, ending with "/". The "radioinn.server" system property points runs and
     * tests at another server; without it this is the iTunes address.
     */
    public static String server() {
        return System.getProperty("radioinn.server", "https://itunes.apple.com/");
    }

    public static synchronized Retrofit get() {
        String server = server();
        if (sRetrofit == null || !server.equals(sServer)) {
            sRetrofit = new Retrofit.Builder().baseUrl(server).build();
            sServer = server;
        }
        return sRetrofit;
    }
}
