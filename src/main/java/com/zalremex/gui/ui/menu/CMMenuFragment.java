/*
 * Builds the app's side menu and turns menu taps into content switches on the hosting
 * MainActivity. onCreateView inflates menu_list and wires three buttons to this fragment's
 * onClick. It then fills the ListView with six ChemiMenuItem entries through a MenuAdapter. Each
 * button passes -1 to the adapter and swaps in its matching fragment. onBitMapBack reads
 * MainActivity.mContent and passes the list position (0 to 5) that matches that fragment's type.
 * The context is captured in onCreate, and the adapter is built in initView, so both must have run
 * before either handler fires.
 */
package com.zalremex.gui.ui.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.MenuAdapter;
import com.zalremex.gui.cminterface.OnEditAvatarBackListener;
import com.zalremex.gui.mode.ChemiMenuItem;
import com.zalremex.gui.ui.about.CMAboutFragment;
import com.zalremex.gui.ui.baoxian.CMBaoxianFragment;
import com.zalremex.gui.ui.baoyang.CMBaoyangFragment;
import com.zalremex.gui.ui.feedback.CMFeedBackFragment;
import com.zalremex.gui.ui.hot.CMHotFragment;
import com.zalremex.gui.ui.shengji.CMShengjiFragment;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.ui.weixiu.CMWeixiuFragment;
import com.zalremex.gui.ui.youhao.CMYouhaoFragment;

import java.util.ArrayList;
import java.util.List;

public class CMMenuFragment extends Fragment implements View.OnClickListener, OnEditAvatarBackListener {
    /**
     * Host activity taken in onCreate; every navigation path checks that it is a MainActivity
     * before casting, and does nothing otherwise.
     */
    private Context context;
    private ListView expandableListView;
    /**
     * Assigned only in initView; onClick and onBitMapBack dereference it without a check, so they
     * rely on the view having been created.
     */
    private MenuAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_list, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.btAbout).setOnClickListener(this);
        view.findViewById(R.id.btJianyi).setOnClickListener(this);
        view.findViewById(R.id.tvShouye).setOnClickListener(this);
        expandableListView = (ListView) view.findViewById(R.id.expandListView);
        // The order of the adds fixes each entry's list position, 0 for the first through 5 for
        // the last, and onBitMapBack's index mapping depends on that order.
        List<ChemiMenuItem> menuList = new ArrayList<ChemiMenuItem>();

        ChemiMenuItem item_one = new ChemiMenuItem();
        item_one.setName(CMMenuFragment.this.getString(R.string.guzhangweixiu));
        // setNameId is given a drawable resource id for the icon, while setName gets the resolved
        // string.
        item_one.setNameId(R.drawable.tools);
        menuList.add(item_one);

        ChemiMenuItem item_two = new ChemiMenuItem();
        item_two.setName(CMMenuFragment.this.getString(R.string.baoyang));
        item_two.setNameId(R.drawable.baoyang);
        menuList.add(item_two);

        ChemiMenuItem item_three = new ChemiMenuItem();
        item_three.setName(CMMenuFragment.this.getString(R.string.yongcheyouhao));
        item_three.setNameId(R.drawable.youhao);
        menuList.add(item_three);

        ChemiMenuItem item_four = new ChemiMenuItem();
        item_four.setName(CMMenuFragment.this.getString(R.string.baoxiannianxian));
        item_four.setNameId(R.drawable.baoxian);
        menuList.add(item_four);

        ChemiMenuItem item_five = new ChemiMenuItem();
        item_five.setName(CMMenuFragment.this.getString(R.string.jiazhuangshengji));
        item_five.setNameId(R.drawable.shengji);
        menuList.add(item_five);

        ChemiMenuItem item_six = new ChemiMenuItem();
        item_six.setName(CMMenuFragment.this.getString(R.string.baike));
        item_six.setNameId(R.drawable.baike);
        menuList.add(item_six);

        // The adapter receives the activity context and the six-entry list; positions passed later
        // to changeViewIndex index into this list.
        adapter = new MenuAdapter(context, menuList);
        expandableListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Only the three ids wired in initView reach this method; any other id matches no case and
        // nothing happens.
        switch (v.getId()) {
            case R.id.tvShouye:
                if (context instanceof MainActivity) {
                    // The three non-list destinations all pass -1, a value outside the 0 to 5
                    // range used for list entries, before switching content.
                    adapter.changeViewIndex(-1);
                    ((MainActivity) context).switchChooseContent(CMContentFragment.getInstance());
                }
                break;
            case R.id.btAbout:
                if (context instanceof MainActivity) {
                    adapter.changeViewIndex(-1);
                    ((MainActivity) context).switchChooseContent(CMAboutFragment.getInstance());
                }
                break;
            case R.id.btJianyi:
                if (context instanceof MainActivity) {
                    adapter.changeViewIndex(-1);
                    ((MainActivity) context).switchChooseContent(CMFeedBackFragment.getInstance());
                }
                break;
        }
    }

    @Override
    public void onBitMapBack(Bitmap bitmap) {
        // Highlight the menu entry matching the fragment currently shown
        if (context instanceof MainActivity) {
            // mContent is written by content fragments in their onResume, so it reflects the
            // fragment most recently resumed.
            Fragment fragment = ((MainActivity) context).mContent;
            if (fragment instanceof CMWeixiuFragment) {
                adapter.changeViewIndex(0);
            } else if (fragment instanceof CMBaoyangFragment) {
                adapter.changeViewIndex(1);
            } else if (fragment instanceof CMYouhaoFragment) {
                adapter.changeViewIndex(2);
            } else if (fragment instanceof CMBaoxianFragment) {
                adapter.changeViewIndex(3);
            } else if (fragment instanceof CMShengjiFragment) {
                adapter.changeViewIndex(4);
            } else if (fragment instanceof CMHotFragment) {
                // Any other type, such as the home, about or feedback fragments, matches no branch
                // and leaves the adapter untouched.
                adapter.changeViewIndex(5);
            }
        }
    }
}
