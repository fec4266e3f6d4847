package com.zalremex.gui.ui.push;

import com.zalremex.gui.ui.common.CMShareWebFragment;

/**
 * 推送打开的其他网页 (CMPushAction), 参数 "url".
 */
public class CMUrlFragment extends CMShareWebFragment {
}
