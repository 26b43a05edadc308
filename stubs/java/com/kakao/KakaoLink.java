/*
 * Stand-in for the messenger link SDK, which no package registry serves: it makes message
 * builders and sends a built message by starting the messenger app's view intent.
 */
package com.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kakao.helper.TalkProtocol;

public class KakaoLink {

    private KakaoLink() {
    }

    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        if (context == null) {
            throw new KakaoParameterException("no context");
        }
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    /**
     * Starts the messenger app with the message. A context that is not an activity starts it in a
     * new task.
     */
    public void sendMessage(String linkMessage, Context context) throws KakaoParameterException {
        Intent intent = TalkProtocol.createKakakoTalkLinkIntent(context, linkMessage);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
