package com.genusys.commonlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A screen part of a BaseActivity; receives the activity's broadcasts through onBroadcast.
 */
public class BaseFragment extends Fragment {
	public BaseActivity activity;
	public AppHelper utils;
	public Bundle args;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (BaseActivity) context;
		utils = activity.utils;
		args = getArguments();
	}

	public void onBroadcast(Intent intent) {
	}

	/**
	 * Shows fragment in place of this one, in the same container; Back brings this one back.
	 */
	public void pushFragment(Fragment fragment) {
		getFragmentManager().beginTransaction().hide(this).add(getId(), fragment).addToBackStack(null).commit();
	}
}
