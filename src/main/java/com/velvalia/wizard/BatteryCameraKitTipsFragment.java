/*
 * Shows a three-page tips carousel in a ViewPager, with a dot indicator tracking the current page,
 * and reports the user's choice to the host as an action code. onCreateView inflates the pages
 * into the shared pages list, which the adapter reads for content and the page listener reads for
 * the last index. The listener reveals the OK button only on that last page. onActivityCreated
 * then wires the back button to action 34 and OK to action 3 through the callback set in onAttach.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.atomslabs.sighthd.R;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import java.util.ArrayList;
import java.util.List;

public class BatteryCameraKitTipsFragment extends Fragment {

    private ImageView backButton;
    private Button okButton;
    private SensorSelectListener callback = null;
    /**
     * Shared with PagePagerAdapter by reference and with PageChangeListener through its size, so
     * changing it changes both the page count and which index counts as last.
     */
    private List<View> pages = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_add_battery_camera_kit_tips, container, false);
        backButton = view.findViewById(R.id.actionBarBtnBack);
        ((TextView)view.findViewById(R.id.actionBarTitle)).setText(R.string.sc_title_setup);
        okButton = view.findViewById(R.id.btnOK);
        // Stays hidden until the page listener's onPageSelected(int) receives the last index.
        okButton.setVisibility(View.INVISIBLE);

        LayoutInflater pageInflater = getLayoutInflater();
        // Cleared first because the fragment instance, and so this list, can outlive its view; a
        // second onCreateView would otherwise append three more pages and push the OK button's
        // page to index 5.
        pages.clear();
        // With a null parent the page roots get no parent layout params at inflation; the
        // ViewPager supplies its own when instantiateItem adds them.
        pages.add( pageInflater.inflate(R.layout.setting_wizard_page_add_battery_camera_kit_tips_view0, null) );
        pages.add( pageInflater.inflate(R.layout.setting_wizard_page_add_battery_camera_kit_tips_view1, null) );
        pages.add( pageInflater.inflate(R.layout.setting_wizard_page_add_battery_camera_kit_tips_view2, null) );

        ViewPager viewPager = view.findViewById(R.id.viewPagerBatCamKit);
        SpringDotsIndicator springDotsIndicator = view.findViewById(R.id.spring_dots_indicator);
        PagePagerAdapter adapter = new PagePagerAdapter(pages);
        viewPager.setAdapter(adapter);
        // Runs before the listener is attached, so it cannot trigger onPageSelected; the first
        // page relies on the button having been hidden above.
        viewPager.setCurrentItem(0);
        // Clearing first leaves this PageChangeListener as the only page listener on the pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new PageChangeListener());
        springDotsIndicator.setViewPager(viewPager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // backButton and okButton were assigned in onCreateView, which runs before
        // onActivityCreated, so they are set by the time these listeners are attached.
        backButton.setOnClickListener((view) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("action", 34);
            callback.onSensorSelected(bundle);
        });
        okButton.setOnClickListener((view) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("action", 3);
            callback.onSensorSelected(bundle);
        });
    }

    @Override
    public void onAttach(Context context) {
        if ( context instanceof Activity)
            callback = (FragmentActivityWizard)context;
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        if (Build.VERSION.SDK_INT<23)
            callback = (FragmentActivityWizard)activity;
        super.onAttach(activity);
    }


    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        // Show the OK button only on the last page
        @Override
        public void onPageSelected(int position) {
            // With three pages only position 2 shows the button; swiping back to 0 or 1 hides it
            // again.
            okButton.setVisibility((position==pages.size()-1)?View.VISIBLE:View.INVISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    public class PagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        List<View> views;
        /**
         * Keeps the caller's list itself, so later changes to pages show through getCount.
         */
        PagePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view itself is returned as the page key, which is why isViewFromObject
            // can compare by identity.
            container.addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no state of its own when the pager saves.
            return null;
        }
    }

}
