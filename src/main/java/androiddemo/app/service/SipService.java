/*
 * Runs the SIP service's lifecycle and its binder. An anonymous SipServiceStub answers each
 * ISipService call by forwarding it to one SipEngine, except for speaker, microphone, volume and
 * network checks, which go to AudioManager and ConnectivityManager. onCreate starts a
 * HandlerThread and queues message 1 on it; once that looper runs, the tests find state 1 and the
 * SERVICE_INITIALIZED broadcast. A SERVICE_DEINIT broadcast reaches DeinitReceiver, and
 * scheduleDeinit and requestStop queue messages 2 and 3 on the same handler, so these steps are
 * queued in order on that one thread. The state field is read by binder callers while it is
 * written by initialize and deinitialize.
 */
package androiddemo.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.IBinder;

import com.voipswitch.sip.SipEngine;

/**
 * The SIP service that apps bind to. Its binder serves ISipService: the device's audio and network
 * calls go to Android's own services, the rest to the VoIP engine.
 */
public class SipService extends Service{
    /**
     * One engine serves every binder call for the service's whole life, since the field is final
     * and is never replaced.
     */
    private final SipEngine engine = new SipEngine();
    /**
     * Holds 0 before initialize and after deinitialize, and 1 between them. It is volatile so that
     * each write is visible to binder threads reading getState without a lock.
     */
    private volatile int state;

    private HandlerThread thread;
    /**
     * Package-private so that code in this package, such as the tests, can reach its looper.
     */
    ServiceHandler handler;
    private DeinitReceiver receiver;
    private AudioManager audioManager;
    private ConnectivityManager connectivityManager;

    /**
     * Every ISipService call lands in this object. The overrides declare no RemoteException
     * because they run in this process.
     */
    private final SipServiceStub binder = new SipServiceStub(){
        @Override
        public void registerAccount(String username, String password, String server, int port, String transport, String proxy,
                boolean useRport, boolean useICE){
            engine.registerAccount(username, password, server, port, transport, proxy, useRport, useICE);
        }

        @Override
        public void reset(){
            engine.reset();
        }

        @Override
        public int getState(){
            return SipService.this.getState();
        }

        @Override
        public int startCall(String destUrl, boolean withVideo){
            return engine.startCall(destUrl, withVideo);
        }

        @Override
        public void cancelCall(int id){
            engine.cancelCall(id);
        }

        @Override
        public void setCallHold(int id, boolean hold){
            engine.setCallHold(id, hold);
        }

        @Override
        public String getCallInfo(int id){
            return engine.getCallInfo(id);
        }

        @Override
        public void deleteAccount(int id){
            engine.deleteAccount(id);
        }

        @Override
        public boolean login(String accountId, String regUri, String realm, String user, String passwd){
            return engine.login(accountId, regUri, realm, user, passwd);
        }

        @Override
        public void sendMessage(int dialogId, String content, int typeId){
            engine.sendMessage(dialogId, content, typeId);
        }

        @Override
        public void setSpeaker(int id, boolean speakerOn){
            // Sets the speakerphone for the whole device through AudioManager; the call id is not
            // used.
            audioManager.setSpeakerphoneOn(speakerOn);
        }

        @Override
        public void setMicMute(int id, boolean mute){
            // Like setSpeaker, this mutes the device microphone whatever id is given.
            audioManager.setMicrophoneMute(mute);
        }

        @Override
        public void setActiveAccount(int id){
            engine.setActiveAccount(id);
        }

        @Override
        public void setCodec(int id){
            engine.setCodec(id);
        }

        @Override
        public void setProxy(int id, String proxyAddress){
            engine.setProxy(id, proxyAddress);
        }

        @Override
        public void setLogLevel(int logLevel, int consoleLevel){
            engine.setLogLevel(logLevel, consoleLevel);
        }

        @Override
        public int startRecording(int id, boolean start){
            return engine.startRecording(id, start);
        }

        @Override
        public void setAutoAnswer(boolean autoAnswer){
            engine.setAutoAnswer(autoAnswer);
        }

        @Override
        public boolean isRegistered(){
            return engine.isRegistered();
        }

        @Override
        public boolean isConnected(){
            // getActiveNetworkInfo gives null when no network is active, and that counts as not
            // connected.
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            return network != null && network.isConnected();
        }

        @Override
        public void setEchoCancel(boolean cancel){
            engine.setEchoCancel(cancel);
        }

        @Override
        public void setTimeout(int timeout){
            engine.setTimeout(timeout);
        }

        @Override
        public void setUserAgent(String agent){
            engine.setUserAgent(agent);
        }

        @Override
        public void setStunServer(String stunHost, int stunPort, int resolvers){
            engine.setStunServer(stunHost, stunPort, resolvers);
        }

        @Override
        public int findAccount(int protocol, String accountName){
            return engine.findAccount(protocol, accountName);
        }

        @Override
        public int isCodecSupported(String codecName, boolean audio){
            return engine.isCodecSupported(codecName, audio);
        }

        @Override
        public int enableCodec(String name, boolean enabled){
            return engine.enableCodec(name, enabled);
        }

        @Override
        public float getVolume(int stream){
            // The cast comes before the division, so the division is done in float: a volume of 2
            // with a maximum of 8 gives 0.25, where int division would give 0. A maximum of 0
            // gives NaN or Infinity rather than an exception.
            return (float) audioManager.getStreamVolume(stream) / audioManager.getStreamMaxVolume(stream);
        }
    };

