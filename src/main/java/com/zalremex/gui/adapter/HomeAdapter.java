/*
 * Feeds a home-screen list from a list of CarItem entries, choosing one of three row layouts per
 * entry: a banner row with an auto-scrolling image pager and two shortcut links, a post row with
 * avatar, verification badge and tags, and an answer row with title, content and thumbnail.
 * getItemViewType picks the kind from the item's flags, and getView inflates or reuses the
 * matching layout through a holder kept in the view's tag, then binds data and click handlers.
 * Each click handler acts only when the context is a MainActivity, switching its content to a
 * fragment that gets its data in a Bundle. The two image option sets are built once and shared by
 * all rows.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.circle_adapter.ImagePagerAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CMAnswer;
import com.zalremex.gui.mode.CMHotItem;
import com.zalremex.gui.mode.CMSearchItem;
import com.zalremex.gui.mode.CarBanner;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.ui.faxian.CMFaxianFragment;
import com.zalremex.gui.ui.hot.CMHotContentFragment;
import com.zalremex.gui.ui.jishi.CMJishiFragment;
import com.zalremex.gui.ui.other.CMOtherFragment;
import com.zalremex.gui.ui.renzheng.CMRenzhengFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.AutoScrollViewPager.AutoScrollViewPager;
import com.zalremex.gui.view.CircleImageView;
import com.zalremex.gui.view.CirclePageIndicator.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class HomeAdapter extends BaseAdapter {
	/**
	 * Held as passed, not copied, so counts and items always reflect the caller's list at the
	 * moment of each call.
	 */
	private List<CarItem> carItems;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * The list view recycler needs this count to equal the number of distinct types and every type
	 * value to fall in 0 to count minus 1, which 0, 1 and 2 satisfy.
	 */
	private final int TYPE_ALL = 3;
	private final int TYEP_0 = 0;
	private final int TYPE_1 = 1;
	private final int TYPE_2 = 2;

	private DisplayImageOptions options;
	private DisplayImageOptions optionsImage;

	public HomeAdapter(Context context, List<CarItem> carItems) {
		this.carItems = carItems;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		// Avatar options: the default_user drawable covers empty URIs, loading and failure; images
		// are cached in memory and on disk and decoded as RGB_565, two bytes per pixel instead of
		// four.
		options = new DisplayImageOptions.Builder()

				.showImageForEmptyUri(R.drawable.default_user).showImageOnLoading(R.drawable.default_user)
				.showImageOnFail(R.drawable.default_user).cacheOnDisk(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Same caching and decoding as the avatar options, but with the loadpic placeholder, for
		// answer thumbnails.
		optionsImage = new DisplayImageOptions.Builder()

				.showImageForEmptyUri(R.drawable.loadpic).showImageOnLoading(R.drawable.loadpic)
				.showImageOnFail(R.drawable.loadpic).cacheOnDisk(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_ALL;
	}

	@Override
	public int getItemViewType(int position) {
		// The brand-title flag is checked first, so an item with both flags becomes a banner;
		// getView then casts type 0 to CarBanner, 1 to CMSearchItem and 2 to CMAnswer, so each
		// flag must match the item's class or the cast throws ClassCastException.
		CarItem carItem = carItems.get(position);

		if (carItem.isCarBrandTitle()) {
			return TYEP_0;
		} else if (carItem.isAnswer()) {
			return TYPE_2;
		} else {
			return TYPE_1;
		}
	}

	@Override
	public int getCount() {
		return carItems.size();
	}

	@Override
	public Object getItem(int position) {
		return carItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView always comes from the same view type, so the holder read back
		// from its tag matches the case below.
		int tyep = getItemViewType(position);

		switch (tyep) {
		case TYEP_0:
			BannerHolder bannerHolder = null;
			if (convertView == null) {
				bannerHolder = new BannerHolder();
				convertView = layoutInflater.inflate(R.layout.homebanner_image, null);
				bannerHolder.llZixun = convertView.findViewById(R.id.llZixun);
				bannerHolder.llZhuanti = convertView.findViewById(R.id.llZhuti);
				bannerHolder.autoScrollViewPager = (AutoScrollViewPager) convertView
						.findViewById(R.id.viewPagerImages);
				bannerHolder.circlePageIndicator = (CirclePageIndicator) convertView.findViewById(R.id.autoPageIndicator);
				convertView.setTag(bannerHolder);
			} else {
				bannerHolder = (BannerHolder) convertView.getTag();
			}

			CarBanner banner = (CarBanner) carItems.get(position);
			// The pager adapter and pager settings are rebuilt on every bind because a reused
			// banner row may still hold a previous item's pages.
			ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(context, banner.getCarBrandItems(), 10);
			bannerHolder.autoScrollViewPager.setInterval(1500);
			bannerHolder.autoScrollViewPager.setAutoScrollDurationFactor(2);
			bannerHolder.autoScrollViewPager.setSlideBorderMode(1);
			bannerHolder.autoScrollViewPager.setStopScrollWhenTouch(true);
			bannerHolder.autoScrollViewPager.setAdapter(pagerAdapter);
			bannerHolder.circlePageIndicator.setCentered(false);
			bannerHolder.circlePageIndicator.setInLoop(true);
			// The pager gets its adapter before the indicator is attached and before auto
			// scrolling starts.
			bannerHolder.circlePageIndicator.setViewPager(bannerHolder.autoScrollViewPager);
			bannerHolder.autoScrollViewPager.startAutoScroll();

			// Both shortcuts log an analytics event, then open CMFaxianFragment with a different
			// "index" argument: 2 here, 0 for llZixun below.
			bannerHolder.llZhuanti.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (context instanceof MainActivity) {
						MobclickAgent.onEvent(context, "ShouyeZhuanTi");
						CMFaxianFragment fragment = CMFaxianFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putInt("index", 2);
						fragment.setArguments(bundle);
						((MainActivity) context).switchContent(fragment, true);
					}
				}
			});

			bannerHolder.llZixun.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (context instanceof MainActivity) {
						MobclickAgent.onEvent(context, "ShouyeRemenZixun");

						CMFaxianFragment fragment = CMFaxianFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putInt("index", 0);
						fragment.setArguments(bundle);
						((MainActivity) context).switchContent(fragment, true);
					}
				}
			});
			break;
		case TYPE_1:
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.cm_home_common_view, null);
				viewHolder.avartarView = (CircleImageView) convertView.findViewById(R.id.avartarView);
				viewHolder.vIconView = (ImageView) convertView.findViewById(R.id.ivImageV);
				viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
				viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				viewHolder.titleNameTextView = (TextView) convertView.findViewById(R.id.titleNameTextView);
				viewHolder.huifuTextView = (TextView) convertView.findViewById(R.id.huifuTextView);
				viewHolder.netTextView = (TextView) convertView.findViewById(R.id.netTextView);
				viewHolder.contentTextView = (TextView) convertView.findViewById(R.id.tvContent);
				viewHolder.llTag = (LinearLayout) convertView.findViewById(R.id.llTags);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final CMSearchItem searchItem = (CMSearchItem) carItems.get(position);
			final String id = searchItem.getId();

			ImageLoader.getInstance().displayImage(searchItem.getAvartar(), viewHolder.avartarView, options);

			final String verifiedValue = searchItem.getIs_verifed();

			// Cleared before branching because a reused row from a verified user would otherwise
			// keep its text and its click target.
			viewHolder.titleNameTextView.setText("");
			viewHolder.netTextView.setText("");
			viewHolder.netTextView.setOnClickListener(null);
			viewHolder.netTextView.setClickable(false);

			if (Util.isEmpty(verifiedValue)) {
				viewHolder.vIconView.setVisibility(View.GONE);
			} else {
				// Only the value 1 shows the badge and fills the extra fields; "0" or "2" hides
				// it, and a non-numeric value makes parseInt throw NumberFormatException during
				// binding.
				if (Integer.parseInt(verifiedValue) == 1) {
					viewHolder.vIconView.setVisibility(View.VISIBLE);

					viewHolder.titleNameTextView.setText(searchItem.getUserGender());
					viewHolder.netTextView.setText(searchItem.getFenlei());
					// Captured per bind so the click opens the URL of the row as it was bound.
					final String renzhengUrl = searchItem.getCarIcon();

					viewHolder.netTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (context instanceof MainActivity) {
								CMRenzhengFragment fragment = CMRenzhengFragment.getInstance();
								Bundle bundle = new Bundle();
								bundle.putString("url", renzhengUrl);
								fragment.setArguments(bundle);
								((MainActivity) context).switchContent(fragment, true);
							}
						}
					});

				} else {
					viewHolder.vIconView.setVisibility(View.GONE);
				}
			}

			// The tag strip is rebuilt on every bind, since rows are reused.
			setTags(viewHolder.llTag, searchItem.getTags());

			viewHolder.titleTextView.setText(searchItem.getTitle());
			viewHolder.nameTextView.setText(searchItem.getName());
			// The content view here shows the item's time, not body text.
			viewHolder.contentTextView.setText(searchItem.getTime());
			viewHolder.huifuTextView.setText(searchItem.getHuifu());

			final String uid = searchItem.getUserId();

			viewHolder.avartarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A missing uid or "0" means there is no profile to open, so the click does
					// nothing; a non-numeric uid throws at click time.
					if (Util.isEmpty(uid) || Integer.parseInt(uid) == 0) {
						return;
					}

					// Recomputed from the captured value at click time: "1" opens CMJishiFragment,
					// while "" or any other number opens CMOtherFragment.
					int userType = 0;
					if (Util.isEmpty(verifiedValue)) {
						userType = 0;
					} else {
						userType = Integer.parseInt(verifiedValue);
					}

					if (context instanceof MainActivity) {
						BaseFragment fragment;

						// verified users open the technician page, others the plain user page
						if (userType == 1) {
							fragment = CMJishiFragment.getInstance();
						} else {
							fragment = CMOtherFragment.getInstance();
						}

						Bundle bundle = new Bundle();
						bundle.putString("uid", uid);
						fragment.setArguments(bundle);
						((MainActivity) context).switchContent(fragment, true);
					}
				}
			});

			// A click anywhere else on the row opens the share page, passing the item id under the
			// "url" key.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (context instanceof MainActivity) {
						CMShareFragment fragment = CMShareFragment.getInstance();
						Bundle bundle = new Bundle();
						bundle.putString("url", id);
						fragment.setArguments(bundle);
						((MainActivity) context).switchContent(fragment, true);
					}
				}
			});

			break;

		case TYPE_2:
			ViewHolderContent holderContent = null;
			if (convertView == null) {
				holderContent = new ViewHolderContent();
				convertView = layoutInflater.inflate(R.layout.cm_shouye_content_item, null);
				holderContent.titleTextView = (TextView) convertView.findViewById(R.id.tvTitle);
				holderContent.contentTextView = (TextView) convertView.findViewById(R.id.tvContentTextView);
				holderContent.imageView = (ImageView) convertView.findViewById(R.id.ivImageView);
				convertView.setTag(holderContent);
			} else {
				holderContent = (ViewHolderContent) convertView.getTag();
			}

			// The title is set now; the content waits for the title's layout in the posted task
			// below.
			final CMAnswer answer = (CMAnswer) carItems.get(position);
			holderContent.titleTextView.setText(answer.getName());

			final TextView textView = holderContent.titleTextView;
			final TextView textView2 = holderContent.contentTextView;

			// once the title is laid out, give the content the lines the title leaves free
			holderContent.titleTextView.post(new Runnable() {

				@Override
				public void run() {
					// getLineCount is still 0 before layout, so the check must run in the posted
					// task; a two-line title gives the content 1 line, while 1 or 3 title lines
					// give it 2.
					if (textView.getLineCount() == 2) {
						textView2.setLines(1);
					} else {
						textView2.setLines(2);
					}
					textView2.setText(answer.getContent());
				}
			});

			// Loads the thumbnail with the loadpic placeholders.
			ImageLoader.getInstance().displayImage(answer.getCarUrl(), holderContent.imageView, optionsImage);

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (context instanceof MainActivity) {
						CMHotContentFragment fragment = CMHotContentFragment.getInstance();
						Bundle bundle = new Bundle();
						// Builds a CMHotItem whose id is the answer's url and whose title is its
						// name, and passes it serialized under the "url" key.
						CMHotItem hotItem = new CMHotItem();
						hotItem.setId(answer.getUrl());
						hotItem.setTitle(answer.getName());
						bundle.putSerializable("url", hotItem);
						fragment.setArguments(bundle);
						((MainActivity) context).switchContent(fragment, true);
					}
				}
			});
			break;
		}
		// All three type values have a case, so convertView is always inflated or reused before it
		// is returned.
		return convertView;
	}

	private void setTags(LinearLayout layout, List<String> tags) {

		// Old tag views are removed first so a reused row does not pile up tags; an empty list
		// leaves the strip empty, and a null list throws at size().
		layout.removeAllViews();

		for (int i = 0; i < tags.size(); i++) {
			View view = layoutInflater.inflate(R.layout.ll_tag_text, null);
			TextView textView = (TextView) view.findViewById(R.id.tvTags);
			textView.setText(tags.get(i));
			layout.addView(view);
		}
	}

	/**
	 * Caches the post row's child views so binding skips repeated findViewById lookups.
	 */
	private static class ViewHolder {
		CircleImageView avartarView;
		ImageView vIconView;
		TextView nameTextView;
		TextView titleNameTextView;
		TextView titleTextView;
		TextView contentTextView;
		TextView netTextView;
		TextView huifuTextView;
		LinearLayout llTag;
	}

	/**
	 * Caches the banner row's pager, indicator and two shortcut views.
	 */
	private static class BannerHolder {
		AutoScrollViewPager autoScrollViewPager;
		CirclePageIndicator circlePageIndicator;
		View llZhuanti;
		View llZixun;
	}

	/**
	 * Caches the answer row's title, content and thumbnail views.
	 */
	private static class ViewHolderContent {
		TextView titleTextView;
		TextView contentTextView;
		ImageView imageView;
	}

}
