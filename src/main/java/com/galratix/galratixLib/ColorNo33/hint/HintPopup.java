/*
 * Places a speech-balloon view, inflated from popup_hint, centred in a RelativeLayout of the
 * activity, showing either HTML text or an image, and animates it by alternating two drawables.
 * Each show call goes through addBalloon. It first drops any earlier balloon carrying the same
 * Integer tag, then fills popupView, messageView and imageView, which setMessage, the guide
 * methods and blinkRunnable use afterwards. blinkRunnable reposts itself on the instance's Handler
 * and stops once popupView is detached from its parent. The static helpers remove balloons by tag
 * and keep a per-index shown flag in the default shared preferences.
 */
package com.galratix.galratixLib.ColorNo33.hint;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;

//メッセージの吹き出し。画面の RelativeLayout に追加し、タグの値で取り除く
public class HintPopup {
    private Activity activity;
    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * this object; blinkRunnable and its view changes run there.
     */
    private Handler handler = new Handler();
    private View popupView;
    private TextView messageView;
    private ImageView imageView;
    private int backgroundResId;
    private int imageResId1;
    private int imageResId2;
    /**
     * Shared by the show methods and blinkRunnable: reset to 0 before the first tick, then toggled
     * on each tick to pick the first or second drawable.
     */
    private int frameIndex;

    public HintPopup(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called after a tap has closed the balloon; callers override it.
     */
    public void onClosed() {
    }

    /**
     * Shows htmlText in the balloon inside the RelativeLayout anchorViewId. A balloon already
     * there with the same tagValue is removed first. "left" aligns the text left, anything else
     * centres it; only the "4m" variant blinks.
     */
    public void showMessage(String variant, String align, String htmlText, int anchorViewId, int layoutId, int textSize, boolean closeOnTap, int tagValue) {
        if (!addBalloon(anchorViewId, layoutId, closeOnTap, tagValue)) {
            return;
        }
        // The first frame's background is set at once, so the balloon shows it before the first
        // tick 100 ms later.
        backgroundResId = R.drawable.explain999_util_4m_a1;
        messageView.setBackgroundResource(backgroundResId);
        messageView.setVisibility(View.VISIBLE);
        messageView.setTextSize(textSize);
        // align here and variant below must not be null, since equals is called on them.
        messageView.setGravity(align.equals("left") ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        setMessage(htmlText);
        if (variant.equals("4m")) {
            frameIndex = 0;
            // Removing before posting keeps a single blink chain when a balloon is shown again on
            // the same instance.
            handler.removeCallbacks(blinkRunnable);
            handler.postDelayed(blinkRunnable, 100);
        }
    }

    /**
     * Shows an image balloon that alternates between the two images.
     */
    public void showImage(int layoutId, int imageResId1, int imageResId2, boolean closeOnTap, int tagValue) {
        // The layout id serves both as the container cleared of balloons with tagValue and as the
        // RelativeLayout the new balloon joins.
        if (!addBalloon(layoutId, layoutId, closeOnTap, tagValue)) {
            return;
        }
        this.imageResId1 = imageResId1;
        this.imageResId2 = imageResId2;
        imageView.setImageResource(imageResId1);
        imageView.setVisibility(View.VISIBLE);
        frameIndex = 0;
        handler.removeCallbacks(blinkRunnable);
        handler.postDelayed(blinkRunnable, 100);
    }

    /**
     * Does nothing until a show call has inflated a balloon; the text is parsed as HTML.
     */
    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(Html.fromHtml(message));
        }
    }

    // コメントありの説明画像を吹き出しに添える
    public void showCommentGuide() {
        showGuide(R.drawable.manual008_comment);
    }

    // コメントなしの説明画像を吹き出しに添える
    public void showNoCommentGuide() {
        showGuide(R.drawable.manual009_no_comment);
    }

    private void showGuide(int resId) {
        if (imageView != null) {
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false and adds nothing when there is no activity or no view with anchorViewId;
     * balloons tagged tagValue in layoutId are removed before that lookup, so they are gone even
     * when false is returned.
     */
    private boolean addBalloon(int anchorViewId, int layoutId, final boolean closeOnTap, int tagValue) {
        if (activity == null) {
            return false;
        }
        removePopup(activity, layoutId, tagValue);
        final RelativeLayout anchorView = activity.findViewById(anchorViewId);
        if (anchorView == null) {
            return false;
        }
        // Inflated with the anchor as parent only to resolve layout params, without attaching;
        // addView below attaches it with its own centred params.
        popupView = activity.getLayoutInflater().inflate(R.layout.popup_hint, anchorView, false);
        messageView = popupView.findViewById(R.id.tx4m);
        imageView = popupView.findViewById(R.id.ivHint);
        // The int is boxed to an Integer, which is what removePopup checks with instanceof.
        popupView.setTag(tagValue);
        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With closeOnTap false the balloon still takes the tap but stays.
                if (closeOnTap) {
                    handler.removeCallbacks(blinkRunnable);
                    anchorView.removeView(popupView);
                    onClosed();
                }
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        anchorView.addView(popupView, params);
        return true;
    }

    //4mの場合、背景を交互に切り替える。画像の場合は2枚を交互に表示する
    private Runnable blinkRunnable = new Runnable() {
        public void run() {
            // Ends by itself once the balloon has been removed.
            if (popupView == null || popupView.getParent() == null) {
                return;
            }
            int delay;
            // Timing trace: the first tick finds 0, shows frame one (background a1 or imageResId1)
            // and waits 1000 ms; the next finds 1, shows frame two and waits 400 ms, so frame one
            // stays up longer.
            if (frameIndex == 1) {
                frameIndex = 0;
                delay = 400;
            } else {
                frameIndex = 1;
                delay = 1000;
            }
            // An image-only balloon swaps its images; a balloon whose text is visible swaps the
            // text background instead.
            if (imageView.getVisibility() == View.VISIBLE && messageView.getVisibility() != View.VISIBLE) {
                imageView.setImageResource(frameIndex == 1 ? imageResId1 : imageResId2);
            } else {
                backgroundResId = frameIndex == 1 ? R.drawable.explain999_util_4m_a1 : R.drawable.explain999_util_4m_a2;
                messageView.setBackgroundResource(backgroundResId);
            }
            handler.postDelayed(this, delay);
        }
    };

    /**
     * Removes every balloon with tagValue from the RelativeLayout layoutId.
     */
    public static void removePopup(Activity activity, int layoutId, int tagValue) {
        ViewGroup layout = activity.findViewById(layoutId);
        if (layout == null) {
            return;
        }
        // Walks backwards so that removing a child does not shift the indices still to be visited.
        for (int i = layout.getChildCount() - 1; 0 <= i; i--) {
            Object tag = layout.getChildAt(i).getTag();
            if (tag instanceof Integer && (Integer) tag == tagValue) {
                layout.removeViewAt(i);
            }
        }
    }

    // index ごとに一度だけ表示するためのフラグ
    public static boolean shouldShow(int index, Context context) {
        // True until markShown has stored hintShown<index>; an index never marked reads the
        // default false.
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hintShown" + index, false);
    }

    public static void markShown(int index, Context context) {
        // commit writes synchronously, so a shouldShow call right after sees the flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hintShown" + index, true).commit();
    }
}
