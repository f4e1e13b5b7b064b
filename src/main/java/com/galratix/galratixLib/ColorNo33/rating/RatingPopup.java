/*
 * Shows a rating prompt over a RelativeLayout found by id and records the user's choice in default
 * SharedPreferences under askForRatingDate. show stores its arguments and posts showRunnable,
 * waiting for a pre-draw pass if the anchor is not laid out yet. showRunnable inflates the popup,
 * wires its buttons and, for the "4m" variant, starts blinkRunnable. The first yes switches to a
 * second question, and only the second yes closes it. Every dismissal stops the blink and stores
 * today's date or -1, which getDaysSinceRating turns into a day count.
 */
package com.galratix.galratixLib.ColorNo33.rating;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;
import com.galratix.galratixLib.ColorNo33.files.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RatingPopup {
        private Activity activity;
        /**
         * Replaced on every run of showRunnable. The dismiss methods act on whichever window was
         * built last, so they need showRunnable to have run at least once.
         */
        private PopupWindow popupWindow;
        private int anchorViewId;
        private int backgroundResId;
        private String htmlText;
        private String variant;
        private TextView messageView;
        /**
         * Blink phase: 0 means the next tick shows the a1 background, and 1 means it shows a2.
         */
        private int frameIndex;
        /**
         * Bound to the looper of the thread that builds the RatingPopup, normally the UI thread,
         * and every runnable here runs on that thread.
         */
        private Handler handler = new Handler();
        private TableLayout table1;
        private TableLayout table2;
        /**
         * Kept from show so the runnable, which may run later, can apply them to the message view.
         */
        private int tagValue;
        private int textSize;

        private int answer = -1; // -1: 最初の確認、1: 2回目の確認を表示中

        public RatingPopup(Activity activity) {
            this.activity = activity;
        }

        private void saveRatingDate(String value) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putString("askForRatingDate", value);
            // commit writes synchronously, so the value is stored before the method returns.
            // Stored values are either a date from AppUtils.getDateString or "-1".
            editor.commit();
        }


        //ポップアップを生成して表示する
        private Runnable showRunnable =
                new Runnable() {
                    public void run() {
                        // The anchor is looked up again when the runnable runs, since the post may
                        // outlive layout changes; with no anchor, nothing is shown.
                        RelativeLayout anchorView = (RelativeLayout) activity.findViewById(anchorViewId);
                        if (anchorView == null) {
                            return;
                        }

                        // The popup takes the anchor's full size; both values are 0 if the anchor
                        // has not been laid out.
                        final int maxWidth = anchorView.getWidth();
                        final int maxHeight = anchorView.getHeight();

                        // An earlier prompt still on screen is closed before its window is replaced.
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        popupWindow = new PopupWindow(activity);

                        LayoutInflater inflater = activity.getLayoutInflater();
                        final View popupView =
                                inflater.inflate(R.layout.ask_for_rating_popup, null);

                        popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nothing, null));
                        // Returning false lets every touch go on to the popup's normal handling.
                        popupWindow.setTouchInterceptor(
                                new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return false;
                                    }
                                });
                        backgroundResId = R.drawable.explain999_util_4m_a1;
                        messageView = (TextView) popupView.findViewById(R.id.tx4m);
                        // Tag and text size come from show; setTextSize with a plain number uses
                        // scaled-pixel units.
                        messageView.setTag(tagValue);
                        messageView.setTextSize(textSize);
                        setMessage(htmlText);


                        if (variant.equals("4m")) {
                            // Restarting at 0 makes the first blink tick show the a1 background
                            // for 1000 ms.
                            frameIndex = 0;
                            //二重に動かないよう、先にハンドラからRunnableを削除してから登録する
                            handler.removeCallbacks(blinkRunnable);
                            handler.postDelayed(blinkRunnable, 100);
                        }
                        table1 = (TableLayout)popupView.findViewById(R.id.tbl1);
                        table2 = (TableLayout)popupView.findViewById(R.id.tbl2);
                        // Each newly built popup starts with table 1 visible, matching the answer
                        // of -1 set in show.
                        switchTable(1);

                        Button button = (Button) popupView.findViewById(R.id.bYes);
                        button.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onYes();
                                    }
                                });

                        button = (Button) popupView.findViewById(R.id.bLater);
                        button.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        remindLater();
                                    }
                                });

                        button = (Button) popupView.findViewById(R.id.bNo);
                        button.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismissNo();
                                    }
                                });
                        button = (Button) popupView.findViewById(R.id.bMail);
                        button.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismissAfterMail();
                                    }
                                });
                        // bYes2 shares onYes with bYes, so which step runs depends on answer, not
                        // on the button pressed.
                        button = (Button) popupView.findViewById(R.id.bYes2);
                        button.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onYes();
                                    }
                                });

                        popupWindow.setContentView(popupView);
                        popupWindow.setHeight(maxHeight);
                        popupWindow.setWidth(maxWidth);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setFocusable(true);
                        popupWindow.setAnimationStyle(R.style.PopupAnimation);
                        // Shown centered over the anchor at the anchor's own size, so it covers
                        // it.
                        popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

                    }
                };
        /**
         * INVISIBLE rather than GONE keeps the hidden table's space in the layout.
         */
        private void switchTable(int tableNo) {
            if (tableNo == 1) {
                table1.setVisibility(View.VISIBLE);
                table2.setVisibility(View.INVISIBLE);
            } else {
                table1.setVisibility(View.INVISIBLE);
                table2.setVisibility(View.VISIBLE);
            }
        }
        public void setMessage(String message) {
            // Html.fromHtml turns simple markup into styled text. messageView is assigned in
            // showRunnable, so this only works after the popup has been built.
            messageView.setText(Html.fromHtml(message));
        }
        public void show(String variant, String htmlText, int textSize, int anchorViewId, int tagValue) {
            if (activity == null) {
                return;
            }
            // Each call restarts at the first question, even if a previous prompt was on its
            // second.
            answer = -1;
            this.anchorViewId = anchorViewId;
            this.htmlText = htmlText;
            this.variant = variant;
            this.textSize = textSize;
            this.tagValue = tagValue;
            RelativeLayout anchorView = (RelativeLayout) activity.findViewById(anchorViewId);
            if (anchorView == null) {
                return;
            }

            int width = anchorView.getWidth();
            int height = anchorView.getHeight();

            // A zero size or a hidden anchor means layout is not finished, so showing waits for a
            // pre-draw pass. Otherwise showRunnable is posted at once, after dropping any pending
            // post, so only one popup is built.
            if (width != 0 && height != 0 && anchorView.isShown()) {
                handler.removeCallbacks(showRunnable);
                handler.postDelayed(showRunnable, 0);
            } else {
                //まだ表示されていなければ、描画直前に表示し直す
                anchorView.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // Each pre-draw pass reposts showRunnable after dropping any
                                // pending one, so at most one is queued. The listener then removes
                                // itself, but it stays if the anchor can no longer be found;
                                // returning true lets the frame draw.
                                handler.removeCallbacks(showRunnable);
                                handler.postDelayed(showRunnable, 0);
                                RelativeLayout anchorView = (RelativeLayout) activity.findViewById(RatingPopup.this.anchorViewId);
                                if (anchorView == null) {
                                    return true;
                                }
                                anchorView.getViewTreeObserver().removeOnPreDrawListener(this);
                                return true;
                            }
                        });
            }
        }

        /**
         * Stores today's date, so getDaysSinceRating counts up from 0 again.
         */
        public void remindLater() {
            handler.removeCallbacks(blinkRunnable);
            popupWindow.dismiss();
            saveRatingDate(AppUtils.getDateString());
        }

        /**
         * Has the same effect as remindLater: the prompt closes and today's date is stored.
         */
        public void dismissAfterMail() {
            handler.removeCallbacks(blinkRunnable);
            popupWindow.dismiss();
            saveRatingDate(AppUtils.getDateString());
        }

        public void dismissNo() {
            handler.removeCallbacks(blinkRunnable);
            popupWindow.dismiss();
            // Storing "-1" makes getDaysSinceRating return -1 from then on.
            saveRatingDate("-1");
        }

        //4mの場合、背景を交互に切り替える
        private Runnable blinkRunnable =
                new Runnable() {
                    public void run() {
                        int delay;
                        if (messageView != null) {
                            // Alternates a2 for 400 ms with a1 for 1000 ms, a 1400 ms cycle. A
                            // tick reposts itself only while the popup is showing, so dismissing
                            // ends the loop.
                            if (frameIndex == 1) {
                                backgroundResId = R.drawable.explain999_util_4m_a2;
                                frameIndex = 0;
                                delay = 400;
                            } else {
                                backgroundResId = R.drawable.explain999_util_4m_a1;
                                frameIndex = 1;
                                delay = 1000;
                            }
                            try {
                                if (popupWindow != null && popupWindow.isShowing()) {
                                    messageView.setBackgroundResource(backgroundResId);
                                    RelativeLayout anchorView = (RelativeLayout) activity.findViewById(anchorViewId);
                                    // If an exception is thrown here it is printed and the
                                    // blinking stops, because the repost comes after these calls.
                                    popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
                                    handler.postDelayed(this, delay);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };

        public void onYes() {
            // The first yes (answer -1) swaps in the second question's text and table and sets
            // answer to 1. A later yes closes the popup, stops the blink and stores -1, but only
            // if the popup is still showing.
            if (answer == -1) {
                setMessage(activity.getString(R.string.explain_rate_yesNo4m_q_rate2));
                switchTable(2);
                answer = 1;
            } else {
                if (popupWindow.isShowing()) {
                    handler.removeCallbacks(blinkRunnable);
                    popupWindow.dismiss();
                    saveRatingDate("-1");
                }
            }
        }
        public long getDaysSinceRating() {
            // The default "10" stands for a value never saved and is returned as 10 days.
            String askForRatingDate = PreferenceManager.getDefaultSharedPreferences(activity).getString("askForRatingDate","10");
            long daysSince = -1;
            if (!askForRatingDate.endsWith("-1")) {// -1の場合はyesを選んだか、二度と聞くなを選んだなので帰り値は-1の固定にする
                if (askForRatingDate.equals("10")) { //初回起動時の値
                    daysSince = 10;
                } else {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    // Read in UTC, which has no daylight saving, so both dates are whole days apart.
                    sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date dateStart = null;
                    try {
                        dateStart = sdf1.parse(askForRatingDate);
                        Date dateOfToday = sdf1.parse(AppUtils.getDateString());
                        // Integer division truncates; the gap is a whole number of days.
                        daysSince = (dateOfToday.getTime() - dateStart.getTime())
                                / (1000 * 60 * 60 * 24);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            return daysSince;
        }
        /**
         * Returns -1 while the first question is up and 1 after the first yes; show resets it to
         * -1.
         */
        public int getAnswer() {
            return answer;
        }
    }
