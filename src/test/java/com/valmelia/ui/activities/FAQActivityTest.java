/*
 * Loads FAQActivity against a signed-in BackendStandIn and waits until its adapter is set. It then
 * checks the group titles in order, that tapping a question reveals its hidden answer, and that
 * the open source libraries action starts a LicenseActivity that shows license text.
 */
package com.valmelia.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fcagroup.connect.R;
import com.valmelia.TestBackend;
import com.valmelia.stubs.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {

    @Test
    public void showsTheSectionsWithAboutAndLicenseAndOpensTheLicences() throws Exception {
        BackendStandIn backend = TestBackend.start();
        TestBackend.signInAndLoadApps();
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        // The adapter is set only after the FAQ content arrives, so the test waits until it is
        // non-null.
        TestBackend.until(() -> faq.adapter);
        // Nothing after this point needs the backend.
        backend.stop();
        ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.lv_faq);
        StringBuilder titles = new StringBuilder();
        // A null convertView makes the adapter inflate a fresh title view for each group.
        for (int g = 0; g < faq.adapter.getGroupCount(); g++)
            titles.append(((TextView) faq.adapter.getGroupView(g, true, null, list)).getText()).append('|');
        assertEquals("Getting started|Support|About|License|", titles.toString());
        // a question shows its answer when tapped
        View question = list.getChildAt(1);
        assertEquals(View.GONE, question.findViewById(R.id.tv_answer).getVisibility());
        // Position 1 is the row whose answer has just been checked as hidden.
        list.performItemClick(question, 1, 0);
        assertEquals(View.VISIBLE, question.findViewById(R.id.tv_answer).getVisibility());
        faq.showOpenSourceLibraries(null);
        LicenseActivity licences = Robolectric.buildActivity(LicenseActivity.class, shadowOf(faq).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) licences.findViewById(R.id.tv_license)).getText().toString().contains("open source"));
    }
}
