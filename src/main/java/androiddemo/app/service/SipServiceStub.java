/*
 * The service-side half of the ISipService binder protocol: an abstract Binder that a concrete
 * service subclass completes by implementing the interface methods. asInterface gives callers
 * either the local object or a SipServiceProxy. Incoming transactions arrive in onTransact, which
 * checks the interface token, unpacks the arguments in the order the proxy wrote them, calls the
 * matching method, and writes a no-exception header followed by any result. The numeric codes and
 * read order here form a contract with SipServiceProxy; changing one side without the other
 * corrupts every affected call.
 */
package androiddemo.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder stub of the SIP service interface
 */
public abstract class SipServiceStub extends Binder implements ISipService {

    /**
     * Constructor. Attaches this stub.
     */
    public SipServiceStub(){
        super();

        // Registering this object under the descriptor lets queryLocalInterface in asInterface
        // return it directly when caller and service share a process, which skips parceling.
        this.attachInterface(this, "androiddemo.app.service.ISipService");
    }

    /**
     * Casts IBinder to ISipService
     * @param obj IBinder
     * @return ISipService
     */
    public static ISipService asInterface(IBinder obj){
        // A null binder yields null, so callers must check the result before use.
        if(obj == null)
            return null;

        // Returns the object attached in the constructor when the binder lives in this process,
        // and null for a binder from another process.
        IInterface iface = obj.queryLocalInterface("androiddemo.app.service.ISipService");

        // A local interface of some other type under this descriptor also fails the check; in that
        // case, as in the remote case, a proxy wraps the binder.
        if(iface instanceof ISipService)
            return (ISipService) iface;
        else
            return new SipServiceProxy(obj);
    }

