/*
 * Gives a ViewPager one ImageView for each URL. Each page is created empty and added to the
 * container at once. Its own background thread then downloads and decodes the image, and the
 * bitmap is set back on the main thread.
 */
package com.mobile.androidapprecharge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.InputStream;
import java.net.URL;

// The slider: a page an image, loaded from its URL off the main thread.
public class SliderAdapter extends PagerAdapter
{
    private final Activity activity;
    private final String[] imageUrls;

    public SliderAdapter(Activity activity, String[] imageUrls)
    {
        this.activity = activity;
        this.imageUrls = imageUrls;
    }
    @Override
    public int getCount()
    {
        return imageUrls.length;
    }
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // The page object is the ImageView itself, since instantiateItem returns it.
        return view == object;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        final ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // PagerAdapter requires the page to be added to the container here; the image arrives
        // later.
        container.addView(image);
        final String url = imageUrls[position];
        // Every call starts a download, so a page that is destroyed and created again fetches its
        // image again.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try (InputStream in = new URL(url).openStream())
                {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Data that cannot be decoded gives a null bitmap, which leaves the
                            // page empty.
                            image.setImageBitmap(bitmap);
                        }
                    });
                }
                catch (Exception ex)
                {
                    // A failed download leaves the page blank; nothing is retried.
                    ex.printStackTrace();
                }
            }
        }).start();
        return image;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }
}
