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
 * City picker. A grid of hot cities sits as the list header, and cities follow in groups under
 * letter title rows. Touching a letter on the side bar scrolls to that group. Both adapters get
 * the profile fragment.
 */
public class CMEditAddressFragment extends BaseFragment implements View.OnClickListener,LetterListView.OnTouchingLetterChangedListener {
    private Context context;
    private LayoutInflater layoutInflater;
    private CMGridView gvHotAddress;
    private LetterListView tvCityLetter;
    private ListView lvCityList;
    private List<CarItem> items;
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
        context = getActivity();
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before getData, because initWithData sets adapters on the grid and
        // list that initView looks up.
        View view = inflater.inflate(R.layout.cm_edit_address,null);
        initView(view);
        getData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity.getInstance().mContent = this;
        MainActivity.getInstance().hideTableView(true,0);
        MobclickAgent.onPageStart("CM_Address");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("CM_Address");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.ivABack:
                getFragmentManager().popBackStack();
                break;
        }
    }

    public static CMEditAddressFragment getInstance(CMProfileFragment cmProfileFragment)
    {
        return new CMEditAddressFragment(cmProfileFragment);
    }

    private void initView(View view)
    {
        view.findViewById(R.id.ivABack).setOnClickListener(this);
        tvCityLetter = (LetterListView)view.findViewById(R.id.tvCityLetter);
        tvCityLetter.setOnTouchingLetterChangedListener(this);
        lvCityList = (ListView)view.findViewById(R.id.lvCityList);
        // The hot-city grid is a header, so list position p shows items index p - 1. Position 0 is
        // always the grid. The header is added here, before initWithData calls setAdapter.
        View viewHeader = layoutInflater.inflate(R.layout.cm_edit_address_hot,null);
        gvHotAddress = (CMGridView)viewHeader.findViewById(R.id.gvHotAddress);
        lvCityList.addHeaderView(viewHeader);
    }

    private void getData()
    {
        initWithData();
    }

    private void initWithData()
    {
        // Hot cities appear in the grid in the order they are added. Each one is tagged "热门" as
        // its first char, the same label the letter bar uses to jump to the grid.
        List<CarBrandItemData> itemsAddress = new ArrayList<CarBrandItemData>();
        CarBrandItemData itemsAddress1 = new CarBrandItemData();
        itemsAddress1.setBrand_name("上海");
        itemsAddress1.setBrand_firstChar("热门");
        itemsAddress.add(itemsAddress1);

        CarBrandItemData itemsAddress2 = new CarBrandItemData();
        itemsAddress2.setBrand_name("北京");
        itemsAddress2.setBrand_firstChar("热门");
        itemsAddress.add(itemsAddress2);

        CarBrandItemData itemsAddress3 = new CarBrandItemData();
        itemsAddress3.setBrand_name("杭州");
        itemsAddress3.setBrand_firstChar("热门");
        itemsAddress.add(itemsAddress3);

        CarBrandItemData itemsAddres = new CarBrandItemData();
        itemsAddres.setBrand_name("广州");
        itemsAddres.setBrand_firstChar("热门");
        itemsAddress.add(itemsAddres);

        CarBrandItemData itemsAddre = new CarBrandItemData();
        itemsAddre.setBrand_name("南京");
        itemsAddre.setBrand_firstChar("热门");
        itemsAddress.add(itemsAddre);

        CarBrandItemData itemsAddr = new CarBrandItemData();
        itemsAddr.setBrand_name("苏州");
        itemsAddr.setBrand_firstChar("热门");
        itemsAddress.add(itemsAddr);

        CarBrandItemData itemsAdd = new CarBrandItemData();
        itemsAdd.setBrand_name("深圳");
        itemsAdd.setBrand_firstChar("热门");
        itemsAddress.add(itemsAdd);

        CarBrandItemData itemsAd = new CarBrandItemData();
        itemsAd.setBrand_name("成都");
        itemsAd.setBrand_firstChar("热门");
        itemsAddress.add(itemsAd);

        CarBrandItemData itemsA = new CarBrandItemData();
        itemsA.setBrand_name("重庆");
        itemsA.setBrand_firstChar("热门");
        itemsAddress.add(itemsA);

        CarBrandItemData items2 = new CarBrandItemData();
        items2.setBrand_name("天津");
        items2.setBrand_firstChar("热门");
        itemsAddress.add(items2);

        CarBrandItemData items1 = new CarBrandItemData();
        items1.setBrand_name("西安");
        items1.setBrand_firstChar("热门");
        itemsAddress.add(items1);

        CarBrandItemData items3 = new CarBrandItemData();
        items3.setBrand_name("武汉");
        items3.setBrand_firstChar("热门");
        itemsAddress.add(items3);

        // The grid is set up before the city list is built. Both are filled in one pass of
        // onCreateView.
        CMHotAddressAdapter addressAdapter = new CMHotAddressAdapter(this,itemsAddress,cmProfileFragment);
        gvHotAddress.setAdapter(addressAdapter);

        //city
        items = new ArrayList<CarItem>();
        CarBrandItemTitleData itemTitleData = new CarBrandItemTitleData();
        itemTitleData.setTitleName("A");
        items.add(itemTitleData);
        // Each letter's cities come from its own string array resource. An empty array still
        // leaves its title row in the list.
        String[] add13 = context.getResources().getStringArray(R.array.a_address);
        for(String ada: add13)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData itemTitleData1 = new CarBrandItemTitleData();
        itemTitleData1.setTitleName("B");
        items.add(itemTitleData1);
        String[] adda = context.getResources().getStringArray(R.array.b_address);
        for(String ada: adda)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData itemTitleData2 = new CarBrandItemTitleData();
        itemTitleData2.setTitleName("C");
        items.add(itemTitleData2);
        String[] add1a = context.getResources().getStringArray(R.array.c_address);
        for(String ada: add1a)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData itemTitleData22 = new CarBrandItemTitleData();
        itemTitleData22.setTitleName("D");
        items.add(itemTitleData22);
        String[] add11a = context.getResources().getStringArray(R.array.d_address);
        for(String ada: add11a)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData itemTitleData222 = new CarBrandItemTitleData();
        itemTitleData222.setTitleName("E");
        items.add(itemTitleData222);
        String[] ad2d11a = context.getResources().getStringArray(R.array.e_address);
        for(String ada: ad2d11a)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData itemTitleData2122 = new CarBrandItemTitleData();
        itemTitleData2122.setTitleName("F");
        items.add(itemTitleData2122);
        String[] ad2d211a = context.getResources().getStringArray(R.array.f_address);
        for(String ada: ad2d211a)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData SADS = new CarBrandItemTitleData();
        SADS.setTitleName("G");
        items.add(SADS);
        String[] as = context.getResources().getStringArray(R.array.g_address);
        for(String ada: as)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData sd = new CarBrandItemTitleData();
        sd.setTitleName("H");
        items.add(sd);
        String[] ass = context.getResources().getStringArray(R.array.h_address);
        for(String ada: ass)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData ADSA = new CarBrandItemTitleData();
        ADSA.setTitleName("J");
        items.add(ADSA);
        String[] adad = context.getResources().getStringArray(R.array.j_address);
        for(String ada: adad)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData SDASD = new CarBrandItemTitleData();
        SDASD.setTitleName("K");
        items.add(SDASD);
        String[] sda = context.getResources().getStringArray(R.array.k_address);
        for(String ada: sda)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData adsd = new CarBrandItemTitleData();
        adsd.setTitleName("L");
        items.add(adsd);
        String[] sadda = context.getResources().getStringArray(R.array.l_address);
        for(String ada: sadda)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData asd = new CarBrandItemTitleData();
        asd.setTitleName("M");
        items.add(asd);
        String[] sadada = context.getResources().getStringArray(R.array.m_address);
        for(String ada: sadada)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData
                adaf = new CarBrandItemTitleData();
        adaf.setTitleName("N");
        items.add(adaf);
        String[] Sdsad = context.getResources().getStringArray(R.array.n_address);
        for(String ada: Sdsad)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData adasaf = new CarBrandItemTitleData();
        adasaf.setTitleName("P");
        items.add(adasaf);
        String[] Sdasdsad = context.getResources().getStringArray(R.array.p_address);
        for(String ada: Sdasdsad)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData adADAasaf = new CarBrandItemTitleData();
        adADAasaf.setTitleName("Q");
        items.add(adADAasaf);
        String[] S = context.getResources().getStringArray(R.array.q_address);
        for(String ada: S)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData adADsdAasaf = new CarBrandItemTitleData();
        adADsdAasaf.setTitleName("R");
        items.add(adADsdAasaf);
        String[] DSD = context.getResources().getStringArray(R.array.r_address);
        for(String ada: DSD)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData AD = new CarBrandItemTitleData();
        AD.setTitleName("S");
        items.add(AD);
        String[] dsa = context.getResources().getStringArray(R.array.s_address);
        for(String ada: dsa)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData dsad = new CarBrandItemTitleData();
        dsad.setTitleName("T");
        items.add(dsad);
        String[] dasdsa = context.getResources().getStringArray(R.array.t_address);
        for(String ada: dasdsa)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData ADD = new CarBrandItemTitleData();
        ADD.setTitleName("W");
        items.add(ADD);
        String[] dasdSDsa = context.getResources().getStringArray(R.array.w_address);
        for(String ada: dasdSDsa)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData DDASD = new CarBrandItemTitleData();
        DDASD.setTitleName("X");
        items.add(DDASD);
        String[] addd = context.getResources().getStringArray(R.array.x_address);
        for(String ada: addd)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData dAADsad = new CarBrandItemTitleData();
        dAADsad.setTitleName("Y");
        items.add(dAADsad);
        String[] asdd = context.getResources().getStringArray(R.array.y_address);
        for(String ada: asdd)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }

        CarBrandItemTitleData dsdsadad = new CarBrandItemTitleData();
        dsdsadad.setTitleName("Z");
        items.add(dsdsadad);
        String[] adasd = context.getResources().getStringArray(R.array.z_address);
        for(String ada: adasd)
        {
            CarBrandItemData itemData = new CarBrandItemData();
            itemData.setBrand_name(ada);
            items.add(itemData);
        }
        // The adapter and onTouchingLetterChanged share this items list. Indexes used for
        // scrolling are indexes into it.
        CMEditAddressAdapter adapter = new CMEditAddressAdapter(this,items,cmProfileFragment);
        lvCityList.setAdapter(adapter);
    }


    /**
     * Jumps the list to a touched letter. "热门" goes to position 0, the hot-city header. Any other
     * value is compared with each title row's name, ignoring case. A title with an empty name ends
     * the search at once, with no scroll.
     */
    @Override
    public void onTouchingLetterChanged(String s) {
        if(s.contains("热门"))
        {
            lvCityList.setSelection(0);
        }else
        {
            for(int i=0;i<items.size();i++)
            {
                CarItem itemData = items.get(i);
                if(itemData instanceof CarBrandItemTitleData) {
                    String key = ((CarBrandItemTitleData) itemData).getTitleName();
                    if(Util.isEmpty(key))
                    {
                        return;
                    }
                    if(key.equalsIgnoreCase(s)) {
                        // A match at index 0 is kept at position 0, so the selection is never
                        // negative.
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
