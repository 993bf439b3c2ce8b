package com.valmelia.connection;

import static com.valmelia.stubs.HeadUnitHttp.body;
import static com.valmelia.stubs.HeadUnitHttp.request;
import static com.valmelia.stubs.HeadUnitHttp.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valmelia.hap.A;
import com.valmelia.hap.HapService;
import com.valmelia.hap.P;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipRequest;
import com.valmelia.notify.handler.NotificationMessageHandler;
import com.valmelia.stubs.BackendStandIn;
import com.valmelia.stubs.HeadUnitStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class HupConnectionConfigTest {

    @Test
    public void headUnitRequestsAreMipTransactionsAndItCollectsItsEvents() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        P.setChoreoServicesUrl(backend.start());
        // Login info is in place before the service starts, as in the certificate test.
        P.setLoginInfo("mip-1", "token-1");
        ServiceController<HapService> service = Robolectric.buildService(HapService.class,
                HapService.getStartHupConnectionIntent(RuntimeEnvironment.getApplication())).create().startCommand(0, 1);
        HeadUnitStandIn hu = HeadUnitStandIn.connectBluetooth();
        try {
            // An event for the head unit, as the HMI posts it, waits until the head unit polls.
            A.getInstance().processMipTransaction(new PendingRequest(new MipRequest(0, "POST", "/hap/api/1.0/headunit/event",
                    null, MessageUtils.jsonContentTypeHeaders(), "{\"type\":\"destinationSet\"}".getBytes()), null,
                    new NotificationMessageHandler()));
            // The event was queued before this poll, so the poll returns its JSON body together
            // with a JSON Content-Type header.
            String event = hu.http(8090, request("GET", "/hap/api/1.0/longPolling", null, null));
            assertEquals("{\"type\":\"destinationSet\"}", body(event));
            assertTrue(event.contains("Content-Type: application/json"));

            // The head unit's own request is a MIP transaction, answered by its handler through the queue.
            String info = hu.http(8090, request("POST", "/hap/api/1.0/headUnitInformation", "application/json",
                    "{\"headUnitType\":\"HU-8\",\"vin\":\"VIN1\"}"));
            assertEquals(200, status(info));
            // 150000 is matched as text in the body, not parsed.
            assertTrue(body(info).contains("150000"));
            assertTrue(A.getInstance().isLogHuConnected());
            assertTrue(A.getInstance().respQ.isEmpty());
        } finally {
            // The stop intent and the backend stop run even when an assertion failed.
            service.withIntent(HapService.getStopHupConnectionIntent(RuntimeEnvironment.getApplication())).startCommand(0, 2);
            backend.stop();
        }
    }
}
