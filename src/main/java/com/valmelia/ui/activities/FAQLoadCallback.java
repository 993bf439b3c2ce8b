/*
 * Builds the FAQ list when its response arrives: on a 2xx code the body is parsed into a
 * FAQHolder, wrapped in a new FAQAdapter kept on the activity, and every group is expanded. The
 * click listeners set last read that adapter back through this callback.
 */
package com.valmelia.ui.activities;

import android.view.View;
import android.widget.ExpandableListView;

import com.valmelia.hap.A;
import com.valmelia.model.faq.FAQHolder;
import com.valmelia.net.NetResponse;
import com.valmelia.net.ResponseListener;
import com.valmelia.ui.adapter.FAQAdapter;
import com.fcagroup.connect.R;

final class FAQLoadCallback implements ResponseListener {
	final FAQActivity activity;

	FAQLoadCallback(FAQActivity activity_) {
		this.activity = activity_;
	}

	@Override
	public final void onDone(NetResponse response) {
		// Hidden before the code check so the progress bar also goes away on failure.
		activity.findViewById(R.id.pb_faq).setVisibility(View.INVISIBLE);
		if (activity.checkResponse(response.code)) {
			FAQHolder faq = A.getInstance().getGson()
				.fromJson(new String(response.content), FAQHolder.class);
			activity.adapter = new FAQAdapter(activity, faq);
			
			ExpandableListView expListView = (ExpandableListView)activity
				.findViewById(R.id.lv_faq);
			expListView.setAdapter(activity.adapter);
			for (int group = 0; group < activity.adapter.getGroupCount(); group++) {
				expListView.expandGroup(group);
			}
			
			expListView.setOnChildClickListener(new FAQChildClickListener(this));
			// This listener returns true, which keeps the expanded groups from collapsing on tap.
			expListView.setOnGroupClickListener(new FAQGroupClickListener(this));
		}
	}
}
