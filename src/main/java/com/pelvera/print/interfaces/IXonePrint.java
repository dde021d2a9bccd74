/*
 * Declares a Binder IPC contract for a print service, plus the Stub, Proxy and Default classes
 * that carry its nineteen calls between processes. A client passes an IBinder to Stub.asInterface.
 * It gets back either the service object itself, when both run in one process, or a Proxy that
 * writes the interface token and arguments into a Parcel and sends them under a numbered
 * transaction code. On the service side, Stub.onTransact checks the token, reads the arguments
 * back in the same order and calls the abstract method the service implements. It then writes the
 * exception status and any return value into the reply. When a transaction is not handled remotely
 * and a fallback was registered through setDefaultImpl, the proxy calls that fallback instead;
 * Default is a do-nothing implementation that can fill that role.
 */
package com.pelvera.print.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because, through a Proxy, each call is a Binder
 * transaction that can fail in transport or rethrow an exception the service reported.
 */
public interface IXonePrint extends android.os.IInterface {
    /**
     * Each method maps to one transaction code in Stub, in declaration order, from StartPrint at
     * offset 0 to PrintPDF at offset 18.
     */
    void StartPrint() throws RemoteException;

    void StartPrintInPrinter(String printer) throws RemoteException;

    void LineFeed(int lines) throws RemoteException;

    void PrintLine(String line) throws RemoteException;

    void PrintCommand(String command) throws RemoteException;

    void EndPrint() throws RemoteException;

    void Print(String text) throws RemoteException;

    /**
     * The only method returning a string; over Binder the value is read after the exception header
     * and can be null, since a null written with writeString reads back as null.
     */
    String getLastErrorMessage() throws RemoteException;

    void clear() throws RemoteException;

    void SetPrinterAddr(String address) throws RemoteException;

    void setIsSelectingPrinter(boolean selecting) throws RemoteException;

    void UseLastPrinter(boolean useLast) throws RemoteException;

    /**
     * Boolean results cross the process boundary as an int, 1 for true and 0 for false, and the
     * proxy turns any nonzero value back into true.
     */
    boolean isSelectingPrinter() throws RemoteException;

    boolean hasPrintingAll() throws RemoteException;

    /**
     * Arguments travel in this exact order, two strings then two ints, and Stub.onTransact reads
     * them back in the same order.
     */
    void PrintBarcode(String content, String type, int width, int height) throws RemoteException;

    void PrintBIDI(int mode, String first, String second) throws RemoteException;

    /**
     * The five arguments are written and read as string, int, int, string, int; the parcel carries
     * no field names, so only position ties each value to its parameter.
     */
    void PrintImage(String path, int width, int height, String align, int offset) throws RemoteException;

    void SetFeedMode(String mode) throws RemoteException;

    void PrintPDF(String path) throws RemoteException;

    /**
     * Base class for the service side: a subclass implements the nineteen print methods and hands
     * out this object as its IBinder, and this class turns incoming transactions into calls on
     * those methods.
     */
    abstract class Stub extends Binder implements IXonePrint  {

        /**
         * Token written at the start of every proxy call and checked by enforceInterface on
         * receipt; it is also the key used by attachInterface and queryLocalInterface, so both
         * ends must use the identical string or every call fails the check.
         */
        private static final String DESCRIPTOR = "com.pelvera.print.interfaces.IXonePrint";
        /**
         * Codes run consecutively from IBinder.FIRST_CALL_TRANSACTION, so StartPrint is that value
         * plus 0 and PrintPDF plus 18; client and service must agree on this numbering, and
         * inserting a method in the middle would shift every later code and route calls to the
         * wrong method.
         */
        static final int TRANSACTION_StartPrint = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_StartPrintInPrinter = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_LineFeed = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_PrintLine = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_PrintCommand = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_EndPrint = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_Print = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getLastErrorMessage = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_SetPrinterAddr = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_setIsSelectingPrinter = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_UseLastPrinter = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_isSelectingPrinter = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_hasPrintingAll = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_PrintBarcode = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_PrintBIDI = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_PrintImage = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_SetFeedMode = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_PrintPDF = IBinder.FIRST_CALL_TRANSACTION + 18;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface recognise it when the caller lives in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a raw binder into an IXonePrint: null in gives null out, a local Stub is returned
         * as is, and anything else is wrapped in a new Proxy.
         */
        public static IXonePrint asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder is a local object registered under this
            // descriptor; calls then go straight to the implementation with no parceling, so
            // arguments are passed by reference and exceptions surface as ordinary Java
            // exceptions.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IXonePrint))) {
                return ((IXonePrint) iin);
            }
            // A fresh Proxy is built on every call for a remote binder; nothing is cached here.
            return new IXonePrint.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder, so the object handed to other processes is this
            // instance.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // Interface queries are answered with the descriptor before any token check, since
                // such a request carries no interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;

