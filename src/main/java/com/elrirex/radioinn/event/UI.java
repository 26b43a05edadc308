/*
 * Value holders posted on the event bus to carry UI state between components, such as list opacity
 * or whether the player sheet is open and which page it shows. PlayListStatusChanged has no
 * fields, so its type alone is the signal.
 */
package com.elrirex.radioinn.event;

import com.elrirex.radioinn.data.EpisodeTrack;

public class UI {

    public static class ListOpacity {

        public int alpha;

        public ListOpacity(int alpha) {
            this.alpha = alpha;
        }
    }

    public static class PlayerInit {

        public EpisodeTrack track;

        public PlayerInit(final EpisodeTrack track) {
            this.track = track;
        }
    }

    public static class PlayerSheet {

        public boolean open;

        public PlayerSheet(final boolean open) {
            this.open = open;
        }
    }

    public static class PlayerPageChanged {

        public int page;

        public PlayerPageChanged(final int page) {
            this.page = page;
        }
    }

    public static class PlayListStatusChanged {

    }
}
