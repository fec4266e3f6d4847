/*
 * Small dimmed dialog asking the user to choose a car model, with confirm and cancel buttons.
 * Every constructor ends in init, which sets the layout, title and window size. A tap on either
 * button dismisses the dialog and clears the main activity's tip, and confirm also opens the
 * add-car screen. The fragment given to the third constructor is passed on to that screen, and is
 * null otherwise.
 */
package com.zalremex.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.R;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.ui.addcar.CMAddcarFragment;

public class CMChooseCarDialog extends Dialog implements View.OnClickListener {

	private Context context;
	private BaseFragment fragmentTip;

	public CMChooseCarDialog(Context context, int theme) {
		super(context, R.style.self_dialog);
		this.context = context;
		init();
	}
	
	public CMChooseCarDialog(Context context) {
		super(context, R.style.self_dialog);
		this.context = context;
		init();
	}
	
	public CMChooseCarDialog(BaseFragment fragment) {
		super(fragment.getActivity(), R.style.self_dialog);
		this.fragmentTip = fragment;
		this.context = fragment.getActivity();
		init();
	}

	private void init() {
		setContentView(R.layout.cm_dialog_choose_car_tip);
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		findViewById(R.id.btConfim).setOnClickListener(this);
		findViewById(R.id.btCancel).setOnClickListener(this);
		tvTitle.setText("请选择您的爱车车型!");
		
		Window w = getWindow();
		WindowManager.LayoutParams wl = w.getAttributes();
		// Size is set in dp and converted by screen density: at density 2.0 the window is 160 px
		// high and 400 px wide.
		wl.height = (int)(80*(context.getResources().getDisplayMetrics().density));
		wl.width = (int)(200*(context.getResources().getDisplayMetrics().density));
		wl.dimAmount = 0.5f;
		w.setAttributes(wl);
		w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	@Override
	public void onClick(View v) {
		dismiss();
		switch (v.getId()) {
		case R.id.btCancel:
			// Any other context leaves the dismiss as the only effect.
			if(context instanceof MainActivity){
				((MainActivity) context).hideTip();
			}
			break;
		case R.id.btConfim:
			if(context instanceof MainActivity){
				((MainActivity) context).hideTip();
				CMAddcarFragment fragment = CMAddcarFragment.getInstance(fragmentTip);
				Bundle bundle = new Bundle();
				bundle.putString("isCache", "1");
				fragment.setArguments(bundle);
				((MainActivity) context).switchContent(fragment,true);
			}
			
			break;
		default:
			break;
		}
	}

}
