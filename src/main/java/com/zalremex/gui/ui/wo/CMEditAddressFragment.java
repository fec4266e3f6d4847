/*
 * Lets the user pick a city from a ListView whose header holds a grid of twelve fixed popular
 * cities, followed by cities grouped under letter titles, with a LetterListView side index for
 * jumping. onCreate keeps the host context and an inflater, and onCreateView builds the views and
 * then fills both adapters. initView must run before initWithData, because the latter sets
 * adapters on the gvHotAddress and lvCityList that initView looks up. Both adapters receive this
 * fragment and the CMProfileFragment passed to the constructor. The items list holds title and
 * city entries in display order and is what onTouchingLetterChanged scans to find where a letter
 * starts.
 */
package com.zalremex.gui.ui.wo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMEditAddressAdapter;
import com.zalremex.gui.adapter.CMHotAddressAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarBrandItemTitleData;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMGridView;
import com.zalremex.gui.view.LetterListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the click listener for the back arrow and as the side-index letter listener, so one
 * instance serves both.
 */
public class CMEditAddressFragment extends BaseFragment implements View.OnClickListener,LetterListView.OnTouchingLetterChangedListener {
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Grid inside the list header; it is found in initView and given its adapter in initWithData.
     */
    private CMGridView gvHotAddress;
    private LetterListView tvCityLetter;
    /**
     * Shows the hot-city header followed by the lettered sections; setSelection on it is driven by
     * the side index.
     */
    private ListView lvCityList;
    /**
     * Title and city entries in display order, built by initWithData; onTouchingLetterChanged
     * searches it, so it must be filled before any letter is touched.
     */
    private List<CarItem> items;
    /**
     * Passed to both adapters; null when the no-argument constructor is used.
     */
    private CMProfileFragment cmProfileFragment;
    public CMEditAddressFragment()
    {
    }
    public CMEditAddressFragment(CMProfileFragment cmProfileFragment)
    {
        this.cmProfileFragment = cmProfileFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the host activity; initWithData reads the string arrays through it.
        context = getActivity();
        // The inflater kept here is used by initView for the list header, so onCreate must run
        // first.
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cm_edit_address,null);
        initView(view);
        // getData runs after initView because it sets adapters on the grid and list that initView
        // looks up.
        getData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks this fragment as MainActivity's current content each time it returns to the
        // foreground.
        MainActivity.getInstance().mContent = this;
        MainActivity.getInstance().hideTableView(true,0);
        MobclickAgent.onPageStart("CM_Address");
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPageStart and onPageEnd use the same CM_Address name, so the analytics page span pairs
        // up.
        MobclickAgent.onPageEnd("CM_Address");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // The back arrow is the only click handled; it pops this fragment off the back stack.
            case R.id.ivABack:
                getFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Factory used to pass the profile fragment; when Android recreates a fragment it uses the
     * no-argument constructor, which leaves cmProfileFragment null.
     */
    public static CMEditAddressFragment getInstance(CMProfileFragment cmProfileFragment)
    {
        return new CMEditAddressFragment(cmProfileFragment);
    }

    private void initView(View view)
    {
        view.findViewById(R.id.ivABack).setOnClickListener(this);
        tvCityLetter = (LetterListView)view.findViewById(R.id.tvCityLetter);
        // Registering this fragment sends each letter touch to onTouchingLetterChanged, which
        // reads items; items is filled in the same onCreateView call, before the view is returned.
        tvCityLetter.setOnTouchingLetterChangedListener(this);
        lvCityList = (ListView)view.findViewById(R.id.lvCityList);
        // The hot-city grid lives in a list header, so it scrolls with the city list and occupies
        // list position 0; the header is added here, before initWithData calls setAdapter, which
        // older Android versions require.
        View viewHeader = layoutInflater.inflate(R.layout.cm_edit_address_hot,null);
        gvHotAddress = (CMGridView)viewHeader.findViewById(R.id.gvHotAddress);
        lvCityList.addHeaderView(viewHeader);
    }

    private void getData()
    {
        // Only local data is used: the hot list is hard-coded and the letter sections come from
        // string-array resources.
        initWithData();
    }

