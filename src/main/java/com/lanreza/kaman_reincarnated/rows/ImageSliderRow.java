/*
 * Shows a row's image URLs in a ViewPager that moves to the next page every SliderChangeTime
 * milliseconds and wraps to the first page after the last. GrabChildren must run before
 * _UpdateRowFromDataSource, because it finds the pager, attaches the page listener and creates the
 * Handler that the update and the timer use. mPagerCurrentIndex is the shared position: the page
 * listener, the timer task and the update all read or write it, and each page selection or update
 * restarts the delay. Tapping an image fires the OnSliderImageTapped hook on the data source with
 * that image's key and URL.
 */
package com.lanreza.kaman_reincarnated.rows;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lanreza.kaman_reincarnated.R;
import com.lanreza.kaman_reincarnated.rows.toolbox.KamanFrameRow;

import java.util.HashMap;

public class ImageSliderRow extends KamanFrameRow<ImageSliderRowData> {

    public ImageSliderRow(Context context) {
        super(context);
    }

    public ImageSliderRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected ViewPager mPager;
    protected SliderPageAdapter mAdapter;

    protected Handler mTimerHandler;
    /**
     * Index of the page on screen; it is kept across data updates so that a rebind returns to the
     * same page.
     */
    protected int mPagerCurrentIndex = 0;
    /**
     * Delay in milliseconds between automatic page changes.
     */
    public static final int SliderChangeTime = 5000;

    @Override
    public void _UpdateRowFromDataSource() {
        // The adapter is created once per row view; later updates only swap its data source.
        if(mAdapter == null) {
            mAdapter = new SliderPageAdapter(this.getContext(), this.DataSource);

            mPager.setAdapter(mAdapter);
            mPager.setClipToPadding(false);
            mPager.setPageMargin(0);
        }

        mAdapter.mDataSource = DataSource;
        // Setting the adapter again makes the pager drop its current pages and rebuild them from
        // the new data source.
        mPager.setAdapter(mAdapter);

        // Restores the remembered page without animation after the rebuild.
        mPager.setCurrentItem(mPagerCurrentIndex, false);

        // Removing any pending tick first keeps only one tick queued, so repeated updates do not
        // speed up the rotation.
        mTimerHandler.removeCallbacks(mTimerTask);
        mTimerHandler.postDelayed(mTimerTask, SliderChangeTime);
    }

    @Override
    public void GrabChildren() {
        mPager = (ViewPager) findViewById(R.id.nc_image_slider_viewpager);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Manual swipes also update the index and restart the full delay, so the next
                // automatic change comes SliderChangeTime after the last page change.
                mPagerCurrentIndex = position;
                mTimerHandler.removeCallbacks(mTimerTask);
                mTimerHandler.postDelayed(mTimerTask, SliderChangeTime);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Handler() binds to the Looper of the thread that creates it; posted ticks run on that
        // thread.
        mTimerHandler = new Handler();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes the rotation stopped at detach, once the row has data.
        if(mTimerHandler != null && mAdapter != null) {
            mTimerHandler.removeCallbacks(mTimerTask);
            mTimerHandler.postDelayed(mTimerTask, SliderChangeTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(mTimerHandler != null) {
            // Stops the timer so no page change is posted while the view is off screen.
            mTimerHandler.removeCallbacks(mTimerTask);
        }
        super.onDetachedFromWindow();
    }

    protected Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            // With 3 URLs, index 2 wraps back to 0 and any other index goes up by one; the
            // animated setCurrentItem then triggers onPageSelected, which schedules the next tick.
            if(mPagerCurrentIndex == DataSource.ImageURLs.length - 1)
            {
                mPagerCurrentIndex = 0;
            }
            else
            {
                mPagerCurrentIndex++;
            }

            mPager.setCurrentItem(mPagerCurrentIndex, true);
        }
    };

    public class SliderPageAdapter extends PagerAdapter {

        /**
         * Public so _UpdateRowFromDataSource can replace the data without building a new adapter.
         */
        public ImageSliderRowData mDataSource;
        protected Context mContext;

        public SliderPageAdapter(Context context, ImageSliderRowData datasource){
            mDataSource = datasource;
            mContext = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            final String url = mDataSource.ImageURLs[position];
            final String key;

            // With ImageKeys present, the key at the same position is used, or null if the keys
            // array is shorter; without ImageKeys, the URL itself serves as the key.
            if(mDataSource.ImageKeys != null)
            {
                if(mDataSource.ImageKeys.length > position)
                {
                    key = mDataSource.ImageKeys[position];
                }
                else
                {
                    key = null;
                }
            }
            else
            {
                if(mDataSource.ImageURLs.length > position)
                {
                    key = mDataSource.ImageURLs[position];
                }
                else
                {
                    key = null;
                }
            }


            // Only pages that have a key are loaded, made clickable and added to the container.
            if(key != null) {
                imageView.setClickable(true);
                // Glide loads the URL asynchronously and shows the slider placeholder until the
                // image arrives.
                Glide.with(mContext)
                        .load(url)
                        .placeholder(ResourcesCompat.getDrawable(getResources(), R.drawable.placeholder_slider, null))
                        .crossFade()
                        .into(imageView);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the row's DataSource at tap time, not the adapter's mDataSource.
                        if (DataSource != null) {
                            HashMap<String, Object> payload = new HashMap<>();
                            payload.put("image_url_key", key);
                            payload.put("image_url", url);

                            DataSource.fire(ImageSliderRowData.Hooks.OnSliderImageTapped.getValue(), ImageSliderRow.this, payload);
                        }
                    }
                });
                container.addView(imageView);
            }

            return imageView;
        }


        @Override
        public int getCount() {
            return mDataSource.ImageURLs.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its ImageView, so the check is a plain identity comparison.
            return object == view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned when the pager drops a page.
            container.removeView((View) object);
        }
    }
}
