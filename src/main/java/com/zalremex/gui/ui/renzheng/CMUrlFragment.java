/*
 * Shows a web page in a WebView under a fixed title, with a back button that pops the back stack.
 * The URL comes from the "url" argument read in onCreate. getInstance returns a bare instance, so
 * callers must set arguments before adding it. The inflated view is cached in a field, so later
 * onCreateView calls reuse the same WebView and loaded page. onResume registers the fragment as
 * MainActivity's current content.
 */
package com.zalremex.gui.ui.renzheng;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;

public class CMUrlFragment extends BaseFragment {

    /**
     * Cached across onCreateView calls, so initView and loadUrl run only on the first call.
     */
    private View view = null;
    private WebView wvWebView;
    private String url;



    @Override
    public void onCoverViewHideOrShow(boolean isShow) {
        if (isShow) {
            coverView.setVisibility(View.VISIBLE);
        } else {
            coverView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Records this fragment as the activity's current content each time it resumes.
        MainActivity.getInstance().mContent = this;
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getArguments().getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the already inflated view, detaching it from its old parent
        if (view == null) {
            view = inflater.inflate(R.layout.cm_renzheng_view, null);
            initView(view);
        } else {
            // A cached view may still sit in its old container; adding a view that already has a
            // parent throws IllegalStateException, so it is detached first.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        return view;
    }

    private void initView(View view) {
        coverView = view.findViewById(R.id.cm_cover_view);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText("百科文章");
        wvWebView = (WebView) view.findViewById(R.id.wvWebView);
        // JavaScript is enabled before loadUrl so that the first page loads with scripts on.
        wvWebView.getSettings().setJavaScriptEnabled(true);
        wvWebView.loadUrl(url);
        view.findViewById(R.id.ivABack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the top entry of the fragment back stack, returning to whatever was
                // shown before.
                getFragmentManager().popBackStack();
            }
        });

    }

    public static CMUrlFragment getInstance() {
        return new CMUrlFragment();
    }
}
