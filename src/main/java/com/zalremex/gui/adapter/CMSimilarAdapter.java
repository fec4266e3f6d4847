package com.zalremex.gui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.mode.CarReplyItem;
import com.zalremex.gui.ui.share.CMShareFragment;

import java.util.List;

/**
 * 相关问题: 每行是问题标题 (getUsername), 点击打开该问题 (getUid 是 qid), 行同 CMSearchResultAdapter.
 */
public class CMSimilarAdapter extends BaseAdapter {

	private Context context;
	private List<CarReplyItem> list;
	private LayoutInflater layoutInflater;

	public CMSimilarAdapter(Context context, List<CarReplyItem> list) {
		this.context = context;
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so it shifts whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// There is no view holder here. The title view is looked up again on every bind.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.cm_search_result, null);
		}
		// This is final so the listener below opens the item shown at this position, even after
		// the row is recycled.
		final CarReplyItem item = list.get(position);
		((TextView) convertView.findViewById(R.id.titleTextView)).setText(item.getUsername());
		// The listener is set again on every bind to replace the one left from the previous item.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					CMShareFragment fragment = CMShareFragment.getInstance();
					Bundle bundle = new Bundle();
					// The uid is passed unchanged as the "url" argument.
					bundle.putString("url", item.getUid());
					fragment.setArguments(bundle);
					((MainActivity) context).switchContent(fragment, true);
				}
			}
		});
		return convertView;
	}
}