                case TRANSACTION_StartPrint:
                    // enforceInterface reads and checks the token the proxy wrote first, so it
                    // must come before any argument read; a mismatched token throws
                    // SecurityException and the method is never called.
                    data.enforceInterface(descriptor);
                    this.StartPrint();
                    // The no-exception header is written only after the method returns normally;
                    // if the method throws, this line is skipped and the exception leaves
                    // onTransact.
                    reply.writeNoException();
                    return true;

                case TRANSACTION_StartPrintInPrinter:
                    data.enforceInterface(descriptor);
                    // A null printer string written by the proxy reads back as null, so the
                    // implementation must accept null here.
                    String printer = data.readString();
                    this.StartPrintInPrinter(printer);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_LineFeed:
                    data.enforceInterface(descriptor);
                    // The line count is passed through unchanged; this code checks neither its
                    // sign nor its range.
                    int lines = data.readInt();
                    this.LineFeed(lines);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_PrintLine:
                    data.enforceInterface(descriptor);
                    String _arg0 = data.readString();
                    this.PrintLine(_arg0);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_PrintCommand:
                    data.enforceInterface(descriptor);
                    String _arg1 = data.readString();
                    this.PrintCommand(_arg1);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_EndPrint:
                    data.enforceInterface(descriptor);
                    this.EndPrint();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_Print:
                    data.enforceInterface(descriptor);
                    String _arg2 = data.readString();
                    this.Print(_arg2);
                    reply.writeNoException();
                    return true;

                // The one string-returning call: the result goes into the reply only after the
                // exception header.
                case TRANSACTION_getLastErrorMessage:
                    data.enforceInterface(descriptor);
                    String _result = this.getLastErrorMessage();
                    reply.writeNoException();
                    // Written after writeNoException because the proxy calls readException before
                    // readString; reversing the two would make the proxy read the string bytes as
                    // the status header.
                    reply.writeString(_result);
                    return true;

                case TRANSACTION_clear:
                    data.enforceInterface(descriptor);
                    this.clear();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_SetPrinterAddr:
                    data.enforceInterface(descriptor);
                    String _arg3 = data.readString();
                    this.SetPrinterAddr(_arg3);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_setIsSelectingPrinter:
                    data.enforceInterface(descriptor);
                    // Any nonzero int decodes as true; the proxy writes exactly 1 or 0.
                    boolean _arg4 = (0 != data.readInt());
                    this.setIsSelectingPrinter(_arg4);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_UseLastPrinter:
                    data.enforceInterface(descriptor);
                    boolean _arg5 = (0 != data.readInt());
                    this.UseLastPrinter(_arg5);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_isSelectingPrinter:
                    data.enforceInterface(descriptor);
                    boolean _result2 = this.isSelectingPrinter();
                    reply.writeNoException();
                    // Encodes the result as 1 or 0 for the proxy, which treats nonzero as true.
                    reply.writeInt((_result2 ? 1 : 0));
                    return true;

                case TRANSACTION_hasPrintingAll:
                    data.enforceInterface(descriptor);
                    boolean _result3 = this.hasPrintingAll();
                    reply.writeNoException();
                    reply.writeInt((_result3 ? 1 : 0));
                    return true;

                // The locals are declared before enforceInterface but nothing is read until after
                // it; the reads follow Proxy.PrintBarcode's write order of content, type, width,
                // height, and the extra locals only rename the values.
                case TRANSACTION_PrintBarcode:
                    String _arg6;
                    data.enforceInterface(descriptor);
                    _arg6 = data.readString();
                    String _arg7;
                    _arg7 = data.readString();
                    String type;
                    type = _arg7;
                    int _arg8;
                    _arg8 = data.readInt();
                    int width;
                    width = _arg8;
                    int _arg9;
                    _arg9 = data.readInt();
                    int height;
                    height = _arg9;
                    this.PrintBarcode(_arg6, type, width, height);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_PrintBIDI:
                    data.enforceInterface(descriptor);
                    // The int mode is read first, then the two strings, matching Proxy.PrintBIDI.
                    int _arg10 = data.readInt();
                    String _arg11 = data.readString();
                    String _arg12 = data.readString();
                    this.PrintBIDI(_arg10, _arg11, _arg12);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_PrintImage:
                    data.enforceInterface(descriptor);
                    // Path, width, height, align and offset are read in the proxy's write order;
                    // swapping two reads would misread the bytes, because strings and ints are
                    // laid out back to back with no tags.
                    String _arg13 = data.readString();
                    int _arg14 = data.readInt();
                    int _arg15 = data.readInt();
                    String _arg16 = data.readString();
                    int _arg17 = data.readInt();
                    this.PrintImage(_arg13, _arg14, _arg15, _arg16, _arg17);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_SetFeedMode:
                    data.enforceInterface(descriptor);
                    String _arg18 = data.readString();
                    this.SetFeedMode(_arg18);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_PrintPDF:
                    data.enforceInterface(descriptor);
                    String _arg19 = data.readString();
                    this.PrintPDF(_arg19);
                    reply.writeNoException();
                    return true;

