/*
 * Drives SipService under Robolectric and checks both what the engine answers and what reaches
 * Android's audio and connectivity services, the broadcasts and the log. Each test calls
 * startService, which creates and binds the service and then runs the main and service loopers so
 * that the queued initialization has already happened. Tests call idleService again after anything
 * that posts to the handler. Broadcasts, log entries and the stopped-by-self flag are read back
 * from Robolectric shadows. setUp saves the process-wide default uncaught exception handler and
 * tearDown puts it back, because every service created installs its own.
 */
package androiddemo.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The service's jobs, each driven as a client app in another process does it: through
 * SipServiceProxy over the binder that the created service hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest{
    /**
     * DeinitReceiver listens for this action; an int extra named delay sets the wait in
     * milliseconds.
     */
    private static final String DEINIT = "androiddemo.app.service.SERVICE_DEINIT";

    /**
     * SipService.onCreate replaces the default handler; keeping the old one lets tearDown stop
     * that change from carrying into later tests.
     */
    private Thread.UncaughtExceptionHandler savedHandler;
    private Application app;
    private SipService service;
    private IBinder binder;
    private ISipService client;

    @Before
    public void setUp(){
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown(){
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    /** Creates and binds the service as Android does, and lets its handler initialize it. */
    private void startService(){
        service = Robolectric.buildService(SipService.class).create().get();
        binder = service.onBind(new Intent(app, SipService.class));
        // SipServiceProxy is used rather than asInterface because asInterface hands back the stub
        // itself, which would skip writing and reading the parcels.
        client = new SipServiceProxy(binder);
        idleService();
    }

    private void idleService(){
        // The main looper runs first to deliver broadcasts to their receivers, then the service
        // looper runs whatever they posted.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.handler.getLooper()).idle();
    }

    /**
     * Collects every intent sent through the application during the test, in sending order,
     * reduced to its action.
     */
    private List<String> broadcasts(){
        List<String> actions = new ArrayList<>();
        for(Intent intent: shadowOf(app).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }

    private String lastLog(){
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SipService");
        // Returns only the most recent entry, and throws if nothing was logged under the tag.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void startsAndBindsThenInitializes() throws Exception{
        startService();

        // Within one process asInterface returns the stub itself, and null maps to null.
        assertSame(binder, SipServiceStub.asInterface(binder));
        assertNull(SipServiceStub.asInterface(null));
        assertEquals(1, client.getState());
        assertTrue(broadcasts().contains("androiddemo.app.service.SERVICE_INITIALIZED"));
    }

    @Test
    public void proxyCarriesEveryKindAndRefusesOtherParcels() throws Exception{
        startService();
        ISipService local = SipServiceStub.asInterface(binder);

        // A null string, ints and booleans as arguments; an int, a null string and a boolean back.
        client.registerAccount("alice", "secret", "sip.example.org", 5060, "TCP", null, true, false);
        // local calls the stub directly while client goes through parcels, and both must agree.
        // Protocol 1 is TCP, the transport given above, and 0 is the index of the only account.
        assertEquals(0, local.findAccount(1, "alice"));
        assertEquals(0, client.findAccount(1, "alice"));
        // No call 5 exists, so this checks that a null string survives the reply.
        assertNull(client.getCallInfo(5));
        assertTrue(client.isRegistered());

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token names another interface. The stub refuses it, yet transact still returns true
        // with the exception written into the reply.
        data.writeInterfaceToken("androiddemo.app.service.IOtherService");
        // As across processes, the stub's refusal comes back in the reply.
        assertTrue(binder.transact(3, data, reply, 0));
        assertThrows(SecurityException.class, reply::readException);
        // Code 99 is not one the stub handles, so transact returns false.
        assertFalse(binder.transact(99, Parcel.obtain(), Parcel.obtain(), 0));
    }

    @Test
    public void deinitBroadcastWithDelayStopsTheServiceLater() throws Exception{
        startService();
        client.login("1", "sip:bob@sip.example.org", "*", "bob", "secret");
        int call = client.startCall("sip:carol@sip.example.org", false);

        // With a 500 ms delay the state is still 1 after one idle; only advancing the handler's
        // clock by 500 ms runs the deinit.
        app.sendBroadcast(new Intent(DEINIT).putExtra("delay", 500));
        idleService();
        assertEquals(1, client.getState());
        shadowOf(service.handler.getLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(0, client.getState());
        assertTrue(broadcasts().contains("androiddemo.app.service.SERVICE_DEINITIALIZED"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The stopped engine has dropped its calls and accounts, and takes no new ones.
        assertNull(client.getCallInfo(call));
        assertFalse(client.isRegistered());
        assertFalse(client.login("1", "sip:bob@sip.example.org", "*", "bob", "secret"));
        // -1 marks a refused call.
        assertEquals(-1, client.startCall("sip:carol@sip.example.org", false));
    }

    @Test
    public void deinitBroadcastWithoutDelayStopsAtOnceAndOtherActionsAreIgnored() throws Exception{
        startService();
        // The receiver is called directly with another action to show that it checks the action
        // itself; sendBroadcast would never deliver SERVICE_OTHER to it.
        BroadcastReceiver receiver = shadowOf(app).getReceiversForIntent(new Intent(DEINIT)).get(0);

        receiver.onReceive(app, new Intent("androiddemo.app.service.SERVICE_OTHER"));
        idleService();
        assertEquals(1, client.getState());

        // With no delay extra, one idle is enough for state 0 and the stop.
        app.sendBroadcast(new Intent(DEINIT));
        idleService();
        assertEquals(0, client.getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn(){
        List<Throwable> handed = new ArrayList<>();
        // Installed before startService so that the service's handler wraps this one as its
        // previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        startService();
        Throwable crash = new IllegalStateException("crash");

        // Calls the handler directly instead of throwing, so the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handed.get(0));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SipService");
        // There is one log entry per stack frame, and the first is in class:method (file:line)
        // form.
        assertEquals(crash.getStackTrace().length, logs.size());
        assertTrue(logs.get(0).msg.startsWith(
            "androiddemo.app.service.SipServiceTest:uncaughtExceptionIsLoggedThenHandedOn (SipServiceTest.java:"));

        // With no previous handler, the frames are logged and nothing else is called.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // The new service wraps null. The expected count doubles because the first run's entries
        // are still in the log.
        startService();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(2 * crash.getStackTrace().length, ShadowLog.getLogsForTag("SipService").size());
    }

    @Test
    public void accountsAreAddedFoundActivatedAndDeleted() throws Exception{
        startService();
        assertFalse(client.isRegistered());

        // Port 5061 over TLS gives protocol 2. login then adds bob with protocol 0 as id 1, and
        // the newest account becomes the active one.
        client.registerAccount("alice", "secret", "sip.example.org", 5061, "TLS", "proxy.example.org", true, true);
        assertTrue(client.login("2", "sip:bob@sip.example.org", "*", "bob", "secret"));
        assertEquals(0, client.findAccount(2, "alice"));
        // The same name under another protocol gives no match.
        assertEquals(-1, client.findAccount(0, "alice"));
        assertEquals(1, client.findAccount(0, "bob"));

        client.setActiveAccount(0);
        client.setProxy(0, "proxy2.example.org");
        // Deleting the account that is not active leaves alice active and registered; deleting the
        // active one below ends the registration.
        client.deleteAccount(1);
        assertTrue(client.isRegistered());
        assertEquals(-1, client.findAccount(0, "bob"));
        client.deleteAccount(0);
        assertFalse(client.isRegistered());
    }

    @Test
    public void callsStartHoldRecordAndHangUp() throws Exception{
        startService();
        // Before any account exists, a call is refused with -1.
        assertEquals(-1, client.startCall("sip:carol@sip.example.org", false));
        client.login("1", "sip:bob@sip.example.org", "*", "bob", "secret");

        int call = client.startCall("sip:carol@sip.example.org", false);
        // With every codec enabled and none chosen, PCMU, the first in the table, is picked.
        assertEquals("sip:carol@sip.example.org CONFIRMED PCMU", client.getCallInfo(call));
        client.setCallHold(call, true);
        assertEquals(0, client.startRecording(call, true));
        assertEquals("sip:carol@sip.example.org HOLD PCMU REC", client.getCallInfo(call));
        client.setCallHold(call, false);
        assertEquals(0, client.startRecording(call, false));
        assertEquals("sip:carol@sip.example.org CONFIRMED PCMU", client.getCallInfo(call));

        int video = client.startCall("sip:dave@sip.example.org", true);
        // Call ids rise by one for each started call.
        assertEquals(call + 1, video);
        assertEquals("sip:dave@sip.example.org CONFIRMED PCMU H264", client.getCallInfo(video));

        client.cancelCall(call);
        assertNull(client.getCallInfo(call));
        // Recording a call that has been hung up returns -1.
        assertEquals(-1, client.startRecording(call, true));
    }

    @Test
    public void messagesGoToTheCallOrAreLoggedAsErrors() throws Exception{
        startService();
        client.login("1", "sip:bob@sip.example.org", "*", "bob", "secret");
        int call = client.startCall("sip:carol@sip.example.org", false);

        // The type and text show up in the debug log together with the call's destination.
        client.sendMessage(call, "hello", 2);
        assertEquals("message to sip:carol@sip.example.org, type 2: hello", lastLog());

        // call + 1 names no call, so the message is logged at error level instead.
        client.sendMessage(call + 1, "lost", 2);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SipService");
        assertEquals(Log.ERROR, logs.get(logs.size() - 1).type);
    }

    @Test
    public void speakerMicrophoneAndVolumeReachTheAudioManager() throws Exception{
        startService();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        client.setSpeaker(0, true);
        client.setMicMute(0, true);
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());

        // A maximum of 8 and a volume of 2 give exactly 2/8 = 0.25, which is why the tolerance is
        // zero.
        shadowOf(audio).setStreamMaxVolume(8);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        assertEquals(0.25f, client.getVolume(AudioManager.STREAM_VOICE_CALL), 0f);
    }

    @Test
    public void connectedFollowsTheActiveNetwork() throws Exception{
        startService();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A disconnected network, a connected one and no network at all are each checked in turn.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(client.isConnected());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(client.isConnected());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(client.isConnected());
    }

    @Test
    public void codecsAreLookedUpEnabledAndChosen() throws Exception{
        startService();
        client.login("1", "sip:bob@sip.example.org", "*", "bob", "secret");

        // G722 is an audio codec. H264 is a video codec and so is not supported as audio. OPUS is
        // not in the table at all, and enabling an unknown name returns -1.
        assertEquals(1, client.isCodecSupported("G722", true));
        assertEquals(0, client.isCodecSupported("H264", true));
        assertEquals(0, client.isCodecSupported("OPUS", true));
        assertEquals(-1, client.enableCodec("OPUS", true));

        // With PCMU off, the choice falls to PCMA. setCodec(2) then puts G722 ahead of table
        // order.
        assertEquals(0, client.enableCodec("PCMU", false));
        assertEquals("sip:a CONFIRMED PCMA", client.getCallInfo(client.startCall("sip:a", false)));
        client.setCodec(2);
        assertEquals("sip:b CONFIRMED G722", client.getCallInfo(client.startCall("sip:b", false)));

        // With no audio codec enabled, no call can be set up.
        client.enableCodec("PCMA", false);
        client.enableCodec("G722", false);
        assertEquals(-1, client.startCall("sip:c", false));
    }

    @Test
    public void engineSettingsAreKeptAsGiven() throws Exception{
        startService();

        // Each setter logs all of the settings, so the last entry shows every value set above.
        client.setLogLevel(4, 2);
        client.setEchoCancel(true);
        client.setTimeout(30);
        client.setUserAgent("demo/1.0");
        client.setStunServer("stun.example.org", 3478, 2);
        client.setAutoAnswer(true);

        assertEquals("settings: log 4/2, echo cancel true, timeout 30, user agent demo/1.0,"
            + " stun stun.example.org:3478/2, auto answer true", lastLog());
    }

    @Test
    public void resetEndsCallsDropsAccountsAndRestoresTheStart() throws Exception{
        startService();
        client.login("1", "sip:bob@sip.example.org", "*", "bob", "secret");
        int call = client.startCall("sip:carol@sip.example.org", false);
        client.enableCodec("PCMU", false);
        client.setUserAgent("demo/1.0");

        // reset must undo the disabled PCMU and the user agent, as well as end the call and drop
        // the account.
        client.reset();

        assertNull(client.getCallInfo(call));
        assertFalse(client.isRegistered());
        assertEquals("settings: log 0/0, echo cancel false, timeout 0, user agent null, stun null:0/0, auto answer false",
            lastLog());
        client.login("1", "sip:bob@sip.example.org", "*", "bob", "secret");
        // After a new login, PCMU is back as the first enabled codec.
        assertEquals("sip:a CONFIRMED PCMU", client.getCallInfo(client.startCall("sip:a", false)));
    }
}
