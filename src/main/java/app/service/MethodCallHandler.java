package app.service;

import B.c_2;
import E2.b_2;
import M0.k_2;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Map;

public final class MethodCallHandler implements b_2 {
    public final int kind;
    public final k_2 bridge;

    public MethodCallHandler(k_2 bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void b(Object o, c_2 reply) {
        ArrayList wrapResult;
        switch (kind) {
            case 0: {
                k_2 bridge = this.bridge;
                ArrayList result = new ArrayList();
                String s = (String) ((ArrayList) o).get(0);
                try {
                    result.add(0, bridge.x(s));
                    wrapResult = result;
                } catch (Throwable t) {
                    wrapResult = l1.b_2.D(t);
                }
                reply.d(wrapResult);
                return;
            }
            case 1: {
                k_2 bridge = this.bridge;
                ArrayList result = new ArrayList();
                ArrayList args = (ArrayList) o;
                String backupPath = (String) args.get(0);
                Map options = (Map) args.get(1);
                Boolean asyncFlag = (Boolean) args.get(2);
                try {
                    result.add(0, bridge.T(backupPath, options, asyncFlag));
                    wrapResult = result;
                } catch (Throwable t) {
                    wrapResult = l1.b_2.D(t);
                }
                reply.d(wrapResult);
                return;
            }
            case 2: {
                k_2 bridge = this.bridge;
                ArrayList result = new ArrayList();
                ArrayList args = (ArrayList) o;
                String restorePath = (String) args.get(0);
                Boolean asyncFlag = (Boolean) args.get(1);
                RequestOptions restoreOptions = (RequestOptions) args.get(2);
                RequestSettings handler = (RequestSettings) args.get(3);
                try {
                    result.add(0, bridge.W(restorePath, asyncFlag, restoreOptions, handler));
                    wrapResult = result;
                } catch (Throwable t) {
                    wrapResult = l1.b_2.D(t);
                }
                reply.d(wrapResult);
                return;
            }
            case 3: {
                k_2 bridge = this.bridge;
                ArrayList result = new ArrayList();
                try {
                    result.add(0, bridge.d0());
                    wrapResult = result;
                } catch (Throwable t) {
                    wrapResult = l1.b_2.D(t);
                }
                reply.d(wrapResult);
                return;
            }
            default: {
                k_2 bridge = this.bridge;
                ArrayList result = new ArrayList();
                try {
                    Context context = (Context) bridge.g_2;
                    Intent intent = new Intent("close action");
                    context.sendBroadcast(intent);
                    result.add(0, null);
                    wrapResult = result;
                } catch (Throwable t) {
                    wrapResult = l1.b_2.D(t);
                }
                reply.d(wrapResult);
                return;
            }
        }
    }
}
