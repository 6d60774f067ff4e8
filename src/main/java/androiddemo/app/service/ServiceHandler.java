/*
 * Runs service lifecycle work on the looper it is given, chosen by the message's what code: 1
 * initializes the service, 2 deinitializes it and then requests a stop, and 3 stops the service.
 */
package androiddemo.app.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.voipswitch.util.Logger;

final class ServiceHandler extends Handler{
    final SipService service;

    public ServiceHandler(SipService service, Looper looper){
        super(looper);

        this.service = service;
    }

    @Override
    public final void handleMessage(Message message){
        super.handleMessage(message);
        // Any other code falls to default and is ignored.
        switch (message.what) {
        default:
            break;
        case 1:
            service.initialize();
            break;

        // Deinitialization finishes on this thread before requestStop is called.
        case 2:
            service.deinitialize();
            service.requestStop();
            break;

        case 3:
            Logger.debug("SipService stopping...");
            service.stopSelf();
            break;
        }
    }
}