    private void initWithData()
    {
        // Twelve hot cities feed the header grid in this order, each tagged 热门 as its first-char
        // value in place of a letter.
        List<CarBrandItemData> itemsAddress = new ArrayList<CarBrandItemData>();
        CarBrandItemData shanghai = new CarBrandItemData();
        shanghai.setBrand_name("上海");
        shanghai.setBrand_firstChar("热门");
        itemsAddress.add(shanghai);

        CarBrandItemData beijing = new CarBrandItemData();
        beijing.setBrand_name("北京");
        beijing.setBrand_firstChar("热门");
        itemsAddress.add(beijing);

        CarBrandItemData hangzhou = new CarBrandItemData();
        hangzhou.setBrand_name("杭州");
        hangzhou.setBrand_firstChar("热门");
        itemsAddress.add(hangzhou);

        CarBrandItemData guangzhou = new CarBrandItemData();
        guangzhou.setBrand_name("广州");
        guangzhou.setBrand_firstChar("热门");
        itemsAddress.add(guangzhou);

        CarBrandItemData nanjing = new CarBrandItemData();
        nanjing.setBrand_name("南京");
        nanjing.setBrand_firstChar("热门");
        itemsAddress.add(nanjing);

        CarBrandItemData suzhou = new CarBrandItemData();
        suzhou.setBrand_name("苏州");
        suzhou.setBrand_firstChar("热门");
        itemsAddress.add(suzhou);

        CarBrandItemData shenzhen = new CarBrandItemData();
        shenzhen.setBrand_name("深圳");
        shenzhen.setBrand_firstChar("热门");
        itemsAddress.add(shenzhen);

        CarBrandItemData chengdu = new CarBrandItemData();
        chengdu.setBrand_name("成都");
        chengdu.setBrand_firstChar("热门");
        itemsAddress.add(chengdu);

        CarBrandItemData chongqing = new CarBrandItemData();
        chongqing.setBrand_name("重庆");
        chongqing.setBrand_firstChar("热门");
        itemsAddress.add(chongqing);

        CarBrandItemData tianjin = new CarBrandItemData();
        tianjin.setBrand_name("天津");
        tianjin.setBrand_firstChar("热门");
        itemsAddress.add(tianjin);

        CarBrandItemData xian = new CarBrandItemData();
        xian.setBrand_name("西安");
        xian.setBrand_firstChar("热门");
        itemsAddress.add(xian);

        CarBrandItemData wuhan = new CarBrandItemData();
        wuhan.setBrand_name("武汉");
        wuhan.setBrand_firstChar("热门");
        itemsAddress.add(wuhan);

        // The hot adapter receives the same two references as the list adapter built below.
        CMHotAddressAdapter addressAdapter = new CMHotAddressAdapter(this,itemsAddress,cmProfileFragment);
        gvHotAddress.setAdapter(addressAdapter);

        //city
        items = new ArrayList<CarItem>();
        // Each section adds one CarBrandItemTitleData carrying its letter, then one
        // CarBrandItemData per string in that letter's resource array; the city entries get only a
        // name, so grouping comes from their position after the title.
        CarBrandItemTitleData titleA = new CarBrandItemTitleData();
        titleA.setTitleName("A");
        items.add(titleA);
        // An empty resource array yields a title with no cities under it; the title is still added
        // and stays findable by the side index.
        String[] citiesA = context.getResources().getStringArray(R.array.a_address);
        for(String city: citiesA)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        // There are 22 sections, A to Z without I, O, U and V, so a touched letter outside these
        // matches no title and the list does not move.
        CarBrandItemTitleData titleB = new CarBrandItemTitleData();
        titleB.setTitleName("B");
        items.add(titleB);
        // The B block repeats the A pattern with R.array.b_address; every later block differs only
        // in its letter and array.
        String[] citiesB = context.getResources().getStringArray(R.array.b_address);
        for(String city: citiesB)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleC = new CarBrandItemTitleData();
        titleC.setTitleName("C");
        items.add(titleC);
        String[] citiesC = context.getResources().getStringArray(R.array.c_address);
        for(String city: citiesC)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleD = new CarBrandItemTitleData();
        titleD.setTitleName("D");
        items.add(titleD);
        String[] citiesD = context.getResources().getStringArray(R.array.d_address);
        for(String city: citiesD)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleE = new CarBrandItemTitleData();
        titleE.setTitleName("E");
        items.add(titleE);
        String[] citiesE = context.getResources().getStringArray(R.array.e_address);
        for(String city: citiesE)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleF = new CarBrandItemTitleData();
        titleF.setTitleName("F");
        items.add(titleF);
        String[] citiesF = context.getResources().getStringArray(R.array.f_address);
        for(String city: citiesF)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleG = new CarBrandItemTitleData();
        titleG.setTitleName("G");
        items.add(titleG);
        String[] citiesG = context.getResources().getStringArray(R.array.g_address);
        for(String city: citiesG)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleH = new CarBrandItemTitleData();
        titleH.setTitleName("H");
        items.add(titleH);
        String[] citiesH = context.getResources().getStringArray(R.array.h_address);
        for(String city: citiesH)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleJ = new CarBrandItemTitleData();
        titleJ.setTitleName("J");
        items.add(titleJ);
        String[] citiesJ = context.getResources().getStringArray(R.array.j_address);
        for(String city: citiesJ)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleK = new CarBrandItemTitleData();
        titleK.setTitleName("K");
        items.add(titleK);
        String[] citiesK = context.getResources().getStringArray(R.array.k_address);
        for(String city: citiesK)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleL = new CarBrandItemTitleData();
        titleL.setTitleName("L");
        items.add(titleL);
        String[] citiesL = context.getResources().getStringArray(R.array.l_address);
        for(String city: citiesL)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleM = new CarBrandItemTitleData();
        titleM.setTitleName("M");
        items.add(titleM);
        String[] citiesM = context.getResources().getStringArray(R.array.m_address);
        for(String city: citiesM)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData
                titleN = new CarBrandItemTitleData();
        titleN.setTitleName("N");
        items.add(titleN);
        String[] citiesN = context.getResources().getStringArray(R.array.n_address);
        for(String city: citiesN)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        // No O section: P follows N.
        CarBrandItemTitleData titleP = new CarBrandItemTitleData();
        titleP.setTitleName("P");
        items.add(titleP);
        String[] citiesP = context.getResources().getStringArray(R.array.p_address);
        for(String city: citiesP)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleQ = new CarBrandItemTitleData();
        titleQ.setTitleName("Q");
        items.add(titleQ);
        String[] citiesQ = context.getResources().getStringArray(R.array.q_address);
        for(String city: citiesQ)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleR = new CarBrandItemTitleData();
        titleR.setTitleName("R");
        items.add(titleR);
        String[] citiesR = context.getResources().getStringArray(R.array.r_address);
        for(String city: citiesR)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleS = new CarBrandItemTitleData();
        titleS.setTitleName("S");
        items.add(titleS);
        String[] citiesS = context.getResources().getStringArray(R.array.s_address);
        for(String city: citiesS)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleT = new CarBrandItemTitleData();
        titleT.setTitleName("T");
        items.add(titleT);
        String[] citiesT = context.getResources().getStringArray(R.array.t_address);
        for(String city: citiesT)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        // No U or V sections: W follows T.
        CarBrandItemTitleData titleW = new CarBrandItemTitleData();
        titleW.setTitleName("W");
        items.add(titleW);
        String[] citiesW = context.getResources().getStringArray(R.array.w_address);
        for(String city: citiesW)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleX = new CarBrandItemTitleData();
        titleX.setTitleName("X");
        items.add(titleX);
        String[] citiesX = context.getResources().getStringArray(R.array.x_address);
        for(String city: citiesX)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleY = new CarBrandItemTitleData();
        titleY.setTitleName("Y");
        items.add(titleY);
        String[] citiesY = context.getResources().getStringArray(R.array.y_address);
        for(String city: citiesY)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }

