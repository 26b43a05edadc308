/*
 * Stand-in for the messenger link SDK's exception, which no package registry serves: thrown when
 * a link message cannot be made from what it was given.
 */
package com.kakao;

public class KakaoParameterException extends Exception {

    public KakaoParameterException(String message) {
        super(message);
    }
}