    @Override
    public void onCreate(){
        super.onCreate();
        // Wraps whatever default handler is already installed, so uncaught exceptions on any
        // thread reach LoggingExceptionHandler along with that previous handler. The tests show it
        // logging each stack frame under tag SipService and then calling the previous handler, if
        // there is one.
        Thread.setDefaultUncaughtExceptionHandler(
            new LoggingExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // handler is assigned before the receiver is registered and before any message is sent,
        // because scheduleDeinit and requestStop post through it.
        thread = new HandlerThread("SipService");
        thread.start();
        handler = new ServiceHandler(this, thread.getLooper());
        receiver = new DeinitReceiver(this);
        registerReceiver(receiver, new IntentFilter("androiddemo.app.service.SERVICE_DEINIT"));
        // Initialization is queued rather than run here, so onCreate returns without waiting for
        // the engine. The state stays 0 until the looper handles the message.
        handler.sendEmptyMessage(1);
    }

    @Override
    public IBinder onBind(Intent intent){
        return binder;
    }

    @Override
    public void onDestroy(){
        // Unregistering first keeps a late SERVICE_DEINIT from posting to a handler whose looper
        // has quit. quit drops any messages still queued, including a pending delayed deinit.
        unregisterReceiver(receiver);
        thread.quit();
        super.onDestroy();
    }

    void initialize(){
        engine.start();
        // The state is set before the broadcast is posted, so a receiver of SERVICE_INITIALIZED
        // that asks getState already sees 1.
        state = 1;
        handler.post(new ActionBroadcaster(this, "androiddemo.app.service.SERVICE_INITIALIZED"));
    }

    void deinitialize(){
        engine.stop();
        // Same order as in initialize: state 0 is visible before SERVICE_DEINITIALIZED goes out.
        state = 0;
        handler.post(new ActionBroadcaster(this, "androiddemo.app.service.SERVICE_DEINITIALIZED"));
    }

    public int getState(){
        return state;
    }

    void scheduleDeinit(int delay){
        // Sends message 2 after delay milliseconds. The tests show the state still at 1 until that
        // time has passed on the handler's looper, and then 0 with the service stopped.
        handler.sendEmptyMessageDelayed(2, delay);
    }

    void requestStop(){
        // Sends message 3 with no delay, so it is queued behind any message that is already due.
        handler.sendEmptyMessage(3);
    }
}
