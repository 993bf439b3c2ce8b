package com.valmelia.hap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fcagroup.connect.R;
import com.valmelia.TestBackend;
import com.valmelia.net.ApiClient;
import com.valmelia.stubs.BackendStandIn;
import com.valmelia.ui.activities.ErrorActivity;
import com.valmelia.ui.activities.LicenseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    @Test
    public void postLoginSavesTheUserAndStartsTheService() throws Exception {
        BackendStandIn backend = TestBackend.start();
        // The screen receives the prepared user-info request under this extra key and runs it
        // itself.
        Intent intent = new Intent().putExtra("NetReq.KEY_REQ", ApiClient.buildUserInfoRequest());
        ActPostLogin login = Robolectric.buildActivity(ActPostLogin.class, intent).setup().get();
        // until runs the main looper until isFinishing returns true, for at most 15 seconds.
        TestBackend.until(login::isFinishing);
        backend.stop();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(backend.lastUser().authToken, P.getAuthToken());
        assertEquals(HapService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void messageAndQuestionScreensDoWhatTheirIntentsAsk() {
        ActMsgWithHdr msg = Robolectric.buildActivity(ActMsgWithHdr.class, new Intent().putExtra("A.KEY_HDR", "Hdr").putExtra("A.KEY_MSG", "Msg")).setup().get();
        assertEquals("Hdr", ((TextView) msg.findViewById(R.id.tvHdr)).getText().toString());
        assertEquals("Msg", ((TextView) msg.findViewById(R.id.tvMsg)).getText().toString());

        ActNoYes noYes = Robolectric.buildActivity(ActNoYes.class, new Intent().putExtra("A.KEY_MSG", "Go on?")
                .putExtra("A.KEY_NEXT_CLASS", LicenseActivity.class).putExtra(ActNoYes.KEY_BTN_TXT_YE, R.string.license)).setup().get();
        assertEquals("License", ((TextView) noYes.findViewById(R.id.btnYes)).getText().toString());
        noYes.findViewById(R.id.btnYes).performClick();
        // Yes starts the class from KEY_NEXT_CLASS and returns RESULT_OK.
        assertEquals(LicenseActivity.class.getName(), shadowOf(noYes).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(noYes).getResultCode());

        ActNoYesView view = Robolectric.buildActivity(ActNoYesView.class, new Intent().putExtra("A.KEY_MSG", "Open?")
                .putExtra(ActNoYesView.KEY_URL, "http://127.0.0.1/x")).setup().get();
        view.findViewById(R.id.btnYes).performClick();
        // Yes with KEY_URL starts an activity whose data is that URL.
        assertEquals("http://127.0.0.1/x", shadowOf(view).getNextStartedActivity().getDataString());

        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, new Intent().putExtra("EXTRA_MESSAGE", "Failed")
                .putExtra("EXTRA_IS_NOTIFICATION", true)).setup().get();
        assertEquals("Failed", ((TextView) error.findViewById(R.id.tv_error_message)).getText().toString());
        error.findViewById(R.id.btn_retry).performClick();
        // Retry on an error screen opened as a notification ends with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(error).getResultCode());
    }
}
