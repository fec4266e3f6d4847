/*
 * Lists CarDetails titles for a choose screen and hands the picked entry back to the fragment that
 * opened it. The row whose id equals partner_id shows a mark. A tap pops the choose fragment off
 * the back stack and passes the title and id in a Bundle to onCMBack. CMBookingFragment also
 * receives the index, while CarDetailsFragment does not.
 */
package com.zalremex.gui.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CarDetails;
import com.zalremex.gui.ui.book.CMBookingFragment;
import com.zalremex.gui.ui.carlist.CarDetailsFragment;
import com.zalremex.gui.ui.common.CMCommonChooseFragment;
import com.zalremex.gui.utils.Util;

import java.util.List;

/**
 * 选择列表的Adapter
 * 
 */
public class CMCommonChooseAdapter extends BaseAdapter {
	/**
	 * Sent back only to CMBookingFragment, so it can tell which of its choices this list answered.
	 */
	private int index;
	private CMCommonChooseFragment  chooseFragment;
	private List<CarDetails> answers;
	private LayoutInflater layoutInflater;
	private BaseFragment fragment;
	/**
	 * Id of the entry already chosen; when it is empty, no row is marked.
	 */
	private String partner_id;

	public CMCommonChooseAdapter(CMCommonChooseFragment chooseFragment, List<CarDetails> answers,
			int index, BaseFragment fragment,String partner_id) {
		this.index = index;
		this.chooseFragment = chooseFragment;
		this.answers = answers;
		this.fragment = fragment;
		this.partner_id = partner_id;
		// chooseFragment must already be attached to an activity here, or getActivity yields
		// nothing to inflate with.
		this.layoutInflater = LayoutInflater.from(chooseFragment.getActivity());
		}

	@Override
	public int getCount() {
		return answers.size();
	}

	@Override
	public Object getItem(int position) {
		return answers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.cm_common_choose_view, null);
			viewHolder.textView = (TextView) convertView
					.findViewById(R.id.titleTextView);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.add);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		CarDetails answer = (CarDetails) getItem(position);
		viewHolder.textView.setText(answer.getTitle());

		final String content = answer.getTitle();
		final String id = answer.getId();
		
		// The id must be non-null, since equals is called on it. Visibility is set in both
		// branches because rows are recycled.
		if(!Util.isEmpty(partner_id) && id.equals(partner_id)){
			viewHolder.imageView.setVisibility(View.VISIBLE);
		}else{
			viewHolder.imageView.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// popBackStack only queues the removal, so the result below reaches the caller
				// while the choose screen is still on its way out.
				chooseFragment.getFragmentManager().popBackStack();
				if (fragment instanceof CMBookingFragment) {
					Bundle bundle = new Bundle();

					// For example, index 2 with entry ("Shop A", "7") reaches CMBookingFragment as
					// index=2, content="Shop A", id="7".
					bundle.putInt("index", index);
					bundle.putString("content", content);
					bundle.putString("id", id);
					((CMBookingFragment) fragment).onCMBack(bundle);

				}else if (fragment instanceof CarDetailsFragment) {

					// CarDetailsFragment gets only content and id. Any other fragment type gets
					// nothing beyond the pop.
					Bundle bundle = new Bundle();
					bundle.putString("content", content);
					bundle.putString("id", id);
					((CarDetailsFragment) fragment).onCMBack(bundle);

				}
			}
		});

		return convertView;
	}

	private static class ViewHolder {
		TextView textView;
		ImageView imageView;
	}

}
