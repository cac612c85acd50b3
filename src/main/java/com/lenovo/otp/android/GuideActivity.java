/*
 * Shows a swipeable three-page guide and keeps a row of dot indicators in step with the page on
 * screen. onCreate builds the pager from three inflated layouts, then maps each page to the child
 * view at the same index in the indicator container. The one disabled indicator marks the current
 * page. Page-change callbacks from the pager go through setCurrentIndicator, which moves that mark
 * and updates currentPosition.
 */
package com.lenovo.otp.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.lenovo.otp.R;

import java.util.ArrayList;
import java.util.List;

import adapter.GuidePagerAdapter;

public class GuideActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    //Declare variables
    private ViewPager viewPager;
    private List<View> pages;
    private GuidePagerAdapter adapter;
    private ImageView[] indicators;
    private int currentPosition;
    //Initialize the indicators
    private void initIndicators(){
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.ll);
        // There is one indicator per page, so the indicator container in the layout needs at least
        // pages.size() children. pages must already be filled, which is why onCreate calls
        // initViewPager first.
        indicators = new ImageView[pages.size()];
        for(int i = 0; i < pages.size();i++){
            indicators[i] = (ImageView) linearLayout.getChildAt(i);
            indicators[i].setEnabled(true);
        }
        currentPosition = 0;
        indicators[currentPosition].setEnabled(false);
    }
    //Initialize the pager view
    private void initViewPager(){
        LayoutInflater inflater = LayoutInflater.from(this);
        pages = new ArrayList<View>();
        pages.add(inflater.inflate(R.layout.what_new_two,null));
        pages.add(inflater.inflate(R.layout.what_new_three,null));
        pages.add(inflater.inflate(R.layout.what_new_four,null));
        adapter = new GuidePagerAdapter(pages,this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
    }
    //Set the indicator for the current page
    private void setCurrentIndicator(int position){
        // Out-of-range positions and reselecting the current page are ignored. For example, moving
        // from page 0 to page 2 disables indicator 2, re-enables indicator 0 and sets
        // currentPosition to 2.
        if(position < 0 || position > pages.size() - 1 || currentPosition == position){
            return;
        }
        indicators[position].setEnabled(false);
        indicators[currentPosition].setEnabled(true);
        currentPosition = position;
    }
    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        setCurrentIndicator(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is built unless LauncherActivity has already set the shared strFlag, so reaching
        // this screen without it leaves the screen empty.
        if(!com.lenovo.liubing17.le_authen.MainActivity.strFlag){
            return;
        }
        setContentView(R.layout.activity_guide);

        initViewPager();
        initIndicators();
    }
}
