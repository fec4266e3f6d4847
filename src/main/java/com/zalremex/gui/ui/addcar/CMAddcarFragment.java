/*
 * Hosts the add-car screen as two sliding panes, with a vendor list in the left group of a
 * FlipperLayout and a series list in its content group. The arguments read in onCreate choose the
 * mode. A "clear" key shows a button that wipes the stored car choice. A "brand_id" key skips
 * vendor picking by sliding straight to the series pane. An "isCache" key is passed through to the
 * series pane. With no preset brand, picking a vendor slides the flipper and makes the series pane
 * load that vendor, so both panes are added in one child transaction.
 */
package com.zalremex.gui.ui.addcar;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.ChooseBrandIdListener;
import com.zalremex.gui.sharedpreference.CMCachePreference;
import com.zalremex.gui.ui.answerquestion.CMAnswerquestionFragment;
import com.zalremex.gui.ui.carlist.CMCarListFragment;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.slideview.FlipperLayout;
import com.umeng.analytics.MobclickAgent;

/**
 * 加车
 */
public class CMAddcarFragment extends BaseFragment implements View.OnClickListener {
    private String brand_id, series_id, model_id;
    private CMCarListFragment cmCarListFragment = null;
    private FlipperLayout flipperView;
    private BaseFragment fragment;
    private boolean isClear = false;
    private CMCachePreference preference;
    private boolean isCache = false;

    public CMAddcarFragment() {
    }

    /**
     * Leaves the car list fragment null, so the series pane built in addBrandView receives null
     * for it.
     */
    public CMAddcarFragment(BaseFragment fragment) {
        this.fragment = fragment;
        cmCarListFragment = null;
    }

    /**
     * The arguments arrive as (car list, caller), but the constructor takes (caller, car list), so
     * the order is swapped here.
     */
    public static CMAddcarFragment getInstance(CMCarListFragment cmCarListFragment, BaseFragment cmAddquestionFragment) {
        return new CMAddcarFragment(cmAddquestionFragment,cmCarListFragment);
    }

    public CMAddcarFragment(BaseFragment fragment, CMCarListFragment cmCarListFragment) {
        this.cmCarListFragment = cmCarListFragment;
        this.fragment = fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Reset on every create. Only an "isCache" key turns it on, and only when neither "clear"
        // nor "brand_id" is present in the same bundle.
        isCache = false;
        preference = new CMCachePreference(getActivity());
        // A "clear" key takes priority over the other keys. It turns on the clear button.
        if (bundle != null && bundle.containsKey("clear")) {
            isClear = true;
        } else {
            isClear = false;
            if (bundle != null) {
                // A brand_id key means the vendor was already chosen, and addBrandView then loads
                // the series pane without waiting for a pick.
                if (bundle.containsKey("brand_id")) {
                    brand_id = bundle.getString("brand_id");
                    series_id = bundle.getString("series_id");
                    model_id = bundle.getString("model_id");
                }else if(bundle.containsKey("isCache")){
                    isCache = true;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cm_addcar_root, null);
        initView(view);
        return view;
    }



    @Override
    public void onResume() {
        // Registers this fragment as the activity's current content each time it becomes visible,
        // and hides the tab view while it is shown.
        MainActivity.getInstance().mContent = this;
        MobclickAgent.onPageStart("AddCar");
        MainActivity.getInstance().hideTableView(true, 0);
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPageEnd("AddCar");
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivABack:

                // Pops the stack first. Then, if the caller is an answer-question screen and no
                // chosen car brand name is stored, it calls that screen's onCMBack with index
                // 1001.
                getFragmentManager().popBackStack();
                if (fragment!=null&&fragment instanceof CMAnswerquestionFragment&&Util.isEmpty(preference.getChooseCarBrandName())){
                    Bundle bundle = new Bundle();
                    bundle.putInt("index",1001);
                    ( (CMAnswerquestionFragment)fragment).onCMBack(bundle);
                }


                break;
            case R.id.btClear:
                if (preference != null) {
                    // Only clears the stored choice; the screen stays open.
                    preference.clearChooseCar();
                }
                break;

            default:
                break;
        }

    }

    public static CMAddcarFragment getInstance(BaseFragment fragment) {
        return new CMAddcarFragment(fragment);
    }

    private void initView(View view) {
        view.findViewById(R.id.ivABack).setOnClickListener(this);
        // The clear button and its container get shown, and the button gets a click listener, only
        // when the "clear" argument was given.
        if (isClear) {
            view.findViewById(R.id.llll).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btClear).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btClear).setOnClickListener(this);
        }

        flipperView = (FlipperLayout) view.findViewById(R.id.choose_car_group);
        addBrandView();
    }

    private void addBrandView() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        CarBrandFragment brandFragment = CarBrandFragment.getInstance();
        final CarSeriesFragment serisesFragment = CarSeriesFragment.getInstance(fragment, this, cmCarListFragment);
        // With no preset brand, the listener must be set before the vendor pane builds its
        // adapter, because that pane hands the listener to the adapter only when it first creates
        // it.
        if (Util.isEmpty(brand_id)) {
            brandFragment.setChooseBrandIdListener(new ChooseBrandIdListener() {

                @Override
                public void chooseBrandID(String brandid, String carLogo, String brandName) {
                    flipperView.slideMoveLeft();
                    serisesFragment.chooseBrandid(brandid, carLogo, brandName,isCache);
                }
            });
        } else {
            // A preset brand slides to the series pane at once and loads it with a null logo and
            // name, which the series pane copies into each model item.
            flipperView.slideMoveLeft();
            serisesFragment.chooseBrandid(brand_id, null, null,isCache);
        }

        // Both panes go in one transaction: vendors into the flipper's slide-left group, series
        // into its content group.
        ft.add(flipperView.getSlideLeftGroupID(), brandFragment);
        ft.add(flipperView.getContentGroupID(), serisesFragment);
        ft.commit();
    }

}
