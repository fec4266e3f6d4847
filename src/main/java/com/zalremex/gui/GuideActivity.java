/*
 * Shows a four-page vertical guide on first use. Arrows on the first three pages pulse through one
 * shared fade animation that restarts itself when it ends. Scrolling fully onto the last page, or
 * tapping its button, records first use against the client version. It then opens MainActivity,
 * forwarding an optional passUrl, and finishes. Page views are reported to analytics in onResume
 * and onPause.
 */
package com.zalremex.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.zalremex.gui.sharedpreference.CMPreference;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.guide.MyViewPagerAdapter;
import com.zalremex.gui.view.guide.VerticalViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class GuideActivity extends Activity{
	
	private AnimationSet lightAnimationSet;
	private VerticalViewPager viewPager;
	private MyViewPagerAdapter vpAdapter;
	private ArrayList<View> views;
	private View viewGuide0, viewGuide1, viewGuide2, viewGuide3; 
	private CMPreference preference;
	private ImageView arrow0,arrow1,arrow2;
	final int RIGHT = 0;
	final int LEFT = 1;
	
	private String passUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		
		
		Intent mIntent=getIntent();
		Bundle mBundle=mIntent.getExtras();
		// passUrl is kept only when the extra exists; otherwise it stays null and enterMain
		// forwards nothing.
		if(mBundle!=null&&mBundle.containsKey("passUrl")){
			passUrl=mBundle.getString("passUrl");
		}else{
			passUrl=null;
		}
		
		
		preference = new CMPreference(this);
		// initView must run before initData and the animation calls, because it creates the pager,
		// the adapter and the arrow views they use.
		initView();
		initData();

	    startStartButtonLightAnimation();
	    arrow0.startAnimation(lightAnimationSet);
	    arrow1.startAnimation(lightAnimationSet);
	    arrow2.startAnimation(lightAnimationSet);
	}
	
	/**
	 * Built once: a fade from 0.2 to 1 over 600 ms, then a fade from 1 back to 0.2 starting at
	 * 1000 ms, so one cycle ends at 1600 ms. fillAfter keeps the arrows at 0.2 alpha when a cycle
	 * ends.
	 */
	public void startStartButtonLightAnimation() {
        if (lightAnimationSet == null) {
            lightAnimationSet = (new AnimationSet(true));
            AlphaAnimation localAlphaAnimation1 = new AlphaAnimation(0.2F, 1.0F);
            localAlphaAnimation1.setDuration(600L);
            AlphaAnimation localAlphaAnimation2 = new AlphaAnimation(1.0F, 0.2F);
            localAlphaAnimation2.setDuration(600L);
            localAlphaAnimation2.setStartOffset(1000L);
            lightAnimationSet.addAnimation(localAlphaAnimation1);
            lightAnimationSet.addAnimation(localAlphaAnimation2);
            lightAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());
            lightAnimationListener listene = new lightAnimationListener();
            lightAnimationSet.setAnimationListener(listene);
            lightAnimationSet.setFillAfter(true);
        }
    }
	
	class lightAnimationListener implements Animation.AnimationListener {

        /**
         * All three arrows share one AnimationSet instance, so this single end callback restarts
         * the cycle and makes the pulse loop.
         */
        public void onAnimationEnd(Animation animation) {
            // 动画结束后重新开始，形成循环闪烁
            arrow0.startAnimation(lightAnimationSet);
            arrow1.setAnimation(lightAnimationSet);
            arrow2.setAnimation(lightAnimationSet);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }

    }

	private void initView() {
		LayoutInflater mLi = LayoutInflater.from(this);
		viewGuide0 = mLi.inflate(R.layout.view_guide0, null);
		viewGuide1 = mLi.inflate(R.layout.view_guide1, null);
		viewGuide2 = mLi.inflate(R.layout.view_guide2, null);
		viewGuide3 = mLi.inflate(R.layout.view_guide3, null);
		
		viewPager = (VerticalViewPager) findViewById(R.id.viewpager);
		viewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Position 3 is the fourth and last page; a zero pixel offset means the pager has
				// settled fully on it.
				if (position == 3 && positionOffsetPixels == 0){
					enterMain();
				}
					
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
			
		});
		
		// The arrows belong to the inflated page layouts, not to the activity layout, so they are
		// looked up in those views.
		arrow0 = (ImageView) viewGuide0.findViewById(R.id.arrow0);
		arrow1 = (ImageView)viewGuide1.findViewById(R.id.arrow1);
		arrow2 = (ImageView)viewGuide2.findViewById(R.id.arrow2);
		views = new ArrayList<View>();
		// The adapter holds the same list that initData fills later.
		vpAdapter = new MyViewPagerAdapter(views);
		
		ImageView btnEnter = (ImageView) viewGuide3.findViewById(R.id.arrow1111);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enterMain();
			}
		});
	}
	
	private void enterMain() {
		
		// The client version string must parse as an int; a non-numeric value throws
		// NumberFormatException before MainActivity is started.
		preference.setFirstUse(Integer.parseInt(preference.get_clientVersion()));
		Intent mIntent=new Intent(this, MainActivity.class);
		
		if(!Util.isEmpty(passUrl)){

			mIntent.putExtra("passUrl", passUrl);
			
		}
		
		startActivity(mIntent);
		// Finishing removes the guide from the back stack, so Back from MainActivity does not
		// return to it.
		finish();
	}
	
	private void initData() {
		// The adapter is attached while the list is still empty; notifyDataSetChanged after the
		// four adds makes the pager show the pages.
		viewPager.setAdapter(vpAdapter);
		views.add(viewGuide0);
		views.add(viewGuide1);
		views.add(viewGuide2);
		views.add(viewGuide3);
		
		vpAdapter.notifyDataSetChanged();
	}
	protected void onResume() {
		super.onResume();
		// The page name must match the one passed to onPageEnd for the visit to be counted.
		MobclickAgent.onPageStart("GuideActivity"); //统计页面
	}
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GuideActivity");
	}
	
}
