/*
 * On click, opens the view's tag, which must be a String URI, with an ACTION_VIEW intent started
 * from the adapter's context.
 */
package com.valmelia.ui.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class LinkClickListener implements View.OnClickListener {
    final FAQAdapter adapter;

    LinkClickListener(FAQAdapter adapter) {
        this.adapter = adapter;
    }

    public final void onClick(View view) {
        adapter.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) view.getTag())));
    }
}
