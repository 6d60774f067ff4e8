package androiddemo.app.service;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The SIP service's binder interface. SipServiceStub serves it and SipServiceProxy calls it from
 * another process; the transaction code of each call is given beside it.
 */
public interface ISipService extends IInterface{
    /** Code 1. */
    void registerAccount(String username, String password, String server, int port, String transport, String proxy,
            boolean useRport, boolean useICE) throws RemoteException;

    /** Code 2. */
    void reset() throws RemoteException;

    /** Code 3. */
    int getState() throws RemoteException;

    /** Code 4. */
    int startCall(String destUrl, boolean withVideo) throws RemoteException;

    /** Code 5. */
    void cancelCall(int id) throws RemoteException;

    /** Code 6. */
    void setCallHold(int id, boolean hold) throws RemoteException;

    /** Code 7. */
    String getCallInfo(int id) throws RemoteException;

    /** Code 8. */
    void deleteAccount(int id) throws RemoteException;

    /** Code 9. */
    boolean login(String accountId, String regUri, String realm, String user, String passwd) throws RemoteException;

    /** Code 10. */
    void sendMessage(int dialogId, String content, int typeId) throws RemoteException;

    /** Code 11. */
    void setSpeaker(int id, boolean speakerOn) throws RemoteException;

    /** Code 12. */
    void setMicMute(int id, boolean mute) throws RemoteException;

    /** Code 13. */
    void setActiveAccount(int id) throws RemoteException;

    /** Code 14. */
    void setCodec(int id) throws RemoteException;

    /** Code 15. */
    void setProxy(int id, String proxyAddress) throws RemoteException;

    /** Code 16. */
    void setLogLevel(int logLevel, int consoleLevel) throws RemoteException;

    /** Code 17. */
    int startRecording(int id, boolean start) throws RemoteException;

    /** Code 18. */
    void setAutoAnswer(boolean autoAnswer) throws RemoteException;

    /** Code 19. */
    boolean isRegistered() throws RemoteException;

    /** Code 20. */
    boolean isConnected() throws RemoteException;

    /** Code 21. */
    void setEchoCancel(boolean cancel) throws RemoteException;

    /** Code 22. */
    void setTimeout(int timeout) throws RemoteException;

    /** Code 23. */
    void setUserAgent(String agent) throws RemoteException;

    /** Code 24. */
    void setStunServer(String stunHost, int stunPort, int resolvers) throws RemoteException;

    /** Code 25. */
    int findAccount(int protocol, String accountName) throws RemoteException;

    /** Code 26. */
    int isCodecSupported(String codecName, boolean audio) throws RemoteException;

    /** Code 27. */
    int enableCodec(String name, boolean enabled) throws RemoteException;

    /** Code 28. */
    float getVolume(int stream) throws RemoteException;
}
