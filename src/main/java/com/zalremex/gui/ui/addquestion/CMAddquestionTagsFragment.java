/*
 * Second step of posting a question: it loads the tag list from the server configuration, shows it
 * in a grid, then posts the question and fetches similar questions. onCreate reads the
 * CMQuestionContent argument, and onCreateView calls getData, whose response goes to configData to
 * fill the shared list and adapter. The submit button runs checkField and then addQuestion, which
 * shows a rotating loading panel and starts a five-second Timer. The Timer's message, sent through
 * handler, swaps in the success panel unless a failure path or a navigation button cancels it
 * first. A successful post passes the returned qid to getSimilar, which fills the related-question
 * list.
 */
package com.zalremex.gui.ui.addquestion;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.adapter.CMSimilarAdapter;
import com.zalremex.gui.adapter.CMTagsAdapter;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.mode.CMQuestionContent;
import com.zalremex.gui.mode.CarReplyItem;
import com.zalremex.gui.mode.CarTip;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.shouye.CMContentFragment;
import com.zalremex.gui.ui.wo.CMWoFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件名: CMAddquestionTagsFragment.java 

 * 描述: 提问问题，选择标签界面
 */
public class CMAddquestionTagsFragment extends BaseFragment {

	/**
	 * Reused across similar-question responses: it is cleared rather than replaced, then handed to
	 * a new CMSimilarAdapter.
	 */
	private List<CarReplyItem> carReplyItemsFooter = null;// 相关问题集合
	private View view;
	private CMLoginPreference loginPreference;
	private CMQuestionContent cmQuestionContent;
	private CMListView cmListView;

	/**
	 * Null when no delayed success switch is pending; each path that cancels it also sets it to
	 * null.
	 */
	private Timer dismissTimer = null;// 计时器	
	/**
	 * Seconds, multiplied by 1000 for Timer.schedule, so the success panel appears 5000 ms after
	 * submission starts.
	 */
	private int dismissTime = 5;
	
	private GridView gridView;
	/**
	 * Every tag shown in the grid: type 0 is a server tag as loaded, type 10 is the prepended
	 * share tag, and type 1 is what checkField counts as a chosen tag.
	 */
	private List<CarTip> list = null;
	private CMTagsAdapter adapter = null;
	private Context context;
	private ImageView imageView;//旋转图片
	private View llAlll;//旋转的标签
	private View llFasong;
	private View llCheng;
	private View llFasongShibai;
	private View lllXiangGuan;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// The caller must put the question draft under key cmQuestionContent; configData and
		// addQuestion read it later.
		cmQuestionContent = (CMQuestionContent) getArguments().getSerializable("cmQuestionContent");
		loginPreference = new CMLoginPreference(context);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Done on every resume, not only on creation, so returning from the back stack registers
		// this fragment again as MainActivity's mContent.
		MainActivity.getInstance().mContent = this;
		MainActivity.getInstance().hideTableView(true,0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and kept across back-stack returns, so initView and getData
		// run only on first creation. A reused view still in its old parent is detached first, or
		// adding it to the new container throws IllegalStateException.
		if(view == null){
			view = inflater.inflate(R.layout.cm_addquestion_tags, null);
			initView();
			getData();
		}else{
			ViewGroup p = (ViewGroup) view.getParent();
			if (p != null) {
				p.removeView(view);
			}
		}
		return view;
	}

