/*
 * Stand-in for the jumping text library, which no package registry serves: it makes chosen
 * characters of a TextView (or three dots appended to it) jump, through spans whose vertical shift
 * one ValueAnimator drives, and stopJumping puts the original text back.
 */
package com.jumpingbeans;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

public class JumpingBeans {

    private static final String DOTS     = "...";
    private static final String ELLIPSIS = "\u2026";

    private static final int DEFAULT_LOOP_DURATION = 1300;
    /**
     * Each character is in the air for this part of a loop, and rests the rest of it.
     */
    private static final float JUMP_FRACTION = 1f / 3f;

    private final TextView mTextView;
    private final CharSequence mOriginalText;
    private final JumpingSpan[] mSpans;
    private final ValueAnimator mAnimator;

    private JumpingBeans(TextView textView, CharSequence originalText, JumpingSpan[] spans,
                         ValueAnimator animator) {
        mTextView = textView;
        mOriginalText = originalText;
        mSpans = spans;
        mAnimator = animator;
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    /**
     * Cancels the animation and, when the view still shows the jumping text, gives it back the
     * text it had before. Calling it again does nothing more.
     */
    public void stopJumping() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        CharSequence shown = mTextView.getText();
        if (mSpans.length > 0 && shown instanceof Spanned
                && ((Spanned) shown).getSpanStart(mSpans[0]) >= 0) {
            mTextView.setText(mOriginalText);
        }
    }

    public static class Builder {

        private final TextView mTextView;
        private final CharSequence mOriginalText;
        private CharSequence mText;
        private int mStart;
        private int mEnd;
        private boolean mIsWave = true;
        private int mWavePerCharDelay = -1;
        private int mLoopDuration = DEFAULT_LOOP_DURATION;
        private int mRepeatCount = ValueAnimator.INFINITE;

        Builder(TextView textView) {
            mTextView = textView;
            mOriginalText = textView.getText();
            mText = mOriginalText;
        }

        /**
         * Jumps three dots put after the text, in place of any dots or ellipsis it ends with.
         */
        public Builder appendJumpingDots() {
            CharSequence text = mOriginalText;
            String plain = text.toString();
            if (plain.endsWith(DOTS)) {
                text = text.subSequence(0, text.length() - DOTS.length());
            } else if (plain.endsWith(ELLIPSIS)) {
                text = text.subSequence(0, text.length() - ELLIPSIS.length());
            }
            mText = new SpannableStringBuilder(text).append(DOTS);
            mStart = mText.length() - DOTS.length();
            mEnd = mText.length();
            return this;
        }

        /**
         * Jumps the characters from start (inclusive) to end (exclusive) of the text.
         */
        public Builder makeTextJump(int start, int end) {
            if (start < 0 || end > mText.length() || start > end) {
                throw new IllegalArgumentException("range " + start + ".." + end
                        + " is outside the text of length " + mText.length());
            }
            mStart = start;
            mEnd = end;
            return this;
        }

        public Builder setIsWave(boolean isWave) {
            mIsWave = isWave;
            return this;
        }

        public Builder setWavePerCharDelay(int milliseconds) {
            mWavePerCharDelay = milliseconds;
            return this;
        }

        public Builder setLoopDuration(int milliseconds) {
            mLoopDuration = milliseconds;
            return this;
        }

        /**
         * How many times the loop runs again after the first one; ValueAnimator.INFINITE (the
         * default) never stops.
         */
        public Builder setRepeatCount(int repeatCount) {
            mRepeatCount = repeatCount;
            return this;
        }

        /**
         * Shows the text with its jumping spans and starts the animation.
         */
        public JumpingBeans build() {
            SpannableString text = new SpannableString(mText);
            final JumpingSpan[] spans = new JumpingSpan[mEnd - mStart];
            for (int i = 0; i < spans.length; i++) {
                spans[i] = new JumpingSpan();
                text.setSpan(spans[i], mStart + i, mStart + i + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mTextView.setText(text);

            ValueAnimator animator = null;
            if (spans.length > 0 && mLoopDuration > 0) {
                int perCharDelay = 0;
                if (mIsWave) {
                    perCharDelay = (mWavePerCharDelay >= 0) ? mWavePerCharDelay
                            : (int) (mLoopDuration * JUMP_FRACTION / spans.length);
                }
                final float phaseStep = (float) perCharDelay / mLoopDuration;
                final TextView textView = mTextView;

                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(mLoopDuration);
                animator.setInterpolator(new LinearInterpolator());
                animator.setRepeatCount(mRepeatCount);
                animator.setRepeatMode(ValueAnimator.RESTART);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float fraction = (Float) animation.getAnimatedValue();
                        for (int i = 0; i < spans.length; i++) {
                            spans[i].setPhase(fraction - i * phaseStep);
                        }
                        textView.invalidate();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        for (JumpingSpan span : spans) {
                            span.setPhase(1f);
                        }
                        textView.invalidate();
                    }
                });
                animator.start();
            }

            return new JumpingBeans(mTextView, mOriginalText, spans, animator);
        }
    }

    /**
     * Lifts one character by up to a third of the text size.
     */
    private static class JumpingSpan extends MetricAffectingSpan {

        private float mLift;

        /**
         * The phase is the place in the loop, wrapped into [0, 1); the character rises and falls
         * back during the first JUMP_FRACTION of it.
         */
        void setPhase(float phase) {
            float wrapped = phase - (float) Math.floor(phase);
            mLift = (wrapped < JUMP_FRACTION)
                    ? (float) Math.sin(Math.PI * wrapped / JUMP_FRACTION) : 0f;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.baselineShift -= (int) (paint.getTextSize() * mLift / 3);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // The lift does not change the character's width.
        }
    }
}
