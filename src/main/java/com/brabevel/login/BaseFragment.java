/*
 * Base for the login and registration fragments. It gives them keyboard show and hide helpers, a
 * findViewById that searches the fragment's own view, and Umeng event reporting. Each subclass
 * also has to supply onClick.
 */
package com.brabevel.login;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;

import com.umeng.analytics.MobclickAgent;

public abstract  class BaseFragment extends Fragment implements OnClickListener {

	protected void showSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	protected void hidenSoftInput() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);;
		// Hides the keyboard using the window token of the activity's currently focused view.
		imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

	}
	/**
	 * Searches getView(), so it only works after onCreateView has returned a layout. Subclasses
	 * call it from onActivityCreated for that reason.
	 */
	protected View findViewById(int id) {
		return getView().findViewById(id);
	}
	public void Statistical(String str) {
		MobclickAgent.onEvent(getActivity(), str);
	}

}
