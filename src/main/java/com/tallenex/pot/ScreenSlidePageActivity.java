/*
 * Runs the tutorial pager. Its adapter builds each page on demand as a centered, padded TextView
 * holding one string of the tutorial_pages array, and the page count is the array length.
 */
package com.tallenex.pot;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Tutorial: one swipeable page per entry of R.array.tutorial_pages.
 */
public class ScreenSlidePageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screenslidepageactivity);
        final String[] pages = getResources().getStringArray(R.array.tutorial_pages);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the view that instantiateItem returned, so comparing
                // identity is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView textView = new TextView(ScreenSlidePageActivity.this);
                textView.setGravity(Gravity.CENTER);
                // The padding is in pixels, not dp, so it takes up a smaller share of the page on
                // denser screens.
                textView.setPadding(48, 48, 48, 48);
                textView.setText(pages[position]);
                // The adapter must add the view to the container itself; ViewPager only receives
                // the returned key.
                container.addView(textView);
                return textView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view that instantiateItem added once the pager drops that page, so
                // the container does not keep collecting views.
                container.removeView((View) object);
            }
        });
    }
}
