/*
 * Shows a full-screen, swipeable run of drawable images passed as the "imageIdArray" argument,
 * with a dot indicator and two text buttons. onCreateView builds one ImagePageFragment per
 * resource id, gives them to a ViewPager and registers the dialog as page-change and click
 * listener. Page changes relabel the buttons and redraw the indicator. Each page waits until its
 * container has a size, then scales its image to fit while keeping the aspect ratio. Tapping a
 * page or the right button moves forward, and closes the dialog on the last page; the left button
 * moves back, and closes it on the first page.
 */
package com.galratix.galratixLib.ColorNo33.viewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.ColorNo33_castle.R;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerDialog extends DialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Set in onCreateView; updateIndicator looks up the indicator holder through it.
     */
    private View rootView;
    private ViewPager viewPager;
    private TextView leftButton;
    private TextView rightButton;

    public ImageViewerDialog() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Scroll-state events can arrive before onCreateView has set the pager. Every state change
        // rebuilds the whole indicator from the current item.
        if(viewPager == null){
            return;
        }

        updateIndicator(viewPager.getCurrentItem());
    }

    @Override
    public void onPageSelected(int position) {

        // getString needs an attached fragment, so events that arrive after detaching are ignored.
        if(getActivity() == null || !isAdded() ){
            return;
        }

        // The labels follow the rules in onClick. With 3 pages: position 0 shows close/next, 1
        // shows back/next, 2 shows back/close. With a single page both buttons read close.
        if (position == 0) {
            leftButton.setText(getString(R.string.view_indicator_close));
        } else {
            leftButton.setText(getString(R.string.view_indicator_back));
        }

        if (position == viewPager.getAdapter().getCount() - 1) {
            rightButton.setText(getString(R.string.view_indicator_close));
        } else {
            rightButton.setText(getString(R.string.view_indicator_next));
        }
    }


    @Override
    public void onClick(View view) {

        // Only the two text buttons register this dialog as their click listener.
        switch (view.getId()){
            case R.id.text_left:
                if(viewPager.getCurrentItem() == 0){
                    dismiss();
                }else{
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                }
                break;
            case R.id.text_right:
                // On the last page the right button closes the dialog instead of moving past the
                // end.
                if(viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1){
                    dismiss();
                }else{
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
                break;
        }
    }

    /**
     * Serves the page fragments built in onCreateView. Page count and order come straight from
     * that list.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        List<Fragment> fragments;

        ImagePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * The resource id travels in the "imageId" argument, which ImagePageFragment reads in
     * onCreateView. Arguments outlive fragment recreation, unlike fields.
     */
    private Fragment createPageFragment(int imageId) {
        Fragment fragment = new ImagePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("imageId", imageId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Page fragments reach this through ImageViewerHost to advance on tap.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Draws dotNum dots with equal weight; the dot at index selected is 20x20, the others 7x7.
     */
    public void addIndicatorDots(Context context, LinearLayout parent, int selected, int dotNum) {
        // Weight 1 gives every dot an equal share of the holder's spare width. The explicit sizes
        // are raw pixels: 20 for the selected dot, 7 for the others.
        for (int i = 0; i < dotNum; i++) {
            ImageView dot = new ImageView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            dot.setLayoutParams(params);
            if (i == selected) {
                try {
                    dot.getLayoutParams().width = 20;
                    dot.getLayoutParams().height = 20;
                    dot.setImageResource(R.drawable.indicator);
                }catch(Exception e){
                }
            } else {
                dot.getLayoutParams().width = 7;
                dot.getLayoutParams().height = 7;
                dot.setImageResource(R.drawable.indicator);
            }
            parent.addView(dot);
        }
        parent.invalidate();
    }

    public void updateIndicator(int position) {
        // The old dots are removed first. Without that, each scroll-state change would append
        // another full row.
        LinearLayout indicatorHolder = (LinearLayout) rootView.findViewById(R.id.ll_indicator_holder);
        indicatorHolder.removeAllViews();
        // The holder gets 30 pixels per page, so 4 images make it 120 pixels wide.
        indicatorHolder.getLayoutParams().width = (viewPager.getAdapter().getCount() * 30);
        ImageViewerDialog.this.addIndicatorDots(getActivity(), indicatorHolder, position, viewPager.getAdapter().getCount());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The list is required and each entry must be a drawable resource id. One page is created
        // per entry, in list order.
        ArrayList<Integer> imageArray = getArguments().getIntegerArrayList("imageIdArray");

        rootView = inflater.inflate(R.layout.util_dialog_viewpager_manual, container);
        List<Fragment> fragments = new ArrayList<Fragment>();

        for (int i = 0; i < imageArray.size(); i++) {
            Fragment fragment = createPageFragment(imageArray.get(i));
            fragments.add(fragment);
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        ImagePagerAdapter adapter = new ImagePagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // This listener keeps the button labels and the indicator in step with swipes.
        viewPager.addOnPageChangeListener(ImageViewerDialog.this);

        leftButton = (TextView) rootView.findViewById(R.id.text_left);
        leftButton.setOnClickListener(this);
        rightButton = (TextView) rootView.findViewById(R.id.text_right);
        rightButton.setOnClickListener(this);

        // No page-change event fires for the starting page, so the first indicator is drawn here.
        updateIndicator(viewPager.getCurrentItem());

        // requestFeature has to come before the dialog's content is set, which DialogFragment does
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.tra, null));
        // Stretches the dialog window to fill the screen in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT) {
            // Darkens the activity behind the viewer to 80% on API 14 and above.
            getDialog().getWindow().setDimAmount(0.8f);
        }

        return rootView;
    }

    /**
     * Public, static and with an empty constructor, so the framework can recreate it from its
     * arguments alone.
     */
    public static class ImagePageFragment extends Fragment {

        private RelativeLayout container;
        private ImageView imageView;
        private int imageResId;
        /**
         * Created on the main thread with the fragment, so posted runnables run there and may
         * touch views.
         */
        private Handler handler = new Handler();

        /**
         * Does the work that needs a measured container, so it is only posted once the width and
         * height are known.
         */
        private Runnable showImageRunnable = new Runnable() {
            @Override
            public void run() {
                if(container == null){
                    return;
                }
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Requires the host activity to implement ImageViewerHost. A tap moves to
                        // the next page, or closes the viewer on the last one.
                        ImageViewerDialog viewer = ((ImageViewerHost) getActivity()).getViewer();
                        if (viewer != null) {
                            ViewPager viewPager = viewer.getViewPager();
                            if (viewPager.getCurrentItem() != viewPager.getAdapter().getCount() - 1) {
                                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                            } else {
                                viewer.dismiss();
                            }
                        }
                    }
                });

                double layoutWidth = container.getWidth();
                double layoutHeight = container.getHeight();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // inJustDecodeBounds reads only the image dimensions into options, without
                // allocating the bitmap.
                BitmapFactory.decodeResource(getResources(), imageResId, options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;

                int fitImageWidth = 0;
                int fitImageHeight = 0;
                final double widthHeightRatio = layoutWidth / layoutHeight;
                final double imageWidthHeightRatio = (double) imageWidth / (double) imageHeight;
                // If the image is wider in proportion than the container, the width fills and the
                // height shrinks; otherwise the height fills. Example: a 1080x1920 container
                // (ratio 0.5625) with an 800x600 image (1.333) gives 1080x810. A 600x1200 image
                // (0.5) gives 960x1920.
                if (widthHeightRatio < imageWidthHeightRatio) {
                    fitImageWidth = (int) layoutWidth;
                    fitImageHeight = (int) (layoutWidth / imageWidthHeightRatio);
                } else {
                    fitImageWidth = (int) (layoutHeight * imageWidthHeightRatio);
                    fitImageHeight = (int) layoutHeight;
                }

                // A resume draws the page again, so the image of the last resume goes first.
                container.removeView(imageView);
                imageView = new ImageView(getActivity());
                imageView.setImageResource(imageResId);
                // The centre rules keep the view centred once its MATCH_PARENT size is replaced by
                // the fitted size below.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                imageView.setLayoutParams(params);
                imageView.getLayoutParams().width = fitImageWidth;
                imageView.getLayoutParams().height = fitImageHeight;

                container.addView(imageView);
            }
        };

        public ImagePageFragment() {

        }

        @Nullable
        @Override
        public android.view.View onCreateView(android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup container, @android.support.annotation.Nullable android.os.Bundle savedInstanceState) {

            // -1 marks a missing argument, and onResume then skips drawing.
            imageResId = getArguments().getInt("imageId", -1);

            this.container = new RelativeLayout(getActivity());
            return this.container;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Drops a pending draw so that it does not run while the page is paused.
            handler.removeCallbacks(showImageRunnable);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (imageResId == -1) {
                return;
            }

            // If the page is already laid out and visible, the draw is posted at once; otherwise
            // it waits for the next pre-draw, when sizes are known. Removing the callback first
            // keeps at most one draw queued.
            if (container.getWidth() != 0 && container.getHeight() != 0 && container.isShown()) {
                handler.removeCallbacks(showImageRunnable);
                handler.postDelayed(showImageRunnable, 0);
            } else {
                container.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        handler.removeCallbacks(showImageRunnable);
                        handler.postDelayed(showImageRunnable, 0);
                        if(container == null){
                            return true;
                        }
                        // The listener removes itself, so it fires once per resume.
                        container.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
            }
        }
    }
}