                // Unknown codes fall through to Binder.onTransact, which answers the framework's
                // own codes and returns false otherwise; a false result reaches the caller as a
                // false transact, which is what triggers the proxy's default-implementation
                // fallback.
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation used when the service is in another process. Every method
         * runs the same steps: obtain two pooled parcels, write the token and arguments, transact
         * synchronously, delegate to the default implementation if the call went unhandled,
         * otherwise read the exception header and any result, and finally recycle both parcels.
         */
        private static class Proxy implements IXonePrint {
            /**
             * Fallback shared by every proxy in the process; it stays null until
             * Stub.setDefaultImpl stores the first non-null value.
             */
            public static IXonePrint sDefaultImpl;
            /**
             * Binder of the service; every method sends its transaction through it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the wrapped remote binder rather than the proxy, so passing this
                // interface onward through Binder sends the original reference.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void StartPrint() throws android.os.RemoteException {
                // Parcels come from a pool; the finally block returns them even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call: the thread blocks until the service's
                    // onTransact finishes and the reply is filled. A false return means the remote
                    // side did not handle the code.
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_StartPrint, _data, _reply, 0);
                    // The fallback runs only when transact returned false and a default is set; a
                    // false transact with no default still falls through to readException.
                    if (!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().StartPrint();
                        return;
                    } else {
                        // Rethrows on this side any exception the service recorded in the reply;
                        // on success it only consumes the header.
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void StartPrintInPrinter(String printer) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The single argument follows the token, the layout onTransact expects for
                    // this code.
                    _data.writeString(printer);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_StartPrintInPrinter, _data, _reply, 0);
                    if (!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().StartPrintInPrinter(printer);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void LineFeed(int lines) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int is written raw and read with readInt on the other side.
                    _data.writeInt(lines);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_LineFeed, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().LineFeed(lines);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void PrintLine(String line) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The token comes first, then the string.
                    _data.writeString(line);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_PrintLine, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().PrintLine(line);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void PrintCommand(String command) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Strings reach the service as is; this layer applies no encoding or
                    // validation.
                    _data.writeString(command);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_PrintCommand, _data, _reply, 0);
                    if (!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().PrintCommand(command);
                        return;
                    }
                        _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void EndPrint() throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments: the parcel holds only the interface token.
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_EndPrint, _data, _reply, 0);
                    if (!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().EndPrint();
                        return;
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void Print(String text) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The text is sent in one string; this layer does no splitting or buffering.
                    _data.writeString(text);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_Print, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().Print(text);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getLastErrorMessage() throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                // Declared outside try so the value survives the recycling in finally and can be
                // returned afterwards.
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_getLastErrorMessage, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        // The fallback's value is returned directly; finally still recycles both
                        // parcels before the method exits.
                        return Stub.getDefaultImpl().getLastErrorMessage();
                    }
                    _reply.readException();
                    // Must be read before finally recycles the reply, and after readException,
                    // since the stub wrote the status header first.
                    _result = _reply.readString();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void clear() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same shape as StartPrint: token only, no arguments and no result.
                    boolean isTransact = this.mRemote.transact(Stub.TRANSACTION_clear, _data, _reply, 0);
                    if (!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().clear();
                        return;
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void SetPrinterAddr(String address) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The address string is forwarded unchanged, and null is allowed by the parcel
                    // format.
                    _data.writeString(address);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_SetPrinterAddr, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().SetPrinterAddr(address);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setIsSelectingPrinter(boolean selecting) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Booleans travel as 1 or 0, matching the stub's nonzero test.
                    _data.writeInt(selecting ? 1 : 0);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_setIsSelectingPrinter, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setIsSelectingPrinter(selecting);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void UseLastPrinter(boolean useLast) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same boolean encoding as setIsSelectingPrinter.
                    _data.writeInt(useLast ? 1 : 0);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_UseLastPrinter, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().UseLastPrinter(useLast);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isSelectingPrinter() throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A query with no arguments; the answer comes back as an int in the reply.
                    boolean isTransact = this.mRemote.transact(Stub.TRANSACTION_isSelectingPrinter, _data, _reply, 0);
                    if (!isTransact && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isSelectingPrinter();
                    }
                    _reply.readException();
                    // Nonzero means true, the inverse of the stub's 1 or 0 encoding.
                    _result = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasPrintingAll() throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_hasPrintingAll, _data, _reply, 0);
                    // The if has no braces, so only the return is conditional; the next two lines
                    // run when the call was handled remotely or no fallback exists.
                    if(!isTransact && Stub.getDefaultImpl() != null)
                        return Stub.getDefaultImpl().hasPrintingAll();
                    _reply.readException();
                    _result = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void PrintBarcode(String content, String type, int width, int height) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order content, type, width, height must match the stub's read
                    // order exactly.
                    _data.writeString(content);
                    _data.writeString(type);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_PrintBarcode, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().PrintBarcode(content, type, width, height);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void PrintBIDI(int mode, String first, String second) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The int mode goes first, then the two strings, the order the stub reads.
                    _data.writeInt(mode);
                    _data.writeString(first);
                    _data.writeString(second);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_PrintBIDI, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().PrintBIDI(mode, first, second);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void PrintImage(String path, int width, int height, String align, int offset) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The five arguments are written in declaration order; the stub reads path,
                    // width, height, align, offset in the same sequence.
                    _data.writeString(path);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeString(align);
                    _data.writeInt(offset);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_PrintImage, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().PrintImage(path, width, height, align, offset);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void SetFeedMode(String mode) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One string argument after the token, like PrintLine and Print.
                    _data.writeString(mode);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_SetFeedMode, _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().SetFeedMode(mode);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void PrintPDF(String path) throws RemoteException {
                android.os.Parcel _data = Parcel.obtain();
                android.os.Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the path string is sent, not file contents; what the service does with
                    // the path is up to the implementation.
                    _data.writeString(path);
                    boolean isTransact = mRemote.transact(Stub.TRANSACTION_PrintPDF          , _data, _reply, 0);
                    if(!isTransact && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().PrintPDF(path);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Accepts only the first non-null implementation. A later call returns false and leaves
         * the stored one in place, so the fallback cannot be replaced or cleared here; for
         * example, setDefaultImpl(a) returns true, setDefaultImpl(b) then returns false, and
         * getDefaultImpl() still gives a.
         */
        public static boolean setDefaultImpl(IXonePrint sDefaultImpl) {
            if (Stub.Proxy.sDefaultImpl == null && sDefaultImpl != null) {
                Stub.Proxy.sDefaultImpl = sDefaultImpl;
                return true;
            }
            return false;
        }

