/*
 * Listens for broadcasts and acts only on the deinit action, passing that intent's delay extra to
 * the service's deinit scheduling; other actions are ignored.
 */
package androiddemo.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DeinitReceiver extends BroadcastReceiver {
    final SipService service;

    DeinitReceiver(SipService service){
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent){
        if("androiddemo.app.service.SERVICE_DEINIT".equals(intent.getAction())){
            // A missing extra yields 0.
            int delay = intent.getIntExtra("delay", 0);

            service.scheduleDeinit(delay);
        }
    }
}
