/*
 * Lets the user write a reply to a question, with inline pictures, and posts it to the
 * "v2/question/reply" endpoint. The reply target comes from the arguments bundle read in onCreate,
 * and initView restores any saved draft into the editor. A TextWatcher saves each edit as a draft,
 * keyed by aid or, when aid is empty, by url. Pictures are held in the text as "<img … img>"
 * tokens shown as ImageSpans and recorded in picList. On submit, addHuifu swaps each token for its
 * uploaded form, looked up in CMDraftPreference, before posting.
 */
package com.zalremex.gui.ui.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.cminterface.CMDataCallBack;
import com.zalremex.gui.http.CMHttpClient;
import com.zalremex.gui.http.CMHttpResponseHandler;
import com.zalremex.gui.sharedpreference.CMDraftPreference;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.login.CMLoginFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.utils.AppTools;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CMPicDialog;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 编辑文本界面
 */
public class CMInputContentFragment extends BaseFragment implements View.OnClickListener, CMDataCallBack {
    private View view = null;
    private Context context;
    private EditText etContent;
    private InputMethodManager manager;
    private String url;
    /**
     * Tokens of every picture inserted or restored, in insertion order. addHuifu uses them to find
     * the uploaded replacement for each token.
     */
    private List<String> picList = new ArrayList<String>();
    private CMLoginPreference loginPreference;
    private CMPicDialog picDialog = null;
    /**
     * Screen that opened this editor. After a successful post it is told through onCMBack(null) if
     * it is a CMShareFragment.
     */
    private BaseFragment fragment;
    private String name, uid, aid;
    /**
     * Screen density, used to scale the thumbnail size in onPicCallBack.
     */
    private float density;
    private CMDraftPreference draftPreference;

    /**
     * Keeps the caller so configHuifuData can notify it. Arguments must still be set separately,
     * because onCreate reads them.
     */
    public CMInputContentFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment. An instance built
     * this way has a null caller, so no screen is notified.
     */
    public CMInputContentFragment() {
    }

    /**
     * Does not attach an arguments bundle. The caller must call setArguments with name, uid, aid
     * and url before onCreate runs, or getArguments() returns null there.
     */
    public static CMInputContentFragment getInstance(BaseFragment fragment) {
        return new CMInputContentFragment(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        loginPreference = new CMLoginPreference(context);
        draftPreference = new CMDraftPreference(context);
        manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // name and uid identify the person being replied to. aid and url select the draft key and
        // are sent as "aid" and "qid".
        Bundle bundle = getArguments();
        name = bundle.getString("name");
        uid = bundle.getString("uid");
        aid = bundle.getString("aid");
        url = bundle.getString("url");
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached and reused when the fragment returns from the back stack. A
        // View can only have one parent, so it is detached from its old container before being
        // returned again.
        if (view == null) {
            view = inflater.inflate(R.layout.cm_inputcontent_view, null);
            initView();
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        MainActivity.getInstance().mContent = this;
        manager.showSoftInput(etContent, InputMethodManager.SHOW_IMPLICIT);
        MainActivity.getInstance().hideTableView(true, 0);
        super.onResume();
        MobclickAgent.onPageStart("AddAnswer");
    }

    @Override
    public void onPause() {
        // Uses the cached view's window token, so the keyboard hides even when focus has moved
        // away from etContent.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.onPause();
        MobclickAgent.onPageEnd("AddAnswer");
    }

    private void initView() {
        view.findViewById(R.id.ivABack).setOnClickListener(this);//返回
        view.findViewById(R.id.btNext).setOnClickListener(this);//提交数据
        view.findViewById(R.id.ivCamera).setOnClickListener(this);
        view.findViewById(R.id.ivAlbum).setOnClickListener(this);
        etContent = (EditText) view.findViewById(R.id.etContent);
        etContent.requestFocus();
        // Draft lookup prefers aid. With aid empty, the draft saved under url is used instead,
        // matching the key the TextWatcher below writes.
        String contrnt = draftPreference.getDraft(aid);
        if (Util.isEmpty(aid)) {
            contrnt = draftPreference.getDraft(url);
        }
        // With no draft, a hint naming the reply target is shown only when the logged-in uid
        // differs from uid. Both must parse as integers.
        if (Util.isEmpty(contrnt)) {
            if (!Util.isEmpty(name)) {
                String loginId = loginPreference.getLoginUid();
                if (!Util.isEmpty(loginId)) {
                    if (Integer.parseInt(uid) != Integer.parseInt(loginId)) {//登录用户不为同一个人
                        Selection.setSelection(etContent.getText(), 0);
                        etContent.setHint("回复: @" + name);
                    }
                }
            }
        } else {
            CMLog.i("PIC", "===========hasPic==========" + contrnt);
            // Rebuilds a draft that contains picture tokens line by line. The token text stays in
            // the Editable under its ImageSpan, so later drafts and the upload still see it.
            // Example: "hello\n<img P img>\nbye" gives "hello" (cursor 5), then "\n" (6), then the
            // token and "\n", then "bye" with no extra newline because the previous character is
            // already '\n'.
            if (hasPic(contrnt)) {
                Editable et = etContent.getText();
                int selection = 0;
                String[] lines = contrnt.split("\n");
                for (String line : lines) {
                    if (!Util.isEmpty(line)) {
                        if (hasPic(line)) {
                            et.insert(selection, "\n");
                            selection += 1;
                            picList.add(line);
                            // Strips the 5-character "<img " prefix and the 5-character " img>"
                            // suffix, leaving the path between them.
                            String path = line.substring(5, line.length() - 5);
                            SpannableString ss = new SpannableString("<img " + path + " img>");
                            // The image loads synchronously. If it cannot be loaded, the picture
                            // is skipped.
                            Bitmap bm = ImageLoader.getInstance().loadImageSync(path, new ImageSize(600, 400));
                            if (bm == null) {
                                continue;
                            }
                            ImageSpan span = new ImageSpan(context, bm);
                            // The span covers the whole token. ss is built from the same path, so
                            // its length equals line.length().
                            ss.setSpan(span, 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            et = etContent.getText();
                            et.insert(selection, ss);
                            selection += ss.length();
                            et.insert(selection, "\n");
                            selection += 1;
                        } else {
                            // Text lines get a separating newline only when the previous character
                            // is not already one. This is because split() removed the original
                            // newlines.
                            if (selection > 0 && et.charAt(selection - 1) != '\n') {
                                et.insert(selection, "\n");
                                selection += 1;
                            }
                            et.insert(selection, line);
                            selection += line.length();
                        }
                    }
                }
            } else {
                // A draft without pictures is restored as plain text, with the cursor at the end.
                etContent.setText(contrnt);
                if (!Util.isEmpty(contrnt)) {
                    etContent.setSelection(contrnt.length());
                }
            }
        }
        etContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // An empty editor stores null, otherwise the full text, including picture tokens,
                // under the same aid-or-url key used when restoring.
                String conyr = editable.toString();
                if (Util.isEmpty(conyr)) {
                    if (Util.isEmpty(aid)) {
                        draftPreference.setDraft(url, null);
                    } else {
                        draftPreference.setDraft(aid, null);
                    }
                } else {
                    if (Util.isEmpty(aid)) {
                        draftPreference.setDraft(url, conyr);
                    } else {
                        draftPreference.setDraft(aid, conyr);
                    }
                }
            }
        });
        // A user who is not logged in is sent to the login screen as soon as the editor is built.
        // The editor is passed along as that screen's caller.
        if (Util.isEmpty(loginPreference.getLoginUid())) {
            if (context instanceof MainActivity) {
                CMLoginFragment fragment = CMLoginFragment.getInstance(this);
                ((MainActivity) context).switchContent(fragment, true);
            }
        }
    }


