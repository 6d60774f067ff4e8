package androiddemo.app.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This class is package-private, so code outside the package reaches it only through
 * SipServiceStub.asInterface.
 */
final class SipServiceProxy implements ISipService{
    /**
     * Holds the service's binder; every call goes through it, and it is not reassigned after
     * construction.
     */
    private IBinder remote;

    SipServiceProxy(IBinder remote){
        this.remote = remote;
    }

    /*
     * (non-Javadoc)
     * @see android.os.IInterface#asBinder()
     */
    @Override
    public final IBinder asBinder(){
        // Hands back the wrapped binder unchanged, so callers can pass it on or use IBinder
        // methods such as linkToDeath on it.
        return remote;
    }

    /*
     * (non-Javadoc)
     * @see ISipService#registerAccount(java.lang.String, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, boolean, boolean)
     */
    @Override
    public final void registerAccount(String username, String password, String server, int port, String transport, String proxy,
            boolean useRport, boolean useICE) throws RemoteException{
        // Each call takes two parcels from the platform pool. The finally block returns both even
        // when transact or readException throws, so none are leaked.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            // The stub checks this token with enforceInterface, so a different descriptor makes
            // the call fail instead of misreading the arguments.
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // The argument order here is the wire format. Case 1 in the stub reads username,
            // password, server, port, transport, proxy and then the two flags, so swapping two
            // strings would silently exchange their values.
            data.writeString(username);
            data.writeString(password);
            data.writeString(server);
            data.writeInt(port);
            data.writeString(transport);
            data.writeString(proxy);
            // Booleans travel as the ints 1 or 0, and the stub treats any nonzero value as true;
            // for example, useRport=true and useICE=false write 1 and then 0.
            data.writeInt(useRport ? 1 : 0);
            data.writeInt(useICE ? 1 : 0);

            // Code 1 selects registerAccount on the service side. Flags 0 makes this a two-way
            // call, so the thread blocks until the service has filled the reply.
            remote.transact(1, data, reply, 0);
            // readException must come first because the stub writes its exception header before
            // any result; a remote exception recorded in the reply is rethrown here.
            reply.readException();
        }finally{
            // Recycled parcels must not be touched afterwards, so any result has to be read inside
            // the try before this block runs.
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#reset()
     */
    @Override
    public final void reset() throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            // reset takes no arguments, so the parcel holds only the token when code 2 is sent.
            data.writeInterfaceToken("androiddemo.app.service.ISipService");

            remote.transact(2, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#getState()
     */
    @Override
    public final int getState() throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");

            remote.transact(3, data, reply, 0);
            reply.readException();

            // The return expression is evaluated before finally recycles the reply, so the value
            // is already copied out as an int.
            return reply.readInt();
        }finally{
            reply.recycle();
            data.recycle();
        }

    }

    /*
     * (non-Javadoc)
     * @see ISipService#startCall(java.lang.String, boolean)
     */
    @Override
    public final int startCall(String destUrl, boolean withVideo) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // destUrl may be null: Parcel writes a null string as a marker, and the stub's
            // readString returns null again.
            data.writeString(destUrl);
            data.writeInt(withVideo ? 1 : 0);

            remote.transact(4, data, reply, 0);
            reply.readException();

            // Carries back whatever int the service's startCall produced. The stub names it
            // callId, and the service defines its meaning, including any error value.
            return reply.readInt();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#cancelCall(int)
     */
    @Override
    public final void cancelCall(int id) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // Code 5 sends only the id; how an unknown id is handled is up to the service
            // implementation.
            data.writeInt(id);

