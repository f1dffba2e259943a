/*
 * Turns an IBinder into a ServiceInterface through its Stub and wraps it. wrap returns null, not a
 * wrapper, when the binder is null or asInterface gives null, so callers must check for null.
 */
package app.binder;

import android.os.IBinder;

import service.ServiceInterface;

public class BinderWrapper {

    public final ServiceInterface binder;

    public BinderWrapper(ServiceInterface binder) {
        this.binder = binder;
    }

    public static BinderWrapper wrap(IBinder binder) {
        ServiceInterface service = null;
        if (binder != null) {
            service = ServiceInterface.Stub.asInterface(binder);
        }
        if (service == null)
            return null;
        return new BinderWrapper(service);
    }
}