    /*
     * (non-Javadoc)
     * @see android.os.IInterface#asBinder()
     */
    @Override
    public IBinder asBinder(){
        // The stub is itself the binder, unlike the proxy, which returns the binder it wraps.
        return this;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Binder#onTransact(int, android.os.Parcel, android.os.Parcel, int)
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException{
        // For calls from other processes this runs on a binder thread, so the abstract methods it
        // dispatches to may run concurrently with the service's other threads.
        switch(code){
            // Answers the framework's descriptor query with the same string used everywhere else,
            // so getInterfaceDescriptor on this binder reports it.
            case INTERFACE_TRANSACTION:
                reply.writeString("androiddemo.app.service.ISipService");

                return true;
            case 1:
                // enforceInterface reads the token the proxy wrote and throws SecurityException if
                // it names another interface, so arguments are never read from a parcel meant for
                // a different interface.
                data.enforceInterface("androiddemo.app.service.ISipService");

                // These reads mirror registerAccount in SipServiceProxy field for field; reading
                // one value too few or too many shifts every later value.
                String username = data.readString();
                String password = data.readString();
                String server = data.readString();
                int port = data.readInt();
                String transport = data.readString();
                String proxy = data.readString();
                // Any nonzero int decodes as true, so 1 from the proxy gives true and 0 gives
                // false.
                boolean useRport = data.readInt() != 0;
                boolean useICE = data.readInt() != 0;

                registerAccount(username, password, server, port, transport, proxy, useRport, useICE);

                // The proxy's readException consumes this no-exception header, so every result
                // must be written after it.
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface("androiddemo.app.service.ISipService");

                reset();

                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface("androiddemo.app.service.ISipService");
                // There are no arguments to read; the state int follows the header in the reply.
                int state = getState();

                reply.writeNoException();
                reply.writeInt(state);
                return true;
            case 4:
                data.enforceInterface("androiddemo.app.service.ISipService");

                String destUrl = data.readString();
                boolean withVideo = data.readInt() != 0;
                // The returned id is written back unchanged after the header, for the proxy's
                // readInt.
                int callId = startCall(destUrl, withVideo);

                reply.writeNoException();
                reply.writeInt(callId);
                return true;
            case 5:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int cancelCallId = data.readInt();
                cancelCall(cancelCallId);

                reply.writeNoException();
                return true;
            case 6:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int id = data.readInt();
                boolean hold = data.readInt() != 0;
                setCallHold(id, hold);

                reply.writeNoException();
                return true;
            case 7:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int infoId = data.readInt();
                // A null call info is written as null and reaches the proxy as null.
                String callInfo = getCallInfo(infoId);

                reply.writeNoException();
                reply.writeString(callInfo);
                return true;
            case 8:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int accId = data.readInt();
                deleteAccount(accId);

                reply.writeNoException();
                return true;
            case 9:
                data.enforceInterface("androiddemo.app.service.ISipService");

                String accountId = data.readString();
                String regUri = data.readString();
                String realm = data.readString();
                String user = data.readString();
                String passwd = data.readString();

                // login's boolean is re-encoded as 1 or 0 so the proxy can decode it with the
                // nonzero test.
                boolean status = login(accountId, regUri, realm, user, passwd);
                
                reply.writeNoException();
                reply.writeInt(status ? 1 : 0);
                return true;                
            case 10:
                data.enforceInterface("androiddemo.app.service.ISipService");

                // The read order int, string, int must match sendMessage in the proxy.
                int dialogId = data.readInt();
                String content = data.readString();
                int typeId = data.readInt();
                sendMessage(dialogId, content, typeId);
                reply.writeNoException();
                return true;
            case 11:
                data.enforceInterface("androiddemo.app.service.ISipService");
                
                int speakerCallId = data.readInt();
                boolean speakerOn = data.readInt() != 0;
                setSpeaker(speakerCallId, speakerOn);

                reply.writeNoException();
                return true;
            case 12:
                data.enforceInterface("androiddemo.app.service.ISipService");
                
                int micCallId = data.readInt();
                boolean mute = data.readInt() != 0;
                setMicMute(micCallId, mute);

                reply.writeNoException();
                return true;
            case 13:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int setAccId = data.readInt();
                setActiveAccount(setAccId);

                reply.writeNoException();
                return true;
            case 14:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int codecId = data.readInt();
                setCodec(codecId);

                reply.writeNoException();
                return true;
            case 15:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int proxyId = data.readInt();
                String proxyAddress = data.readString();
                setProxy(proxyId, proxyAddress);

                reply.writeNoException();
                return true;
            case 16:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int logLevel = data.readInt();
                int consoleLevel = data.readInt();
                setLogLevel(logLevel, consoleLevel);

                reply.writeNoException();
                return true;
            case 17:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int recCallId = data.readInt();
                boolean doRecording = data.readInt() != 0;
                // Unlike most setters, this case returns a value: the int from startRecording goes
                // after the header.
                int recordResult = startRecording(recCallId, doRecording);

                reply.writeNoException();
                reply.writeInt(recordResult);
                return true;
            case 18:
                data.enforceInterface("androiddemo.app.service.ISipService");
                
                boolean autoAnswer = data.readInt() != 0;
                setAutoAnswer(autoAnswer);

                reply.writeNoException();
                return true;

            case 19:
                data.enforceInterface("androiddemo.app.service.ISipService");
                
                // Queries 19 and 20 read nothing beyond the token and answer with 1 or 0.
                boolean isRegistered = isRegistered();
                reply.writeNoException();
                reply.writeInt(isRegistered ? 1 : 0);
                return true;
            case 20:
                data.enforceInterface("androiddemo.app.service.ISipService");
                
                boolean isConnected = isConnected();
                reply.writeNoException();
                reply.writeInt(isConnected ? 1 : 0);
                return true;
            case 21:
                data.enforceInterface("androiddemo.app.service.ISipService");

                boolean echoCancel = data.readInt() != 0;
                setEchoCancel(echoCancel); 
                
                reply.writeNoException();
                return true;
            case 22:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int timeout = data.readInt();
                setTimeout(timeout);

                reply.writeNoException();
                return true;
            case 23:
                data.enforceInterface("androiddemo.app.service.ISipService");

                String agent = data.readString();
                setUserAgent(agent); 

                reply.writeNoException();
                return true;
            case 24:
                data.enforceInterface("androiddemo.app.service.ISipService");

                // Reads the host string before the two ints, in the order the proxy wrote them.
                String stunHost = data.readString();
                int stunPort = data.readInt();
                int resolvers = data.readInt();
                setStunServer(stunHost, stunPort, resolvers);

                reply.writeNoException();
                return true;
            case 25:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int protocol = data.readInt();
                String accountName = data.readString();
                // The lookup result goes back as a raw int; the stub adds no meaning to it.
                int retval = findAccount(protocol, accountName);

                reply.writeNoException();
                reply.writeInt(retval);
                return true;
            case 26:
                data.enforceInterface("androiddemo.app.service.ISipService");

                String codecName = data.readString();
                boolean audio = data.readInt() != 0;
                // isCodecSupported's int is forwarded as is, not narrowed to a boolean.
                int isSupp = isCodecSupported(codecName, audio);

                reply.writeNoException();
                reply.writeInt(isSupp);
                return true;
            case 27:
                data.enforceInterface("androiddemo.app.service.ISipService");
                
                String cName = data.readString();
                boolean enable = data.readInt() != 0;
                // Returns the int from enableCodec in the same way as code 26.
                int enabled = enableCodec(cName, enable);
                reply.writeNoException();
                reply.writeInt(enabled);
                return true;
            case 28:
                data.enforceInterface("androiddemo.app.service.ISipService");

                int stream = data.readInt();
                float volume = getVolume(stream);

                reply.writeNoException();
                // Only this case writes a float, matching the proxy's readFloat for getVolume.
                reply.writeFloat(volume);
                return true;
            default:
                // Unknown codes go to Binder, which handles framework-reserved codes and returns
                // false for anything else, telling the caller the transaction was not handled.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