            remote.transact(5, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setCallHold(int, boolean)
     */
    @Override
    public final void setCallHold(int id, boolean hold) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // Writes the id first and then the hold flag as 1 or 0, matching the two reads in case
            // 6.
            data.writeInt(id);
            data.writeInt(hold ? 1 : 0);

            remote.transact(6, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#getCallInfo(int)
     */
    @Override
    public final String getCallInfo(int id) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeInt(id);

            remote.transact(7, data, reply, 0);
            reply.readException();

            // A null string returned by the service arrives here as null, because writeString and
            // readString both encode null.
            return reply.readString();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#deleteAccount(int)
     */
    @Override
    public final void deleteAccount(int id) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeInt(id);

            // Code 8 removes the account with this id on the service side. As with every void
            // call, success is known only because readException did not throw.
            remote.transact(8, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Sends five strings in the order accountId, regUri, realm, user and passwd; case 9 reads them
     * back in that same order before calling login.
     */
    @Override
    public final boolean login(String accountId, String regUri, String realm, String user, String passwd) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeString(accountId);
            data.writeString(regUri);
            data.writeString(realm);
            data.writeString(user);
            data.writeString(passwd);

            remote.transact(9, data, reply, 0);
            
            reply.readException();
            // The stub writes 1 for true and 0 for false, so a reply int of 1 gives true; any
            // other nonzero value would also give true.
            return (reply.readInt() != 0);            
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#sendMessage(int, java.lang.String, int)
     */
    @Override
    public final void sendMessage(int dialogId, String content, int typeId) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // The int, string, int order must match case 10. The dialog id and the type id are
            // both ints, so swapping them would not be caught.
            data.writeInt(dialogId);
            data.writeString(content);
            data.writeInt(typeId);

            remote.transact(10, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setSpeaker(int, boolean)
     */
    @Override
    public final void setSpeaker(int id, boolean speakerOn) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeInt(id);
            // Writes the call id before the on/off flag; case 11 reads them in that order.
            data.writeInt(speakerOn ? 1 : 0);

            remote.transact(11, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setMicMute(int, boolean)
     */
    @Override
    public final void setMicMute(int id, boolean mute) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeInt(id);
            // Uses the same layout as setSpeaker: the id, then 1 to mute or 0 to unmute, sent with
            // code 12.
            data.writeInt(mute ? 1 : 0);

            remote.transact(12, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setActiveAccount(int)
     */
    @Override
    public final void setActiveAccount(int id) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // Code 13 selects the account by its int id; nothing comes back except a possible
            // exception.
            data.writeInt(id);

            remote.transact(13, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setCodec(int)
     */
    @Override
    public final void setCodec(int id) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // Sends only the codec id with code 14; the reply carries no value.
            data.writeInt(id);

            remote.transact(14, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setProxy(int, java.lang.String)
     */
    @Override
    public final void setProxy(int id, String proxyAddress) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeInt(id);
            // The proxy address string follows the id, and a null address is passed through as
            // null.
            data.writeString(proxyAddress);

            remote.transact(15, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setLogLevel(int, int)
     */
    @Override
    public final void setLogLevel(int logLevel, int consoleLevel) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeInt(logLevel);
            // Sends both levels unchanged, logLevel first and then consoleLevel; this side does
            // not check their ranges.
            data.writeInt(consoleLevel);

            remote.transact(16, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#startRecording(int, boolean)
     */
    @Override
    public final int startRecording(int id, boolean start) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeInt(id);
            // Sends the boolean as 1 or 0 after the call id; the int read back is whatever
            // startRecording returned on the service side.
            data.writeInt(start ? 1 : 0);

            remote.transact(17, data, reply, 0);
            reply.readException();

            return reply.readInt();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setAutoAnswer(boolean)
     */
    @Override
    public final void setAutoAnswer(boolean autoAnswer) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // A single flag is the whole payload for code 18.
            data.writeInt(autoAnswer ? 1 : 0);

            remote.transact(18, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#isRegistered()
     */
    @Override
    public final boolean isRegistered() throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");

            remote.transact(19, data, reply, 0);
            reply.readException();

            // Decoded with the same nonzero test as login, so a 1 from the stub becomes true.
            return (reply.readInt() != 0);
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#isConnected()
     */
    @Override
    public final boolean isConnected() throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");

            remote.transact(20, data, reply, 0);
            reply.readException();

            // Code 20 differs from code 19 only in the service method it calls; the reply layout
            // is the same.
            return (reply.readInt() != 0);
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setEchoCancel(boolean)
     */
    @Override
    public final void setEchoCancel(boolean cancel) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // Code 21 carries the echo-cancel flag as 1 or 0.
            data.writeInt(cancel ? 1 : 0);

            remote.transact(21, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setTimeout(int)
     */
    @Override
    public final void setTimeout(int timeout) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // Passes the timeout int unchanged; the service defines any unit or range.
            data.writeInt(timeout);

            remote.transact(22, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#setUserAgent(java.lang.String)
     */
    @Override
    public final void setUserAgent(String agent) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // Sends one string argument; null is carried as null.
            data.writeString(agent);

            remote.transact(23, data, reply, 0);
            reply.readException();
         }finally{
            reply.recycle();
            data.recycle();
         }

    }

    /*
     * (non-Javadoc)
     * @see ISipService#setStunServer(java.lang.String, int, int)
     */
    @Override
    public final void setStunServer(String stunHost, int stunPort, int resolvers) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            // Writes the host, then the port, then the resolvers, which case 24 reads in this
            // order. Port and resolvers are both ints, so a swap is not detected at runtime.
            data.writeString(stunHost);
            data.writeInt(stunPort);
            data.writeInt(resolvers);

            remote.transact(24, data, reply, 0);
            reply.readException();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#findAccount(int, java.lang.String)
     */
    @Override
    public final int findAccount(int protocol, String accountName) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeInt(protocol);
            // Writes protocol before accountName. The int read back is findAccount's result on the
            // service side, which also defines what a missing account returns.
            data.writeString(accountName);

            remote.transact(25, data, reply, 0);
            reply.readException();

            return reply.readInt();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /*
     * (non-Javadoc)
     * @see ISipService#isCodecSupported(java.lang.String, boolean)
     */
    @Override
    public final int isCodecSupported(String codecName, boolean audio) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeString(codecName);
            // Returns the raw int written by case 26, not a boolean.
            data.writeInt(audio ? 1 : 0);

            remote.transact(26, data, reply, 0);
            reply.readException();

            return reply.readInt();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Code 27 sends the codec name and a 1 or 0 enable flag, and returns the int written by the
     * service's enableCodec.
     */
    @Override
    public final int enableCodec(String name, boolean enabled) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeString(name);
            data.writeInt(enabled ? 1 : 0);

            remote.transact(27, data, reply, 0);
            reply.readException();

            return reply.readInt();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see ISipService#getVolume(int)
     */
    @Override
    public final float getVolume(int stream) throws RemoteException{
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try{
            data.writeInterfaceToken("androiddemo.app.service.ISipService");
            data.writeInt(stream);

            remote.transact(28, data, reply, 0);
            reply.readException();

            // This is the only float reply: readFloat matches writeFloat in case 28, and reading
            // it with readInt would misread the bits.
            return reply.readFloat();
        }finally{
            reply.recycle();
            data.recycle();
        }
    }

}
