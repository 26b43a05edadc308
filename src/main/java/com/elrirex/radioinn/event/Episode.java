/*
 * Bus event announcing that episodes were deleted; the no-argument form leaves episodeId at
 * DELETE_BUNDLE.
 */
package com.elrirex.radioinn.event;

public class Episode {

    public static class Deleted {

        public static final int DELETE_BUNDLE = -1;

        public int episodeId = DELETE_BUNDLE;

        public Deleted() {
        }

        public Deleted(final int id) {
            episodeId = id;
        }
    }

}
