/*
 * Runs GraspData.load for the tab that GraspPageView shows, and repeats it if the tab changed
 * during the query, so the published snapshot matches the current tab. It then sends total 100 to
 * the handler, whose owner applies the snapshot with GraspData.updateListDatas.
 */
package com.brabevel.grasp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brabevel.Towords;

/**
 * 单词本数据：查当前标签页的数据，完成后发 total=100，Towords 收到后调用 GraspData.updateListDatas。
 */
public class ProgressThreadGrasp extends Thread {
	Handler mHandler;
	Towords towords;
	int total;

	public ProgressThreadGrasp(Handler h, Towords towords) {
		mHandler = h;
		this.towords = towords;
	}

	@Override
	public void run() {
		total = 0;
		int selected;
		// 查询期间切换了标签页就按新的标签页再查一次
		do {
			selected = GraspPageView.getSelected();
			GraspData.load(selected);
		} while (selected != GraspPageView.getSelected());
		total = 100;

		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("total", total);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
}
