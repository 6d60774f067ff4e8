/*
 * Wraps one intent action as a Runnable, so the service can send that broadcast later from
 * whatever thread or handler runs it.
 */
package androiddemo.app.service;

import android.content.Intent;

final class ActionBroadcaster implements Runnable{
    final SipService service;
    final String action;

    ActionBroadcaster(SipService service, String action){
        this.service = service;
        this.action = action;
    }

    @Override
    public final void run(){
        Intent message = new Intent(action);
        service.sendBroadcast(message);
    }
}