	private void getData() {
		// With no network only a toast shows and list stays null, so checkField rejects any later
		// submit.
		if (!AppTools.isNetConnected(context)) {
			Toast.makeText(context, getString(R.string.net_no_open_str),Toast.LENGTH_SHORT).show();
			return;
		}
		
		RequestParams params = new RequestParams();
		showDialog(context);
		CMHttpClient.getInstance().post("v2/config/system", params, new CMHttpResponseHandler() {

					// 执行成功后的操作
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							// Dismissed before parsing, so a parse exception caught below cannot
							// leave the dialog showing.
							dismissDialog();
							String s = new String(responseBody);
							configData(s);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						dismissDialog();
					}
				});
	}

	private void configData(String s) throws Exception {
		try {
			JSONObject jsonObject = new JSONObject(s);
			// Only code 0 changes anything; any other code leaves list and the grid as they were.
			int code = jsonObject.getJSONObject("error").getInt("code");
			if (code == 0) {
				JSONObject data=jsonObject.getJSONObject("data");
				int configVersion=data.getInt("config_version");
				// Stores the config version together with the whole raw response string.
				loginPreference.setGloaleConfig(configVersion, s);
				// Keeping the same list instance lets an existing adapter see new contents through
				// notifyDataSetChanged alone.
				if (list == null) {
					list = new ArrayList<CarTip>();
				} else {
					list.clear();
				}
				JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONObject("config").getJSONArray("tags");
				//非提问问题，标签第一个是技师分享
				if (!Util.isEmpty(cmQuestionContent.getContentAn())) {
					CarTip carTipk = new CarTip();
					carTipk.setContent("技师分享");
					carTipk.setType(10);
					list.add(carTipk);
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					CarTip carTip = new CarTip();
					String content = jsonArray.get(i).toString();
					carTip.setContent(content);
					carTip.setType(0);
					list.add(carTip);
				}
				if (adapter == null){
					adapter = new CMTagsAdapter(context, list);
					gridView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initView() {
		gridView = (GridView) view.findViewById(R.id.lvQuestion);
		llAlll = view.findViewById(R.id.llAlll);
		llFasong = view.findViewById(R.id.llFasong);
		llCheng = view.findViewById(R.id.llCheng);
		llFasongShibai= view.findViewById(R.id.llFasongshibai);
		initXiangGuan();
		// The rotating image sits inside the sending panel; showLoading animates it and
		// showFaBuFailedView stops it.
		imageView= (ImageView) llFasong.findViewById(R.id.dsad);
		view.findViewById(R.id.ivABack).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Because the inflated view is kept, popping back and returning shows the
						// same tags and panels.
						getFragmentManager().popBackStack();
					}
				});
		//点击提交问题
		view.findViewById(R.id.ivShare).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addQuestion();
						
					}
				});
		
		view.findViewById(R.id.btShouye).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (context instanceof MainActivity) {
					// Cancelling the timer keeps the delayed success switch from running after the
					// user has left this screen.
					if (dismissTimer != null) {
						dismissTimer.cancel();
						dismissTimer = null;
					}
					CMContentFragment mContentFragment = CMContentFragment
							.getInstance();
					((MainActivity) context).switchContent(mContentFragment,false);
				}
			}
		});

		view.findViewById(R.id.btAround).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (context instanceof MainActivity) {
							if (dismissTimer != null) {
								dismissTimer.cancel();
								dismissTimer = null;
							}
							CMWoFragment mContentFragment = CMWoFragment
									.getInstance();
							Bundle b = new Bundle();
							// The destination receives the string isPostQuestion under a key of
							// the same name.
							b.putString("isPostQuestion", "isPostQuestion");
							mContentFragment.setArguments(b);
							((MainActivity) context)
									.switchContent(mContentFragment,false);
						}
					}
				});
	}

	/**
	 * 相关问题
	 */
	private void initXiangGuan() {
		lllXiangGuan = view.findViewById(R.id.lllXiangGuan);
		cmListView = (CMListView) view.findViewById(R.id.cmListView);
	}

	//发布问题
	private void addQuestion() {
			// checkField returns true when no tag is chosen, so the request is built only when at
			// least one type-1 tag exists.
			if (!checkField()) {
				// **********************检测网络***********************/
				if (!AppTools.isNetConnected(context)) {
					Toast.makeText(context, getString(R.string.net_no_open_str),Toast.LENGTH_SHORT).show();
					return;
				}

				// The loading panel and five-second timer start before the request, so the success
				// panel timing does not depend on the response.
				showLoading();
				// **********************配置参数***********************/

				String content = cmQuestionContent.getContent();
				RequestParams params = new RequestParams();
				params.put("title", cmQuestionContent.getTitle());
				params.put("content", content);
				// Sent as a JSON array from getTags, which includes the share tag when it was
				// prepended.
				params.put("tags", getTags());
				params.put("brand_id", cmQuestionContent.getBrandId());
				params.put("series_id", cmQuestionContent.getSeriesId());
				params.put("model_id", cmQuestionContent.getModelId());
				params.put("user_car_id",cmQuestionContent.getChooseCarId());
				String url = null;
				// Empty answer content means a plain question. Otherwise answer_content is added
				// to the same parameters, posted to the same address.
				if (Util.isEmpty(cmQuestionContent.getContentAn())) {
					//提问问题
					url = "v2/question/add";
					
				} else {
					//技师提问
					url = "v2/question/add";
					params.put("answer_content",cmQuestionContent.getContentAn());
				}
				CMLog.i("TAG", "==========POST --------------params---------"+params.toString());
				CMHttpClient.getInstance().post(url, params, new CMHttpResponseHandler() {

							// 执行成功后的操作
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									byte[] responseBody) {
								super.onSuccess(statusCode, headers, responseBody);
								try {
									String s = new String(responseBody);
									// A non-zero error code there shows the server message and the
									// failure panel; code 0 leads to getSimilar.
									configPostData(s);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,
									byte[] responseBody, Throwable error) {
								super.onFailure(statusCode, headers, responseBody, error);
								// A transport failure shows the failure panel. A server error code
								// shows it too, after a toast, in configPostData.
								showFaBuFailedView(true);
							}
						});

			}
	}

	/**
	 * 显示 发布失败界面;
	 * @param isShowFailure
	 */
	private void showFaBuFailedView(boolean isShowFailure) {
		// Passing false changes nothing.
		if (isShowFailure) {
			llFasongShibai.setVisibility(View.VISIBLE);
			if (dismissTimer != null) {
				dismissTimer.cancel();
				dismissTimer = null;
			}
			llFasong.setVisibility(View.GONE);
			llCheng.setVisibility(View.GONE);

			// Relies on showLoading having started the rotation on imageView, which addQuestion
			// always does before posting.
			imageView.getAnimation().cancel();
			imageView.setVisibility(View.GONE);

		} 

	}

	private void showLoading() {
		// Shows the overlay with only the sending panel, hiding success and failure panels left
		// from an earlier attempt.
		llAlll.setVisibility(View.VISIBLE);
		llFasong.setVisibility(View.VISIBLE);
		llCheng.setVisibility(View.GONE);
		llFasongShibai.setVisibility(View.GONE);

		Animation loadAnimation = AnimationUtils.loadAnimation(context,R.anim.rote_circle);
		loadAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				// Once the rotation ends the image is hidden, leaving the rest of the sending
				// panel visible.
				imageView.setVisibility(View.GONE);
			}
		});
		imageView.startAnimation(loadAnimation);

		if (dismissTimer != null) {
			dismissTimer = null;
		}
		// TimerTask runs on the timer's own thread, so it only posts message 100 and the view
		// change happens in handler.
		dismissTimer = new Timer();
		dismissTimer.schedule(new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(100);
			}
		}, dismissTime*1000);
		
	}

	private void changeShouye() {
		// The overlay llAlll stays visible; only the sending panel is swapped for the success
		// panel.
		llCheng.setVisibility(View.VISIBLE);
		llFasong.setVisibility(View.GONE);
	}

	/**
	 * Example: list [技师分享 (10), a (1), b (0)] yields ["技师分享","a"].
	 */
	private JSONArray getTags() {
		JSONArray jsonArray = new JSONArray();
		for (CarTip carTip : list) {
			if (carTip.getType() == 1 || carTip.getType() == 10) {
				jsonArray.put(carTip.getContent());
			}
		}
		return jsonArray;
	}

	private void configPostData(String s) throws Exception{
		CMLog.i("TAG", "========fabu========="+s);
		JSONObject jsonObject = new JSONObject(s);
		int code = jsonObject.getJSONObject("error").getInt("code");
		if (code == 0) {
			JSONObject result = jsonObject.getJSONObject("data");
			// The new question's id is read as a string and passed straight to the
			// similar-question request.
			String qid = result.getString("qid");
			getSimilar(qid);
		} else {
			showToast(context, jsonObject.getJSONObject("error").getString("msg"));
			showFaBuFailedView(true);
		}
	}

	/**
	 * 上传成功后获取相关问题
	 */
	protected void getSimilar(String qid) {
		// Runs independently of the success timer: this fills lllXiangGuan while the timer
		// switches llCheng.
		RequestParams params = new RequestParams();
		params.put("qid", qid);
		CMHttpClient.getInstance().post("v2/question/similar",
				params, new CMHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						try {
							String s = new String(responseBody);
							JSONObject jsonObject = new JSONObject(s);
							int code = jsonObject.getJSONObject("error")
									.getInt("code");
							if (code == 0) {
								JSONObject object = jsonObject
										.getJSONObject("data");
								JSONArray jsonArray = object.getJSONArray("similar");
								// An empty similar array hides the related section instead of
								// showing an empty list.
								if (jsonArray.length() == 0) {
									lllXiangGuan.setVisibility(View.GONE);
								} else {
									if (carReplyItemsFooter == null) {
										carReplyItemsFooter = new ArrayList<CarReplyItem>();
									} else {
										carReplyItemsFooter.clear();
									}
									lllXiangGuan.setVisibility(View.VISIBLE);
									for (int i = 0; i < jsonArray.length(); i++) {
										CarReplyItem carReplyItem = new CarReplyItem();
										JSONObject relateItem = jsonArray
												.getJSONObject(i);
										// Each entry's qid goes into uid as a string and its title
										// into username, the fields handed to CMSimilarAdapter.
										carReplyItem
												.setUid(relateItem.getInt("qid") + "");
										carReplyItem.setUsername(relateItem
												.getString("title"));
										carReplyItemsFooter.add(carReplyItem);
									}
									cmListView.setAdapter(new CMSimilarAdapter(
											context, carReplyItemsFooter));

								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
							Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						// A failed request hides the related section, the same as an empty result.
						lllXiangGuan.setVisibility(View.GONE);
					}
				});

	}
	
	/**
	 * Returns a new instance on each call; the caller must still set arguments holding
	 * cmQuestionContent before it is shown, since onCreate reads them.
	 */
	public static CMAddquestionTagsFragment getInstance() {
		CMAddquestionTagsFragment mContent = new CMAddquestionTagsFragment();
		return mContent;
	}
	
	// 未选择任何标签时提示并返回true
	private boolean checkField() {
		boolean b = true;
		if (list == null || list.size() == 0) {
			b = true;
			showToast(context, getString(R.string.chooseleasttags));
		} else {
			b = true;
			// The share tag (type 10) does not count: list [技师分享 (10), a (0)] leaves b true, so
			// the toast shows and submission is refused.
			for (CarTip carTip : list) {
				if (carTip.getType() == 1 ) {
					b = false;
				} 
			}
			if (b) {
				showToast(context, getString(R.string.chooseleasttags));
			}
		}
		return b;
	}

	/**
	 * Receives message 100 from the timer thread and runs changeShouye on the thread this Handler
	 * was created on.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				changeShouye();
			}
		}
	};
	
}