    private boolean hasPic(String contrnt) {
        return contrnt.contains("<img file:////");
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivABack:
                getFragmentManager().popBackStack();
                break;
            case R.id.btNext://回答问题
                addHuifu();
                break;
            // No listener is registered for ivAddCar in initView, so this branch runs only if
            // another handler calls onClick with that view.
            case R.id.ivAddCar:
                if (picDialog != null) {
                    picDialog.dismiss();
                    picDialog = null;
                }
                picDialog = new CMPicDialog(context);
                picDialog.show();
                break;
            case R.id.ivCamera:
                // Camera and album results come back through onPicCallBack and onPicUrlCallBack,
                // which this fragment implements as a CMDataCallBack.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).startCamera();
                }
                break;
            case R.id.ivAlbum:
                if (context instanceof MainActivity) {
                    ((MainActivity) context).startAlbum();
                }
                break;
        }
    }

    private void addHuifu() {
        if (checkField()) {//验证是否填写正确

            if (!AppTools.isNetConnected(context)) {
                Toast.makeText(context, context.getResources().getString(R.string.net_no_open_str), Toast.LENGTH_SHORT).show();
                return;
            }
            showDialog(context);
            RequestParams params = new RequestParams();
            String content = etContent.getEditableText().toString();
            // Unlike an empty reply, which is sent as a single space, other text has its tokens
            // replaced by uploaded forms and its newlines turned into "<br />" for the server.
            if (Util.isEmpty(content)) {
                content = " ";
            } else {
                for (String string : picList) {
                    // Succeeds only when the picList entry exactly equals a key written by
                    // onPicUrlCallBack. Tokens without a stored URL are sent unchanged.
                    String uploadedUrl = draftPreference.getImageUrl(string);
                    if (!Util.isEmpty(uploadedUrl)) {
                        content = content.replace(string, draftPreference.getImageUrl(string));
                    }
                }
                content = content.replace("\n", "<br />");
            }
            params.put("content", content);
            params.put("qid", url);
            // reply_list is sent only when a target uid was supplied. aid is always sent, even
            // when empty.
            if (!Util.isEmpty(uid)) {
                params.put("reply_list", uid);
            }
            params.put("aid", aid);
            CMHttpClient.getInstance().post("v2/question/reply", params, new CMHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);
                    try {
                        // The draft store is cleared and the progress dialog dismissed before the
                        // response is parsed. So a reply the server rejects still leaves the
                        // drafts cleared.
                        draftPreference.clearDraft();
                        dismissDialog();
                        configHuifuData(new String(responseBody));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody,
                                      Throwable error) {
                    CMLog.i("TAG", "=======configHuifuData====Throwable===="
                            + error.getLocalizedMessage());
                    super.onFailure(statusCode, headers, responseBody, error);
                    dismissDialog();
                }
            });
        }

    }

    /**
     * Expects JSON of the form {"error":{"code":…,"msg":…}}. Code 0 notifies the caller and closes
     * the editor; any other code shows msg. Parse errors propagate to onSuccess, which only prints
     * them.
     */
    private void configHuifuData(String content) throws Exception {
        CMLog.i("TAG", "=======configHuifuData========" + content);
        JSONObject jsonObject = new JSONObject(content);
        int code = jsonObject.getJSONObject("error").getInt("code");
        if (code == 0) {
            if (fragment != null) {
                if (fragment instanceof CMShareFragment) {
                    ((CMShareFragment) fragment).onCMBack(null);
                }
            }
            getFragmentManager().popBackStack();
        } else {
            showToast(context, jsonObject.getJSONObject("error").getString("msg"));
        }
    }


    /**
     * 获得图片路径
     *
     * @param path 图片路径
     */
    @Override
    public void onPicCallBack(String path) {
        CMLog.i("TAG", "=============FILE-============" + path);
        // The token is recorded before the bitmap loads. So an image that fails to load still
        // leaves its token in picList and a newline in the text.
        picList.add("<img " + path + " img>");
        Editable et = etContent.getText();
        et.insert(etContent.getSelectionStart(), "\n");
        SpannableString ss = new SpannableString("<img " + path + " img>");
        // Thumbnail size is 30×20 dp converted to pixels. For example, at density 2.0 it is 60×40.
        Bitmap bm = ImageLoader.getInstance().loadImageSync(path, new ImageSize((int) (30 * density), (int) (20 * density)));
        if (bm == null) {
            return;
        }
        ImageSpan span = new ImageSpan(context, bm);
        ss.setSpan(span, 0, ("<img " + path + " img>").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        et = etContent.getText();
        // The cursor is read again after the first newline was inserted, so the picture sits on
        // its own line.
        int start = etContent.getSelectionStart();
        et.insert(start, ss);
        etContent.setSelection(ss.length() + start);
        et.insert(etContent.getSelectionStart(), "\n");
    }

    @Override
    public void onPicUrlCallBack(String picUrl, String pic) {
        draftPreference.setImageUrl("<img file:///" + pic + " img>", "<img src=\"" + picUrl + "\" img/>");
    }

    /**
     * 校验回复是否合法
     */
    private boolean checkField() {
        // Replies to someone other than the logged-in user skip the punctuation check and only
        // need non-blank text. Replies with no name, with no login, or to oneself go through
        // checkHuifu.
        boolean flag = false;
        String checkEdit = etContent.getEditableText().toString();
        if (Util.isEmpty(checkEdit.trim())) {
            Toast.makeText(context, "请输入您的回答", Toast.LENGTH_SHORT).show();
        } else {
            if (Util.isEmpty(name)) {
                flag = checkHuifu(checkEdit);
            } else {
                String loginId = loginPreference.getLoginUid();
                if (Util.isEmpty(loginId)) {
                    flag = checkHuifu(checkEdit);
                } else {
                    if (Integer.parseInt(uid) == Integer.parseInt(loginId)) {//登录用户为同一个人
                        flag = checkHuifu(checkEdit);
                    } else {
                        if (checkEdit.trim().length() < 1) {
                            Toast.makeText(context, "您的回复过短，请至少输入1个字（不含标点符号与空格）", Toast.LENGTH_SHORT).show();
                        } else {
                            flag = true;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 排除标点符号
     *
     * @param huifu 回复内容
     */
    private boolean checkHuifu(String huifu) {
        boolean flag = false;
        if (Util.isEmpty(huifu)) {
            Toast.makeText(context, "请输入您的回答", Toast.LENGTH_SHORT).show();
        } else {
            // \p{Punct} matches only ASCII punctuation, so full-width punctuation remains.
            // Example: "!!!" becomes "" and shows the empty-answer toast, while "  ?" becomes "  "
            // and, if not empty, fails the trimmed-length check.
            String s = huifu.replaceAll("\\p{Punct}", "");
            if (Util.isEmpty(s)) {
                Toast.makeText(context, "请输入您的回答", Toast.LENGTH_SHORT).show();
            } else {
                if (s.trim().length() < 1) {
                    Toast.makeText(context, "您的回复过短，请至少输入1个字（不含标点符号与空格）", Toast.LENGTH_SHORT).show();
                } else {
                    flag = true;
                }
            }
        }
        return flag;
    }
}
