/*
 * Stand-in for the messenger link SDK's protocol helper, which no package registry serves: it
 * turns a built link message into the view intent for the messenger app.
 */
package com.kakao.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TalkProtocol {

    private static final String TALK_PACKAGE = "com.kakao.talk";

    private TalkProtocol() {
    }

    /**
     * An ACTION_VIEW intent on the message address, with the sending app's package added as the
     * "appid" parameter, addressed to the messenger app's package.
     */
    public static Intent createKakakoTalkLinkIntent(Context context, String linkMessage) {
        Uri uri = Uri.parse(linkMessage).buildUpon()
                     .appendQueryParameter("appid", context.getPackageName())
                     .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(TALK_PACKAGE);
        return intent;
    }
}
