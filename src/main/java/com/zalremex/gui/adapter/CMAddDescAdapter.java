/*
 * Shows a list of CarBrandItemData rows, each an image loaded by ImageLoader plus an editable text
 * field, and writes every edit back into the item behind that row. Each EditText carries its
 * current row position as a tag, and the text watcher reads that tag to find which item to update.
 * indexChoose picks the one row that should hold focus. A long press opens a CMAlertDialog of type
 * 10 for that position. addItem and addItemUrl change the shared list that the adapter reads from.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalremex.gui.R;
import com.zalremex.gui.mode.CarBrandItemData;
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMAlertDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CMAddDescAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater layoutInflater;
	private List<CarBrandItemData> brandItems;
	/**
	 * Row position that should get focus on the next bind; -1 matches no row, because positions
	 * start at 0.
	 */
	public int indexChoose = -1;

	private CMAlertDialog alertDialog = null;

	public CMAddDescAdapter(Context context, List<CarBrandItemData> brandItems) {
		this.context = context;
		this.brandItems = brandItems;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public List<CarBrandItemData> getListItems() {
		return brandItems;
	}

	@Override
	public int getCount() {

		return brandItems.size();
	}

	@Override
	public Object getItem(int position) {

		return brandItems.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.cm_addquestion_content, null);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.imageViewQuestion);
			viewHolder.editText = (EditText) convertView
					.findViewById(R.id.etQuestion);
			viewHolder.editText.setFocusableInTouchMode(true);
			// The tag is the only link between a text field and its list item, so a recycled view
			// gets a new tag below before the watcher can fire for it.
			viewHolder.editText.setTag(Integer.valueOf(position));
			// One watcher is added per inflated view and holds the holder, not a position, so a
			// recycled view does not pile up watchers.
			viewHolder.editText.addTextChangedListener(new MyTextChangeListener(viewHolder));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.editText.setTag(Integer.valueOf(position));
		}

		CarBrandItemData brandItemData = brandItems.get(position);
		// The cursor is moved to the end of the old text before setText runs, so the text that
		// setText puts in is not the text that sets the cursor here.
		if (indexChoose == position) {
			viewHolder.editText.requestFocus();
			if (!Util.isEmpty(viewHolder.editText.getEditableText().toString())) {
				viewHolder.editText.setSelection(viewHolder.editText
						.getEditableText().toString().length());
			}
		} else {
			viewHolder.editText.clearFocus();
		}
		// setText fires afterTextChanged, which stores this same name back into the item at the
		// tagged position, or stores null when Util.isEmpty reports it empty.
		viewHolder.editText.setText(brandItemData.getBrand_name());

		ImageLoader.getInstance().displayImage(brandItemData.getBrand_url(),
				viewHolder.imageView);

		// A new listener is set on every bind so that it holds the position this view shows now,
		// not the one it was first inflated for.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showDeleteDialog(position);
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});

		return convertView;
	}

	/**
	 * isAdd true inserts a new item holding only fileUrl at postion, and List.add throws if
	 * postion is greater than the size. A removal is skipped when postion is at or past the size.
	 * Both paths then refresh the list.
	 */
	public synchronized void addItem(int postion, boolean isAdd, String fileUrl) {

		if (isAdd) {
			CMLog.i("TAG", "==isAdd==" + "onPicCallBack=======");
			CarBrandItemData brandItemData = new CarBrandItemData();
			brandItemData.setBrand_url(fileUrl);
			brandItems.add(postion, brandItemData);
		} else {
			if (postion < brandItems.size())
				brandItems.remove(postion);
		}
		notifyDataSetChanged();
	}

	private void showDeleteDialog(int position) {
		if (alertDialog != null) {
			// The old dialog reference is dropped and a new one is built each time, bound to this
			// adapter and the pressed position.
			alertDialog = null;
		}
		CarTip carTip = new CarTip();
		carTip.setType(10);
		alertDialog = new CMAlertDialog(context, this, position, carTip);
		alertDialog.show();
	}

	private static class ViewHolder {
		ImageView imageView;
		EditText editText;
	}

	/**
	 * postion counts from one here: postion 1 sets the URL on item 0. No refresh is triggered, so
	 * the change shows on the next redraw.
	 */
	public void addItemUrl(int postion, String picUrl) {

		CarBrandItemData brandItemData = brandItems.get(postion - 1);
		brandItemData.setBrand_url(picUrl);
	}
	
	private class MyTextChangeListener implements TextWatcher{

		private ViewHolder holder;
		
		public MyTextChangeListener(ViewHolder holder) {
			this.holder=holder;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The position comes from the tag, not from the holder, so the edit lands on whichever
			// item the view shows at this moment.
			int position = (Integer) holder.editText.getTag();
			CarBrandItemData brandItemData=brandItems.get(position);
			if (Util.isEmpty(s.toString())) {
				brandItemData.setBrand_name(null);
			}else {
				brandItemData.setBrand_name(s.toString());
			}
		}
	}

}
