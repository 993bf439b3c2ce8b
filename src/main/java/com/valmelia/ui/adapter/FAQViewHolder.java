/*
 * Caches the question, answer and action TextViews of one inflated FAQ row, stored as the row's
 * tag, so FAQAdapter can rebind a recycled row without looking them up again.
 */
package com.valmelia.ui.adapter;

import android.view.View;
import android.widget.TextView;

import com.fcagroup.connect.R;

public final class FAQViewHolder {
    final FAQAdapter adapter;
    TextView questionView;
    TextView answerView;
    TextView actionView;

    FAQViewHolder(FAQAdapter adapter, View view) {
        this.adapter = adapter;
        questionView = (TextView) view.findViewById(R.id.tv_question);
        answerView = (TextView) view.findViewById(R.id.tv_answer);
        actionView = (TextView) view.findViewById(R.id.tv_action);
    }
}
