/*
 * Fills a list view with answer rows, each of which either shows only a title or shows a full
 * answer with avatar, author name, certification text, time, reply button, car icon, reply tags
 * and an HTML body. getView casts every item to CMAnswer, sets each view's visibility for the
 * chosen row shape and attaches click handlers that switch fragments on MainActivity or call back
 * into the owning CMShareFragment. The body goes through parceHtml: getHtmlList and
 * parseElement/parseNext use Jsoup to flatten each paragraph into strings joined by marker tokens.
 * parceHtml then splits them back into image slots and text, sending link segments to setLinkText,
 * which builds MyURLSpan spans.
 */
package com.zalremex.gui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.mode.CMAnswer;
import com.zalremex.gui.mode.CMLinkMode;
import com.zalremex.gui.mode.CarItem;
import com.zalremex.gui.mode.CarReplyItem;
import com.zalremex.gui.ui.common.CMWebFragment;
import com.zalremex.gui.ui.jishi.CMJishiFragment;
import com.zalremex.gui.ui.other.CMOtherFragment;
import com.zalremex.gui.ui.renzheng.CMRenzhengFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.utils.CMLog;
import com.zalremex.gui.utils.Util;
import com.zalremex.gui.view.CircleImageView;
import com.zalremex.gui.view.scalimage.ImagePagerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class CMDetailsAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<CarItem> carItems;
    /**
     * options falls back to default_pic for an empty URI or a failed load and is used for avatars;
     * optionsImage has no placeholder and is used for body images. Both cache in memory and on
     * disk and decode as RGB_565 (2 bytes per pixel instead of 4).
     */
    private DisplayImageOptions options,optionsImage;
    /**
     * Receives the reply dialog request from every row's reply button, so it must be non-null by
     * the time a reply button is tapped.
     */
    private CMShareFragment fragment;
    public CMDetailsAdapter(Context context, List<CarItem> carItems, CMShareFragment fragment) {
        this.context = context;
        this.carItems = carItems;
        this.fragment = fragment;
        layoutInflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder()
                                         .showImageForEmptyUri(R.drawable.default_pic)
                                         .showImageOnFail(R.drawable.default_pic).cacheOnDisk(true)
                                         .cacheInMemory(true)
                                         .bitmapConfig(Bitmap.Config.RGB_565).build();

        optionsImage = new DisplayImageOptions.Builder()
                                              .cacheOnDisk(true)
                                              .cacheInMemory(true)
                                              .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        // carItems is kept by reference, not copied, so changes the caller makes to that list are
        // what this count reports.
        return carItems.size();
    }

    @Override
    public Object getItem(int position) {
        return carItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // View-holder pattern: findViewById runs only when a row is first inflated, and recycled
        // rows reuse the cached views through the tag.
        ViewHolderContent holderContent = null;
        if (convertView == null) {

            holderContent = new ViewHolderContent();
            convertView = layoutInflater.inflate(R.layout.cm_details_content, null);
            holderContent.tvTitle = (TextView)convertView.findViewById(R.id.tvContentTitle);
            holderContent.ivAvartar = (CircleImageView)convertView.findViewById(R.id.ivContentAvartar);  
            holderContent.headerBlock = convertView.findViewById(R.id.SASD1);
            holderContent.ivCone = (ImageView)convertView.findViewById(R.id.ivCone);
            holderContent.llTags = (LinearLayout)convertView.findViewById(R.id.llTags);
            holderContent.carIcon = (ImageView)convertView.findViewById(R.id.ivContentIcon);
            holderContent.tvContentName = (TextView)convertView.findViewById(R.id.tvContentName);
            holderContent.tvContentNameDetails = (TextView)convertView.findViewById(R.id.tvContentNameDetails);
            holderContent.webView = (LinearLayout)convertView.findViewById(R.id.tvContent);
            holderContent.tvTime = (TextView)convertView.findViewById(R.id.tvContentTime);
            holderContent.contentBlock = convertView.findViewById(R.id.sds);
            holderContent.tvHuifu = convertView.findViewById(R.id.tvHuifu);
            convertView.setTag(holderContent);
        } else {
            holderContent = (ViewHolderContent)convertView.getTag();
        }
     
        // Every element of carItems must be a CMAnswer; any other CarItem subtype makes this cast
        // throw ClassCastException.
        CMAnswer cmAnswer = (CMAnswer)carItems.get(position);
        // The avatar is requested even for title-only rows, where the view is then hidden.
        ImageLoader.getInstance().displayImage(cmAnswer.getUrl(), holderContent.ivAvartar, options);

        // An empty title selects the full answer layout, and a non-empty title selects the
        // title-only layout. Both branches set every view's visibility because a recycled row
        // still carries whatever the previous row left.
        if(Util.isEmpty(cmAnswer.getYonghuTitle())){
            holderContent.tvTitle.setVisibility(View.GONE);
            holderContent.headerBlock.setVisibility(View.VISIBLE);
            holderContent.ivAvartar.setVisibility(View.VISIBLE);
            holderContent.contentBlock.setVisibility(View.VISIBLE);
            holderContent.carIcon.setVisibility(View.VISIBLE);
            holderContent.tvContentName.setVisibility(View.VISIBLE);
            holderContent.tvContentNameDetails.setVisibility(View.VISIBLE);
            holderContent.webView.setVisibility(View.VISIBLE);
            holderContent.tvTime.setVisibility(View.VISIBLE);
            holderContent.tvHuifu.setVisibility(View.VISIBLE);
        }else{
            holderContent.headerBlock.setVisibility(View.GONE);
            holderContent.tvTitle.setText(cmAnswer.getYonghuTitle());
            holderContent.tvTitle.setVisibility(View.VISIBLE);
            holderContent.ivAvartar.setVisibility(View.GONE);
            holderContent.contentBlock.setVisibility(View.GONE);
            holderContent.carIcon.setVisibility(View.GONE);
            holderContent.tvContentName.setVisibility(View.GONE);
            holderContent.tvContentNameDetails.setVisibility(View.GONE);
            holderContent.webView.setVisibility(View.GONE);
            holderContent.tvTime.setVisibility(View.GONE);           
            holderContent.tvHuifu.setVisibility(View.GONE);
        }
       
        //certifyType == 0 非认证    1 技士    其他值 其他
        final int certifyType = cmAnswer.getCertifidIndicate();
        // uid must be empty or a decimal integer string, because the click handlers and the time
        // logic parse it with Integer.parseInt; 0 marks an anonymous author.
        final String uid = cmAnswer.getId();
        String nameText = cmAnswer.getName();
        holderContent.tvContentName.setText(nameText);
        // The badge shows for any non-zero certification value, not just 1.
        if(certifyType == 0){
            holderContent.ivCone.setVisibility(View.GONE);
        }else{
            holderContent.ivCone.setVisibility(View.VISIBLE);
        }
        // A tap on the name opens the author's page with the same rules as the avatar listener
        // further down.
        holderContent.tvContentName.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(Util.isEmpty(uid) || (Integer.parseInt(uid) == 0)){
                    //匿名用户，不可点击
                    return;
                }
                // Navigation needs a MainActivity context; with any other context the tap is
                // silently ignored.
                if(context instanceof MainActivity){
                    BaseFragment baseFragment = null;
                    // Only certifyType 1 opens CMJishiFragment; 0 and every other value open
                    // CMOtherFragment.
                    if(certifyType == 1){
                        baseFragment = CMJishiFragment.getInstance();
                    }else{
                        baseFragment = CMOtherFragment.getInstance();
                    }
                    Bundle args = new Bundle();
                    args.putString("uid", uid);
                    baseFragment.setArguments(args);
                    ((MainActivity)context).switchContent(baseFragment, true);
                }
            }
        });
        
        // Captured as final so the certification click handler can read it after getView returns.
        final String url = cmAnswer.getPartenerUrl();
        if (certifyType == 0) {
            holderContent.tvContentNameDetails.setText("");
        } else {
            
            String certifyText = "";
            String[] certifyWords = null;
            certifyText = cmAnswer.getCertifiContent();
            // Only the first space-separated word is greyed. For "Senior mechanic" the array is
            // ["Senior", "mechanic"], size is 6 and characters 0 to 6 get #a0a0a0. A string of
            // only spaces splits to an empty array, which this length check guards against.
            certifyWords = certifyText.split(" ");
            if(certifyWords.length > 0){
                SpannableString spannableString = new SpannableString(certifyText);
                int size = certifyWords[0].length();
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#a0a0a0")), 0,size, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holderContent.tvContentNameDetails.setText(spannableString);
                
                holderContent.tvContentNameDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With an empty partner URL the tap does nothing.
                        if (Util.isEmpty(url)) {
                        } else {
                            if (context instanceof MainActivity) {
                                CMRenzhengFragment renzhengFragment = CMRenzhengFragment.getInstance();
                                Bundle args = new Bundle();
                                args.putString("url", url);
                                renzhengFragment.setArguments(args);
                                ((MainActivity) context).switchContent(renzhengFragment, true);
                            }
                        }
                    }
                });
            }
        }
       parceHtml(cmAnswer.getContent(), holderContent.webView);

        // Time shows only for a real author. An empty uid or a uid of 0 gets a single space
        // instead of the time.
        if(Util.isEmpty(uid)){
            holderContent.tvTime.setText(" ");
        }else{
            if(Integer.parseInt(uid) == 0){
                //匿名用户
                holderContent.tvTime.setText(" ");
            }else{
                holderContent.tvTime.setText(cmAnswer.getTime());
            }
        }
        
        // Copied into finals so the anonymous listener can capture them; the reply dialog receives
        // the author's name, id and aid of this row.
        final String nameString = cmAnswer.getName();
        final String uidString = cmAnswer.getId();
        final String aidString = cmAnswer.getAid();
        holderContent.tvHuifu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showHuifuDialog(nameString, uidString, aidString);
            }
        });

        // This decision runs after the title branch, so it overrides the VISIBLE set there. The
        // icon shows only when there is a car URL and the author is not certifyType 1. It loads
        // with ImageLoader's default options rather than options.
        String carUrl = cmAnswer.getCarUrl();
        if (Util.isEmpty(carUrl)) {
            holderContent.carIcon.setVisibility(View.GONE);
        } else {
            if(certifyType == 1){
                holderContent.carIcon.setVisibility(View.GONE);
            }else{
                holderContent.carIcon.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(carUrl, holderContent.carIcon);
            }
        }
        
        holderContent.ivAvartar.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(Util.isEmpty(uid) || (Integer.parseInt(uid) == 0)){
                    //匿名用户，不可点击
                    return;
                }
                if(context instanceof MainActivity){
                    BaseFragment baseFragment = null;
                    if(certifyType == 1){
                        baseFragment = CMJishiFragment.getInstance();
                    }else{
                        baseFragment = CMOtherFragment.getInstance();
                    }
                    Bundle args = new Bundle();
                    args.putString("uid", uid);
                    baseFragment.setArguments(args);
                    ((MainActivity)context).switchContent(baseFragment, true);
                }
            }
        });
        
        // One "@username" blue tag is inflated per reply. The container is emptied first because a
        // recycled row still holds the previous row's tags. A null or empty list hides the
        // container.
        List<CarReplyItem> items = cmAnswer.getListReply();
        if (items != null) {
            int size = items.size();
            holderContent.llTags.removeAllViews();
            if (size > 0) {
                holderContent.llTags.setVisibility(View.VISIBLE);
                for (int i = 0; i < size; i++) {
                    CarReplyItem carReplyItem = items.get(i);
                    View tempView = layoutInflater.inflate(R.layout.blue_tag_textview, null);
                    TextView tvTag = (TextView)tempView.findViewById(R.id.tvTag);
                    String replyName = "@" + carReplyItem.getUsername();
                    tvTag.setText(replyName);
                    holderContent.llTags.addView(tempView);
                }
            } else {
                holderContent.llTags.setVisibility(View.GONE);
            }
        } else {
            holderContent.llTags.setVisibility(View.GONE);
        }

        return convertView;
    }
    
    /**
     * Pipeline: decode entities, wrap in <p> if none is present so getHtmlList finds a paragraph,
     * turn newlines into <br>, then split into fragments. Each fragment gets its own
     * cm_details_question row. When question is empty, llContent is only cleared.
     */
    private void parceHtml(String question, LinearLayout llContent){
        // Cleared first so a recycled row never keeps the previous answer's body, including when
        // question is empty.
        llContent.removeAllViews();
        if(!Util.isEmpty(question)){
            String content = delWithSpecialString(question);

            // For example "hello" becomes "<p>hello</p>". A body that already contains "<p>" is
            // left as is, so any text outside its paragraphs is not picked up.
            if(!content.contains("<p>")){
                content = "<p>"+content+"</p>";
            }
            // Newlines become <br> before Jsoup parses the text, because HTML parsing would
            // otherwise fold them into spaces.
            String demo = content.replaceAll("\n", "<br>");
            List<String> htmlList = getHtmlList(demo);
            int htmlSize = htmlList.size();
            if(htmlSize > 0){
                llContent.setVisibility(View.VISIBLE);
                llContent.removeAllViews();
                for(int j = 0; j < htmlSize; j++){
                    // Each fragment gets one row with a leading image slot, a text view and a
                    // trailing image slot, all hidden until a piece fills them.
                    View viewDetails = layoutInflater.inflate(R.layout.cm_details_question, null);
                    final ImageView ivImageViewBefore = (ImageView)viewDetails.findViewById(R.id.ivImageViewBefore);
                    ivImageViewBefore.setVisibility(View.GONE);

                    TextView textView = (TextView)viewDetails.findViewById(R.id.tvDesc);
                    textView.setVisibility(View.GONE);
                    
                    final ImageView ivImageViewAfter = (ImageView)viewDetails.findViewById(R.id.ivImageViewAfter);
                    ivImageViewAfter.setVisibility(View.GONE);

                    // Images met before any text go to the leading slot and images after text go
                    // to the trailing slot. Each slot holds one picture, so a later image in the
                    // same slot replaces an earlier one.
                    boolean isFirstImage = true;
                    String contentHtml = htmlList.get(j);
                    // Decoded again because Jsoup escapes characters such as & when it serializes
                    // nodes back to HTML in parseElement.
                    contentHtml = delWithSpecialString(contentHtml);
                    if(!Util.isEmpty(contentHtml)){
                        int size = 0;
                        // Splitting drops trailing empty strings. "a.jpgTONYTONYTONY" gives
                        // ["a.jpg"], and parseNext's "TONYTONYTONYa.jpgTONYTONYTONY" gives ["",
                        // "a.jpg"], whose empty first piece is skipped below.
                        String[] list = contentHtml.split("TONYTONYTONY");      
                        size = list.length;
                        // The text is centred when the fragment holds any image piece and
                        // left-aligned otherwise.
                        boolean isContainPng = checkPng(list);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
                        if(isContainPng){
                           
                            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        }else{
                            layoutParams.gravity = Gravity.LEFT;
                        }
                        textView.setLayoutParams(layoutParams);
                        for (int i = 0; i < list.length; i++) {
                            contentHtml = list[i];
                            CMLog.i("TAG", "--------adasd-----"+contentHtml);
                           
                            if(!Util.isEmpty(contentHtml)){
                                // A piece counts as an image by substring only, so any piece
                                // containing one of these four letter sequences takes the image
                                // path.
                                if (contentHtml.contains("jpg") || contentHtml.contains("png") || contentHtml.contains("jpeg") || contentHtml.contains("gif")) {
                                
                                    if(isFirstImage){
                                        // The piece passes through Util.getStrongImageUrl before
                                        // loading. The URL is also kept in a final so the tap
                                        // handler can open it full screen.
                                        String picUrl = Util.getStrongImageUrl(contentHtml);
                                        ivImageViewBefore.setVisibility(View.VISIBLE);
                                        ImageLoader.getInstance().displayImage(picUrl, ivImageViewBefore, optionsImage);
                                        final String tupian = picUrl;
                                        ivImageViewBefore.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showTupian(tupian);
                                            }
                                        });
                                    }else{
                                        String picUrl = Util.getStrongImageUrl(contentHtml);
                                        ImageLoader.getInstance().displayImage(picUrl, ivImageViewAfter, optionsImage);
                                        final String tupian = picUrl;
                                        ivImageViewAfter.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                showTupian(tupian);
                                            }
                                        });
                                        ivImageViewAfter.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    ivImageViewBefore.setVisibility(View.GONE);
                                    // After the first text piece, any later image lands in the
                                    // trailing slot.
                                    isFirstImage = false;
                                    // Non-last pieces are appended as raw text, with a piece
                                    // containing <br> adding only a newline. The last piece
                                    // triggers rendering, through setLinkText if the accumulated
                                    // text holds the link marker and through Html.fromHtml
                                    // otherwise. For a single piece "plain", i equals size - 1 at
                                    // once and the text is rendered as HTML.
                                    String string = textView.getText().toString();
                                    boolean isEmpty = Util.isEmpty(string);
                                    if(isEmpty){
                                       // When nothing has been accumulated yet, a link piece is
                                       // rendered alone if it is last and is otherwise stored as
                                       // raw text.
                                       if (contentHtml.contains("A2fW2Fff")) {
                                            if(i == size - 1){
                                                setLinkText(textView, contentHtml);
                                            }else{
                                                textView.setText(contentHtml);
                                            }
                                        }else{
                                            if(i == size - 1){
                                                string = textView.getText() + contentHtml;
                                                if (string.contains("A2fW2Fff")) {
                                                    setLinkText(textView, string);
                                                } else {
                                                    textView.setText(Html.fromHtml(string.replace("\n", "<br>")));
                                                }
                                            }else{
                                                if(contentHtml.contains("<br>")){
                                                    string = string + "\n";
                                                }else{
                                                    string = string + contentHtml; 
                                                }
                                                textView.setText(string);
                                            }
                                        }
                                    }else{
                                        // The same accumulate-then-render rule as the empty case,
                                        // applied when earlier pieces already put text in the
                                        // view.
                                        if(i == size - 1){
                                            string = textView.getText() + contentHtml;
                                            if (string.contains("A2fW2Fff")) {
                                                setLinkText(textView, string);
                                            } else {
                                                textView.setText(Html.fromHtml(string.replace("\n", "<br>")));
                                            }
                                        }else{
                                            if(contentHtml.contains("<br>")){
                                                string = string + "\n";
                                            }else{
                                                string = string + contentHtml; 
                                            }
                                            textView.setText(string);
                                        }
                                    }
                                    textView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // A row is added only for a fragment that is non-empty after decoding, so
                        // whitespace-free empty fragments such as those from parseNext produce no
                        // row.
                        llContent.addView(viewDetails);
                    }
                }
            }else{
                llContent.setVisibility(View.GONE);
            }
        }
    }
   
    /**
     * Uses exactly the same substring test as parceHtml's image check, so gravity agrees with how
     * pieces are classified. The result is true if any non-empty piece matches.
     */
    private boolean  checkPng(String[] listPic){
        boolean isContainPng = false;
        for(int i = 0; i < listPic.length; i++){
            String contentHtml = listPic[i];
            if(Util.isEmpty(contentHtml)){
                continue;
            }
            if (contentHtml.contains("jpg") || contentHtml.contains("png") || contentHtml.contains("jpeg") || contentHtml.contains("gif")) {
                isContainPng = true;
            }
        }
        return isContainPng;
       
    }
    /**
     * Only these five entities are decoded; any other entity is left as is. &nbsp; becomes a plain
     * space.
     */
    private String delWithSpecialString(String content){
        // &amp; is decoded before &lt; and &gt;, so a double-escaped "&amp;lt;" ends as "<" after
        // two steps. content must be non-null because contains is called on it directly.
        if(content.contains("&quot;")){
            content = content.replace("&quot;", "\"");
        }
        if(content.contains("&amp;")){
            content = content.replace("&amp;", "&");
        } 
        if(content.contains("&lt;")){
            content = content.replace("&lt;", "<");
        }
        if(content.contains("&gt;")){
            content = content.replace("&gt;", ">");
        }
        if(content.contains("&nbsp;")){
            content = content.replace("&nbsp;", " ");
        }
        
        
      return content;
    }
    
    /**
     * Expects segments separated by "A2fW2Fff", each either "link" + "RJEJEJAJEJQ2JJ" + "name" or
     * plain text. The displayed string is the concatenation of all names, and each name gets a
     * MyURLSpan over its own range, in order.
     */
    private void setLinkText(TextView tvDesc, String description){
        String[] linkAll = description.split("A2fW2Fff");
        List<CMLinkMode> list = new ArrayList<CMLinkMode>();
        String string = new String();
        for(String linkItem : linkAll){
            String[] everyLink = linkItem.split("RJEJEJAJEJQ2JJ");
            String link = "";
            String name = "";
            CMLinkMode cmLinkMode = new CMLinkMode();
            // Without the inner marker the segment's text serves as both the link and the visible
            // name, so even plain text becomes a span whose URL is its own text.
            if(everyLink.length == 1){
                link = everyLink[0];
                if(link.contains("<br>")){
                    link = link.replace("<br>", "\n");
                }
                name = link;
            }else{
                link = everyLink[0];
                if(link.contains("<br>")){
                    link = link.replace("<br>", "\n");
                }
                name = everyLink[1];
                if(name.contains("<br>")){
                    name = name.replace("<br>", "\n");
                }
            }
            // Segments with an empty name, such as an empty split result, are neither displayed
            // nor spanned.
            if(Util.isEmpty(name)){
                continue;
            }
            string += name;
            cmLinkMode.setLink(link);
            cmLinkMode.setName(name);
            list.add(cmLinkMode);
        }
        
        if(string.contains("<strong>")){
            string = string.replace("<strong>", "");
            string = string.replace("</strong>", " ");
        }
        SpannableString spannableString = new SpannableString(string);
        int length = 0;
        for(int i = 0; i < list.size(); i++){
            CMLinkMode cmLinkMode = list.get(i);
            String link = cmLinkMode.getLink();
            String name = cmLinkMode.getName();
            // 8 is the length of "<strong>", so "<strong>ab</strong>" is reduced to "ab" before
            // the span length is taken.
            if(name.contains("<strong>")){
                int indexLast = name.indexOf("</strong>");
                name = name.substring(8, indexLast);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // length is the running offset. With names "ab" and "cde", the spans cover 0 to 2 and
            // 2 to 5.
            spannableString.setSpan(new MyURLSpan(link), length, length+name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                    
            length = length + name.length();
        }
        // Without LinkMovementMethod the TextView does not route taps to ClickableSpan, so
        // MyURLSpan.onClick would never run.
        tvDesc.setMovementMethod(LinkMovementMethod.getInstance());
        tvDesc.setText(spannableString);
    }
    
    private List<String> getHtmlList(String html){
        List<String> list = new ArrayList<String>();
        // Jsoup.parse builds a full document, adding html and body as needed. Every <p> element is
        // then flattened in document order into the single shared list.
        Document doc = Jsoup.parse(html);
        Elements links = doc.getElementsByTag("p");
        int size = links.size();
        for(int i = 0; i < size; i++){
            Element element = links.get(i);
            parseElement(element, list);
        }
        return list;
    }
    
    
    /**
     * Each direct child node produces at most one list entry. A node with src gives "src" +
     * marker, a node with href gives a link segment, and an empty node gives a space + marker. A
     * node whose HTML is exactly "<br>" gives nothing, a node mentioning "strong" is handed to
     * parseNext, and anything else gives its HTML + marker.
     */
    protected void parseElement(Element element, List<String> htmlList) {
        StringBuilder stringBuilder;
        String attrSrc = null;
        String tempString = null;
        int nodesize = element.childNodeSize();
        CMLog.i("TAG", "====ELEMENT-----"+element.toString());
        for(int i = 0; i < nodesize; i++){
            boolean isNormal = false;
            stringBuilder = new StringBuilder();
            Node subNode = element.childNode(i);
            if(subNode.hasAttr("src")){
                attrSrc = subNode.attr("src");
                stringBuilder.append(attrSrc).append("TONYTONYTONY");
                htmlList.add(stringBuilder.toString());
            }else if(subNode.hasAttr("href")){
                // The href value gets a trailing space. The attributes are then stripped from the
                // node itself, changing the parsed document, before the node is serialized.
                attrSrc = subNode.attr("href") + " ";
                tempString = subNode.removeAttr("href").removeAttr("target").removeAttr("title").toString();
                if(Util.isEmpty(tempString)){
                    stringBuilder.append(attrSrc).append("TONYTONYTONY");
                }else{
                    int strLastIndex = tempString.lastIndexOf("<");
                    tempString.substring(3, strLastIndex);
                    // Whatever the anchor text was, the visible name of every link becomes this
                    // one fixed label. The result is "href" + "RJEJEJAJEJQ2JJ" + label +
                    // "A2fW2Fff", which setLinkText later splits.
                    tempString = "网页链接";  //统一用这个名字
                    stringBuilder.append(attrSrc).append("RJEJEJAJEJQ2JJ").append(tempString).append("A2fW2Fff");
                }
            }else{
                isNormal = true;
            }
            if(isNormal){
                isNormal = false;
                tempString = subNode.toString();
                if(Util.isEmpty(tempString)){
                    stringBuilder.append(" ").append("TONYTONYTONY");
                    htmlList.add(stringBuilder.toString());
                }else{
                  // The test looks for the substring "strong" anywhere in the node's HTML, so it
                  // matches the tag name and also plain text containing the word.
                  if(tempString.contains("strong")){
                      parseNext(tempString, htmlList);
                  }else if(!tempString.equals("<br>")){
                      stringBuilder.append(tempString).append("TONYTONYTONY");
                      htmlList.add(stringBuilder.toString());                   
                  }
                  
                }
            }else if(!subNode.hasAttr("src")){
                htmlList.add(stringBuilder.toString());
            }
        }
    }
    
    /**
     * Re-parses the node's HTML and visits the children of every <strong> element. Unlike
     * parseElement, it adds an entry for every child, and an exact "<br>" child gives an empty
     * string that parceHtml skips. Text is kept wrapped in <strong> tags so that setLinkText or
     * Html.fromHtml can render it bold.
     */
    private void parseNext(String tempString, List<String> htmlList){
        Document doc = Jsoup.parse(tempString);
        Elements links = doc.getElementsByTag("strong");
        for(int j = 0; j < links.size(); j++){
            Element element = links.get(j);
            int nodesize = element.childNodeSize();
            String attrSrc = null;
            String tempString1 = null;
            StringBuilder stringBuilder;
            for(int i = 0; i < nodesize; i++){
                boolean isNormal = false;
                stringBuilder = new StringBuilder();
                Node subNode = element.childNode(i);
                if(subNode.hasAttr("src")){
                    attrSrc = subNode.attr("src");
                    // The leading marker makes parceHtml's split yield an empty first piece, which
                    // the empty check there skips.
                    stringBuilder.append("TONYTONYTONY").append(attrSrc).append("TONYTONYTONY");
                }else{
                    isNormal = true;
                }
                // Checked independently of src, so a node with both attributes appends the image
                // piece and then a link segment to the same entry.
                if(subNode.hasAttr("href")){
                    isNormal = false;
                    attrSrc = subNode.attr("href");
                    tempString1 = subNode.removeAttr("href").removeAttr("target").removeAttr("title").toString();
                    if(Util.isEmpty(tempString1)){
                        stringBuilder.append(attrSrc).append("TONYTONYTONY");
                    }else{
                        int strLastIndex = tempString1.lastIndexOf("<");
                        tempString1.substring(3, strLastIndex);
                        tempString1 ="网页链接";   //统一用这个名字
                        // The fixed label is wrapped in <strong> here. setLinkText strips these
                        // tags from the display string and unwraps the name when it sets the
                        // spans.
                        stringBuilder.append(attrSrc).append("RJEJEJAJEJQ2JJ").append("<strong>").append(tempString1).append("</strong>").append("A2fW2Fff");
                    }
                }
                if(isNormal){
                    tempString1 = subNode.toString();
                    if(Util.isEmpty(tempString1)){
                        stringBuilder.append(" ").append("TONYTONYTONY");
                    }else{
                        if(!tempString1.equals("<br>")){
                            stringBuilder.append("<strong>").append(tempString1).append("</strong>").append("TONYTONYTONY");
                        }
                    }
                }
                htmlList.add(stringBuilder.toString());
            }
        }
    }
    
    /**
     * Opens the tapped picture in an ImagePagerView holding a one-item list, so only that image
     * can be paged.
     */
    private void showTupian(String contentHtml){
        List<String> listImageUrl = new ArrayList<String>();
        listImageUrl.add(contentHtml);
        ImagePagerView imagePagerView = new ImagePagerView(context, listImageUrl);
        imagePagerView.show();
    }
    
    /**
     * Caches a row's view lookups. webView is the LinearLayout that parceHtml fills with one
     * inflated row per body fragment.
     */
    private static class ViewHolderContent{
        View contentBlock;
        View headerBlock;
        TextView tvTitle;
        View tvHuifu;
        ImageView ivCone;
        LinearLayout llTags;
        TextView tvTime;
        TextView tvContentName;
        TextView tvContentNameDetails;
        ImageView carIcon;
        LinearLayout webView;
        CircleImageView ivAvartar;
    }
    
    /**
     * Clickable span that opens the stored URL in CMWebFragment under the "url" argument. It does
     * this only when the adapter's context is a MainActivity; otherwise the tap does nothing.
     */
    private class MyURLSpan extends ClickableSpan {

        private String mUrl;

        public MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            if (context instanceof MainActivity) {
                CMWebFragment webFragment = CMWebFragment.getInstance();
                Bundle args = new Bundle();
                args.putString("url", mUrl);
                webFragment.setArguments(args);
                ((MainActivity) context).switchContent(webFragment, true);
            }
        }
    }
}