        CarBrandItemTitleData titleZ = new CarBrandItemTitleData();
        titleZ.setTitleName("Z");
        items.add(titleZ);
        String[] citiesZ = context.getResources().getStringArray(R.array.z_address);
        for(String city: citiesZ)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(city);
            items.add(itemData);
        }
        // The list adapter receives the full items list, titles included.
        CMEditAddressAdapter adapter = new CMEditAddressAdapter(this,items,cmProfileFragment);
        lvCityList.setAdapter(adapter);
    }


    @Override
    public void onTouchingLetterChanged(String s) {
        // Any string containing 热门 jumps to position 0, which is the header row holding the hot
        // grid.
        if(s.contains("热门"))
        {
            lvCityList.setSelection(0);
        }else
        {
            // Scans items for title entries whose name matches the letter ignoring case, so b
            // finds the B title.
            for(int i=0;i<items.size();i++)
            {
                CarItem itemData = items.get(i);
                if(itemData instanceof CarBrandItemTitleData) {
                    String key = ((CarBrandItemTitleData) itemData).getTitleName();
                    // An empty title name ends the whole scan at once rather than skipping that
                    // entry.
                    if(Util.isEmpty(key))
                    {
                        return;
                    }
                    if(key.equalsIgnoreCase(s)) {
                        // A match at index 0 selects row 0; any other match selects the row one
                        // above its index, so a title at index 5 gives setSelection(4).
                        if(i==0)
                        {
                            lvCityList.setSelection(0);
                        }else
                        {
                            lvCityList.setSelection(i - 1);
                        }
                    }
                }
            }
        }
    }
}
