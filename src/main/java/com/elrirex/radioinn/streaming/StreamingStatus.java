/*
 * Codes and the action name for streaming broadcasts: STATUS_ADD for newly stored episodes,
 * STATUS_REFRESH for updated details.
 */
package com.elrirex.radioinn.streaming;

public class StreamingStatus {

    public static final int STATUS_ADD = 100;
    public static final int STATUS_REFRESH = 200;

    public static final String BROADCAST_STATUS_CHANGED = "STREAMING_STATUS_CHANGED";
}
