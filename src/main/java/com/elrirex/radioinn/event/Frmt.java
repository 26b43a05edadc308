/*
 * Event types without fields; subscribers tell them apart by class.
 */
package com.elrirex.radioinn.event;

public class Frmt {

    public static class Discover {

    }

    public static class MyEpisode {

    }

    public static class MyPodcast {

    }
}
