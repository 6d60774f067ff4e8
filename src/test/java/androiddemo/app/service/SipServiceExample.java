package androiddemo.app.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the service: Robolectric plays Android's part, creating and binding SipService; the rest
 * is what a client app does through ISipService. Run it with mvn -B test -Dtest=SipServiceExample.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceExample{
    @Test
    public void run() throws Exception{
        // The host's part: create and bind the service, and let its own thread initialize it.
        Context app = RuntimeEnvironment.getApplication();
        SipService service = Robolectric.buildService(SipService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, SipService.class));
        Looper serviceLooper = service.handler.getLooper();
        shadowOf(serviceLooper).idle();

        // The client app's part.
        ISipService sip = SipServiceStub.asInterface(binder);
        System.out.println("state: " + sip.getState());
        sip.registerAccount("alice", "secret", "sip.example.org", 5060, "UDP", null, true, false);
        System.out.println("registered: " + sip.isRegistered());
        int call = sip.startCall("sip:bob@sip.example.org", false);
        System.out.println("call id: " + call);
        sip.setCallHold(call, true);
        System.out.println("call info: " + sip.getCallInfo(call));
        sip.cancelCall(call);
        System.out.println("call info after hang-up: " + sip.getCallInfo(call));
        app.sendBroadcast(new Intent("androiddemo.app.service.SERVICE_DEINIT"));

        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(serviceLooper).idle();
        System.out.println("state: " + sip.getState() + ", stopped: " + shadowOf(service).isStoppedBySelf());
    }
}
