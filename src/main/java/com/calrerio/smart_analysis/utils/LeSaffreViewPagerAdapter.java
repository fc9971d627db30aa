/*
 * Supplies a ViewPager with one page per drawable resource id in the list given at construction.
 * The pager calls instantiateItem to build and attach an ImageView for a position,
 * isViewFromObject to match that returned view to the page, and destroyItem to detach it again.
 * The ImageView itself serves as the page key, so no separate bookkeeping object is kept.
 */
package com.calrerio.smart_analysis.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class LeSaffreViewPagerAdapter extends PagerAdapter {

    private String tag = "LeSaffreViewPagerAdapter";

    private Context context;
    /**
     * Raw list; each element is cast to Integer when a page is built.
     */
    private List imageIds;

    public LeSaffreViewPagerAdapter(Context applicationContext, List<Integer> imageIds) {
        context = applicationContext;
        this.imageIds = imageIds;
    }

    @Override
    public int getCount() {
        SmartLog.d(tag, "Total images: " + imageIds.size());
        return imageIds.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        SmartLog.d(tag, "Loading image at position: " + position);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A position outside the list makes List.get throw.
        imageView.setImageResource((Integer) imageIds.get(position));

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key returned by instantiateItem is the view itself, so it is removed from the
        // container directly.
        container.removeView((View) object);
    }
}
