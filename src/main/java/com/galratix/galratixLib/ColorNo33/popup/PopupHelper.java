/*
 * Shows a PopupWindow over a RelativeLayout anchor, sized as a fraction of the anchor and placed
 * by gravity. showAtLayoutId records the anchor id and posts showPopupTask once the anchor has a
 * size and is shown. If the anchor is not yet laid out, it waits for a pre-draw pass first.
 * setContentView must be called before showing. A null activity leaves popupWindow null, so
 * setFocusable then fails. On dismissal the listener may show the AlertDialog, and it always calls
 * the onPopupDismissed hook, which subclasses can override.
 */
package com.galratix.galratixLib.ColorNo33.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.galratix.ColorNo33_castle.R;

//ポップアップを実現するためのクラス。指定したレイアウトをアンカーにして表示する
public class PopupHelper {

    private Activity activity;
    private Handler handler = new Handler();
    private PopupWindow popupWindow;
    private AlertDialog dialog;
    private View contentView;
    private int anchorId;
    private int gravity = Gravity.BOTTOM;
    /**
     * The ratios scale the anchor size. Any ratio at or below zero switches the popup to
     * WRAP_CONTENT in both directions.
     */
    private double portraitHeightRatio = 0.9;
    private double landscapeHeightRatio = 0.9;
    private double portraitWidthRatio = 0.9;
    private double landscapeWidthRatio = 0.9;
    /**
     * Static, so the flag is shared by every instance.
     */
    public static boolean visible;
    private boolean focusable = false;
    private boolean dialogOnDismiss = false;
    private Runnable showPopupTask = new Runnable() {
        @Override
        public void run() {
            // The anchor is looked up by id when the task runs. The assignment to RelativeLayout
            // throws ClassCastException if the view is another type.
            RelativeLayout anchor = activity.findViewById(anchorId);
            if (anchor == null) return;
            int anchorWidth = anchor.getWidth();
            int anchorHeight = anchor.getHeight();
            popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nothing, null));
            popupWindow.setContentView(contentView);

            if(0.0 < landscapeHeightRatio && 0.0 < landscapeWidthRatio &&
                    0.0 < portraitHeightRatio && 0.0 < portraitWidthRatio){
                // Portrait means narrower than tall. A 1000x1600 anchor with ratios of 0.9 gives a
                // 900x1440 popup, and a square anchor takes the landscape ratios.
                if (anchorWidth < anchorHeight) {
                    popupWindow.setHeight((int)(anchorHeight*portraitHeightRatio));
                    popupWindow.setWidth((int)(anchorWidth*portraitWidthRatio));
                }else{
                    popupWindow.setHeight((int)(anchorHeight*landscapeHeightRatio));
                    popupWindow.setWidth((int)(anchorWidth*landscapeWidthRatio));
                }
            }else{
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Offsets are zero, so placement comes from gravity alone within the anchor's window.
            popupWindow.showAtLocation(anchor, gravity,0,0 );
        }
    };

    public PopupHelper(Activity activity){
        this.activity = activity;
        if(null == this.activity)return;
        // popupWindow is still null here, so this call only clears dialogOnDismiss.
        this.dismissAll();
        dialogOnDismiss = false;
        popupWindow = new PopupWindow(this.activity);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(dialogOnDismiss){
                    showDialog();
                    visible = false;
                    dialogOnDismiss = false;
                }
                onPopupDismissed();
            }
        });
    }

    public void onPopupDismissed(){};

    public void dismissAll(){
        if(popupWindow != null )popupWindow.dismiss();
        if(dialog != null )dialog.dismiss();
        dialogOnDismiss = false;
    }

    public PopupWindow getPopupWindow(){
        return popupWindow;
    }

    public void showAtLayoutId(final int id){
        if(null == this.activity)return;
        anchorId = id;
        final RelativeLayout layout = activity.findViewById(id);
        if(null == layout)return;
        // An anchor with zero size, or one not yet shown, cannot be measured, so showing waits for
        // its next pre-draw pass.
        if (layout.getWidth() == 0 || layout.getHeight() == 0 || !layout.isShown()) {
            layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removing pending posts first keeps a repeated trigger from showing the popup
                    // twice. Posting defers the show until the current draw pass ends.
                    handler.removeCallbacks(showPopupTask);
                    handler.postDelayed(showPopupTask, 0);
                    RelativeLayout layout = activity.findViewById(anchorId);
                    if(null == layout)return true;
                    // The listener removes itself after one pass. It re-fetches the view by
                    // anchorId, which may be another layout if showAtLayoutId was called again
                    // meanwhile.
                    layout.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
            return;
        }

        handler.removeCallbacks(showPopupTask);
        handler.postDelayed(showPopupTask, 0);
    }

    public void showDialog(){
        if(popupWindow != null )popupWindow.dismiss();
        if(dialog != null )dialog.show();
        dialogOnDismiss = false;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setPortraitHeightRatio(double portraitHeightRatio) {
        this.portraitHeightRatio = portraitHeightRatio;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
        if(focusable){
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
        }else{
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
        }
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }
}
