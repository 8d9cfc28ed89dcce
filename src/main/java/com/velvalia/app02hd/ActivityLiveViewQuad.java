/*
 * Shows live views in a pager, one fragment per entry of the comma-separated selectArray extra,
 * moved with left and right buttons. The buttons change currentPage and move the pager.
 * onPageScrolled copies the pager's position back into currentPage and shows only the buttons that
 * lead to an existing page. The window is kept on and full screen while the activity is open.
 */
package com.velvalia.app02hd;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.atomslabs.sighthd.R;
import com.app.view.QuadViewPager;

import java.util.ArrayList;
import java.util.List;

public class ActivityLiveViewQuad extends AppCompatActivity implements ViewPager.OnPageChangeListener  {

    private QuadViewPager pager;
    private LiveViewPagerAdapter pagerAdapter;
    private List<LiveViewFragment> fragments;
    private Button returnButton;
    private Button slideLeftButton;
    private Button slideRightButton;
    private String tag = ActivityLiveViewQuad.class.getSimpleName();
    /**
     * Tracks the pager position: the slide buttons step it, and onPageScrolled overwrites it.
     */
    private int currentPage = 0;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_liveview_quad );
        setupViews();
    }

    private void setupViews() {
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );

        pager = findViewById( R.id.vp_liveview );

        returnButton = findViewById( R.id.btn_return );
        returnButton.setOnClickListener( view -> finish() );

        slideLeftButton = findViewById( R.id.btn_slide_left );
        slideLeftButton.setOnClickListener( view -> {
            // The left button is hidden on the first page by onPageScrolled below, which keeps
            // this step from going under 0.
            currentPage--;
            pager.setCurrentItem( currentPage );
        } );

        slideRightButton = findViewById( R.id.btn_slide_right );
        slideRightButton.setOnClickListener( view -> {
            // The right button is hidden on the last page by onPageScrolled, which keeps this step
            // within the page count.
            currentPage++;
            pager.setCurrentItem( currentPage );
        } );

        fragments = new ArrayList<>();
        String selectStr = getIntent().getStringExtra( "selectArray" );
        // Each comma-separated entry becomes one page; for example, "a,b,c" gives pages 0, 1 and
        // 2, and each fragment receives its own index and entry.
        String[] entries = selectStr.split( "," );
        for ( int i = 0; i < entries.length; i++ ) {
            LiveViewFragment fragment = new LiveViewFragment();
            Bundle bundle = new Bundle();
            bundle.putInt( "pages", i );
            bundle.putString( "selectFragmentArray", entries[i] );
            fragment.setArguments( bundle );
            fragments.add( fragment );
            Log.i( tag, "================i==" + i + "=====" + entries[i] );
        }

        pagerAdapter = new LiveViewPagerAdapter( getSupportFragmentManager(), fragments );
        pager.setAdapter( pagerAdapter );
        pager.setCurrentItem( 0 );
        pager.addOnPageChangeListener( this );
        pager.setCanSwipe( false );

        // Starts on page 0: the right button appears only if there is a second page, and the left
        // button stays hidden.
        if ( fragments.size() > 1 ) {
            slideRightButton.setVisibility( View.VISIBLE );
        } else {
            slideRightButton.setVisibility( View.GONE );
        }
        slideLeftButton.setVisibility( View.GONE );
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
        // Keeps currentPage in step with the pager, so the next button press moves from the page
        // being shown.
        currentPage = position;
        if ( currentPage == 0 ) {
            // With a single page, the first page is also the last, so both buttons are hidden.
            if ( fragments.size() > 1 ) {
                slideRightButton.setVisibility( View.VISIBLE );
            } else {
                slideRightButton.setVisibility( View.GONE );
            }
            slideLeftButton.setVisibility( View.GONE );
        } else if ( currentPage == ( fragments.size() - 1 ) ) {
            slideRightButton.setVisibility( View.GONE );
            slideLeftButton.setVisibility( View.VISIBLE );
        } else {
            slideRightButton.setVisibility( View.VISIBLE );
            slideLeftButton.setVisibility( View.VISIBLE );
        }
    }

    @Override
    public void onPageSelected( int position ) {
    }

    @Override
    public void onPageScrollStateChanged( int state ) {
    }

}
