/*
 * Stand-in for the messenger link SDK's message builder, which no package registry serves: it
 * builds the link message as a kakaolink:// address whose query parameters carry the text, the
 * image and the app button it was given.
 */
package com.kakao;

import android.net.Uri;
import android.text.TextUtils;

public class KakaoTalkLinkMessageBuilder {

    private static final String SCHEME = "kakaolink";
    private static final String HOST   = "send";

    private String mText;
    private String mImageUrl;
    private int mImageWidth;
    private int mImageHeight;
    private String mAppButton;

    KakaoTalkLinkMessageBuilder() {
    }

    public KakaoTalkLinkMessageBuilder addImage(String url, int width, int height)
            throws KakaoParameterException {
        if (TextUtils.isEmpty(url)) {
            throw new KakaoParameterException("image url is empty");
        }
        if (width <= 0 || height <= 0) {
            throw new KakaoParameterException("image size " + width + "x" + height);
        }
        mImageUrl = url;
        mImageWidth = width;
        mImageHeight = height;
        return this;
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        if (TextUtils.isEmpty(text)) {
            throw new KakaoParameterException("text is empty");
        }
        mText = text;
        return this;
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String text) throws KakaoParameterException {
        if (TextUtils.isEmpty(text)) {
            throw new KakaoParameterException("button text is empty");
        }
        mAppButton = text;
        return this;
    }

    /**
     * The message must hold a text or an image.
     */
    public String build() throws KakaoParameterException {
        if (mText == null && mImageUrl == null) {
            throw new KakaoParameterException("message has neither text nor image");
        }
        Uri.Builder uri = new Uri.Builder().scheme(SCHEME).authority(HOST);
        if (mText != null) {
            uri.appendQueryParameter("text", mText);
        }
        if (mImageUrl != null) {
            uri.appendQueryParameter("image", mImageUrl)
               .appendQueryParameter("image_width", Integer.toString(mImageWidth))
               .appendQueryParameter("image_height", Integer.toString(mImageHeight));
        }
        if (mAppButton != null) {
            uri.appendQueryParameter("app_button", mAppButton);
        }
        return uri.build().toString();
    }
}