        public static IXonePrint getDefaultImpl() {
            // Can be null; every proxy method checks for null before delegating.
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Every void method does nothing, getLastErrorMessage gives null, both boolean queries give
     * false, and asBinder gives null, so an instance has no binder to send through IPC but can be
     * passed to Stub.setDefaultImpl as a local fallback.
     */
    public class Default implements IXonePrint {

        @Override
        public void StartPrint() throws RemoteException {

        }

        @Override
        public void StartPrintInPrinter(String printer) throws RemoteException {

        }

        @Override
        public void LineFeed(int lines) throws RemoteException {

        }

        @Override
        public void PrintLine(String line) throws RemoteException {

        }

        @Override
        public void PrintCommand(String command) throws RemoteException {

        }

        @Override
        public void EndPrint() throws RemoteException {

        }

        @Override
        public void Print(String text) throws RemoteException {

        }

        @Override
        public String getLastErrorMessage() throws RemoteException {
            // Null here means no message, the same value a remote null string would produce.
            return null;
        }

        @Override
        public void clear() throws RemoteException {

        }

        @Override
        public void SetPrinterAddr(String address) throws RemoteException {

        }

        @Override
        public void setIsSelectingPrinter(boolean selecting) throws RemoteException {

        }

        @Override
        public void UseLastPrinter(boolean useLast) throws RemoteException {

        }

        @Override
        public boolean isSelectingPrinter() throws RemoteException {
            // Reports false by default, the same result a proxy decodes from 0.
            return false;
        }

        @Override
        public boolean hasPrintingAll() throws RemoteException {
            // Also false, so code falling back to Default sees neither flag set.
            return false;
        }

        @Override
        public void PrintBarcode(String content, String type, int width, int height) throws RemoteException {

        }

        @Override
        public void PrintBIDI(int mode, String first, String second) throws RemoteException {

        }

        @Override
        public void PrintImage(String path, int width, int height, String align, int offset) throws RemoteException {

        }

        @Override
        public void SetFeedMode(String mode) throws RemoteException {

        }

        @Override
        public void PrintPDF(String path) throws RemoteException {

        }

        @Override
        public IBinder asBinder() {
            // No binder backs this object, so a caller that needs a binder from it gets null.
            return null;
        }
    }

}
