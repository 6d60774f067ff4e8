/*
 * A plain stand-in for the VoIP engine of the outside SDK (SIP signalling, RTP media, codecs,
 * recorder), which can't be had here. It keeps accounts, calls, codecs and settings in memory and
 * sends nothing on a network: a registration is always accepted and a call is answered at once.
 */
package com.voipswitch.sip;

import com.voipswitch.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SipEngine{
    private static final List<String> TRANSPORTS = Arrays.asList("UDP", "TCP", "TLS");
    private static final String[] CODEC_NAMES = {"PCMU", "PCMA", "G722", "H264"};
    private static final boolean[] CODEC_AUDIO = {true, true, true, false};

    private static final class Account{
        final String name;
        final int protocol;
        String proxy;

        Account(String name, int protocol){
            this.name = name;
            this.protocol = protocol;
        }
    }

    private static final class Call{
        final String destUrl;
        final String audioCodec;
        final String videoCodec;
        boolean hold;
        boolean recording;

        Call(String destUrl, String audioCodec, String videoCodec){
            this.destUrl = destUrl;
            this.audioCodec = audioCodec;
            this.videoCodec = videoCodec;
        }
    }

    private boolean started;
    // Account ids are list indexes, so a deleted account leaves a null in its place.
    private final List<Account> accounts = new ArrayList<>();
    private int activeAccount = -1;
    private final Map<Integer, Call> calls = new HashMap<>();
    private int nextCallId;

    private final boolean[] codecEnabled = new boolean[CODEC_NAMES.length];
    private int preferredCodec;
    private int logLevel;
    private int consoleLevel;
    private boolean echoCancel;
    private int timeout;
    private String userAgent;
    private String stunHost;
    private int stunPort;
    private int stunResolvers;
    private boolean autoAnswer;

    public SipEngine(){
        restoreDefaults();
    }

    public synchronized void start(){
        started = true;
    }

    public synchronized void stop(){
        started = false;
        calls.clear();
        dropAccounts();
    }

    public synchronized void reset(){
        calls.clear();
        dropAccounts();
        restoreDefaults();
        settingsChanged();
    }

    private void dropAccounts(){
        accounts.clear();
        activeAccount = -1;
    }

    private void restoreDefaults(){
        Arrays.fill(codecEnabled, true);
        preferredCodec = -1;
        logLevel = 0;
        consoleLevel = 0;
        echoCancel = false;
        timeout = 0;
        userAgent = null;
        stunHost = null;
        stunPort = 0;
        stunResolvers = 0;
        autoAnswer = false;
    }

    private boolean addAccount(String name, int protocol){
        if(!started)
            return false;
        accounts.add(new Account(name, protocol));
        activeAccount = accounts.size() - 1;
        return true;
    }

    private Account account(int id){
        return (id >= 0 && id < accounts.size()) ? accounts.get(id) : null;
    }

    public synchronized void registerAccount(String username, String password, String server, int port, String transport,
            String proxy, boolean useRport, boolean useICE){
        // An unknown transport falls back to UDP, SIP's default.
        int protocol = Math.max(0, TRANSPORTS.indexOf(String.valueOf(transport).toUpperCase()));
        if(addAccount(username, protocol))
            accounts.get(activeAccount).proxy = proxy;
    }

    public synchronized boolean login(String accountId, String regUri, String realm, String user, String passwd){
        return addAccount(user, 0);
    }

    public synchronized int findAccount(int protocol, String name){
        for(int id = 0; id < accounts.size(); id++){
            Account account = accounts.get(id);
            if(account != null && account.protocol == protocol && Objects.equals(account.name, name))
                return id;
        }
        return -1;
    }

    public synchronized void setActiveAccount(int id){
        if(account(id) != null)
            activeAccount = id;
    }

    public synchronized void setProxy(int id, String proxyAddress){
        Account account = account(id);
        if(account != null)
            account.proxy = proxyAddress;
    }

    public synchronized void deleteAccount(int id){
        if(account(id) == null)
            return;
        accounts.set(id, null);
        if(activeAccount == id)
            activeAccount = -1;
    }

    public synchronized boolean isRegistered(){
        return activeAccount != -1;
    }

    // The chosen codec is tried first, then the table in order; null when no codec of that kind is enabled.
    private String codec(boolean audio){
        if(preferredCodec >= 0 && preferredCodec < CODEC_NAMES.length && codecEnabled[preferredCodec]
                && CODEC_AUDIO[preferredCodec] == audio)
            return CODEC_NAMES[preferredCodec];
        for(int i = 0; i < CODEC_NAMES.length; i++){
            if(codecEnabled[i] && CODEC_AUDIO[i] == audio)
                return CODEC_NAMES[i];
        }
        return null;
    }

    public synchronized int startCall(String destUrl, boolean withVideo){
        String audioCodec = codec(true);
        String videoCodec = withVideo ? codec(false) : null;
        // No call without an active account, nor without a codec for each kind of media it needs.
        if(!started || activeAccount == -1 || audioCodec == null || (withVideo && videoCodec == null))
            return -1;
        calls.put(nextCallId, new Call(destUrl, audioCodec, videoCodec));
        return nextCallId++;
    }

    public synchronized void cancelCall(int id){
        calls.remove(id);
    }

    public synchronized void setCallHold(int id, boolean hold){
        Call call = calls.get(id);
        if(call != null)
            call.hold = hold;
    }

    public synchronized int startRecording(int id, boolean start){
        Call call = calls.get(id);
        if(call == null)
            return -1;
        call.recording = start;
        return 0;
    }

    public synchronized String getCallInfo(int id){
        Call call = calls.get(id);
        if(call == null)
            return null;
        StringBuilder info = new StringBuilder(call.destUrl)
            .append(call.hold ? " HOLD " : " CONFIRMED ")
            .append(call.audioCodec);
        if(call.videoCodec != null)
            info.append(' ').append(call.videoCodec);
        if(call.recording)
            info.append(" REC");
        return info.toString();
    }

    public synchronized void sendMessage(int dialogId, String content, int typeId){
        Call call = calls.get(dialogId);
        if(call == null)
            Logger.error("sendMessage: no call " + dialogId);
        else
            Logger.debug(String.format("message to %s, type %d: %s", call.destUrl, typeId, content));
    }

    public synchronized int isCodecSupported(String codecName, boolean audio){
        int i = Arrays.asList(CODEC_NAMES).indexOf(codecName);
        return (i >= 0 && CODEC_AUDIO[i] == audio) ? 1 : 0;
    }

    public synchronized int enableCodec(String name, boolean enabled){
        int i = Arrays.asList(CODEC_NAMES).indexOf(name);
        if(i < 0)
            return -1;
        codecEnabled[i] = enabled;
        return 0;
    }

    public synchronized void setCodec(int id){
        preferredCodec = id;
    }

    // Each change of the settings is logged with all of them, as the engine then holds them.
    private void settingsChanged(){
        Logger.debug(String.format("settings: log %d/%d, echo cancel %b, timeout %d, user agent %s, stun %s:%d/%d, auto answer %b",
            logLevel, consoleLevel, echoCancel, timeout, userAgent, stunHost, stunPort, stunResolvers, autoAnswer));
    }

    public synchronized void setLogLevel(int logLevel, int consoleLevel){
        this.logLevel = logLevel;
        this.consoleLevel = consoleLevel;
        settingsChanged();
    }

    public synchronized void setEchoCancel(boolean cancel){
        echoCancel = cancel;
        settingsChanged();
    }

    public synchronized void setTimeout(int timeout){
        this.timeout = timeout;
        settingsChanged();
    }

    public synchronized void setUserAgent(String agent){
        userAgent = agent;
        settingsChanged();
    }

    public synchronized void setStunServer(String stunHost, int stunPort, int resolvers){
        this.stunHost = stunHost;
        this.stunPort = stunPort;
        this.stunResolvers = resolvers;
        settingsChanged();
    }

    public synchronized void setAutoAnswer(boolean autoAnswer){
        this.autoAnswer = autoAnswer;
        settingsChanged();
    }
}
