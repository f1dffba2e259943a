package app.binder;

import android.os.IBinder;

import service.ServiceInterface;

public class BinderWrapper {

    public final ServiceInterface binder;

    public BinderWrapper(ServiceInterface binder) {
        this.binder = binder;
    }

    public static BinderWrapper wrap(IBinder binder) {
        ServiceInterface _binder = null;
        if (binder != null) {
            _binder = ServiceInterface.Stub.asInterface(binder);
        }
        if (_binder == null)
            return null;
        return new BinderWrapper(_binder);
    }
}
