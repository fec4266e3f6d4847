package com.zalremex.gui.ui.common;

/**
 * 推送打开的离线包页面 (CMPushAction), 参数 "url" 是 file:/// 地址.
 */
public class CMOffLineShareFragment extends CMShareWebFragment {
}
