/*
 * Runs one of four startup actions against a held Context, chosen by kind. Kind 0 flushes through
 * MessageUnreadSummaryCoordinator.flushNow. Kind 1 performs an app-locale sync and then sets
 * r_2.s. Kind 2 does no work itself but schedules a kind-3 task on a fresh background executor.
 * Kind 3, or any other value, calls l0.d_2.s with a new j0.b_2 and l0.d_2.a.
 */
package com.melvidex.bilinovel.notification;

import K.b_2;
import K.k_2;
import K.l_2;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import com.bumptech.glide.d_2;

import f.D_2;
import f.p_2;
import f.q_2;
import f.r_2;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import r.a_2;
import r.f_2;

public final class NotificationSetupTask implements Runnable {
    public final Context context;
    public final int kind;

    public NotificationSetupTask(Context context, int i) {
        this.kind = i;
        this.context = context;
    }

    @Override
    public final void run() {
        ComponentName componentName;
        k_2 locales;
        Context context;
        switch (this.kind) {
            case 0:
                MessageUnreadSummaryCoordinator.flushNow(this.context);
                return;
            case 1:
                // On API 33+, pushes the locale tags to the system if no app locales are set, then enables the holder service once
                if (Build.VERSION.SDK_INT >= 33) {
                    context = this.context;
                    componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // The value 1 is PackageManager.COMPONENT_ENABLED_STATE_ENABLED, so the whole
                    // sync is skipped once an earlier run has enabled the holder service.
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        if (b_2.c()) {
                            Object systemService = null;
                            f_2 delegates = r_2.t;
                            delegates.getClass();
                            a_2 iterator = new a_2(delegates);
                            // Walks the weak references in r_2.t and stops at the first referent
                            // that is still alive and has a non-null x, taking that context's
                            // locale service. Cleared references are skipped.
                            while (true) {
                                if (!iterator.hasNext()) {
                                    break;
                                }
                                r_2 delegate = (r_2) ((WeakReference) iterator.next()).get();
                                if (delegate != null) {
                                    Context delegateContext = ((D_2) delegate).x;
                                    if (delegateContext != null) {
                                        systemService = delegateContext.getSystemService("locale");
                                        break;
                                    }
                                }
                            }
                            if (systemService != null) {
                                LocaleList localeList = q_2.a(systemService);
                                locales = new k_2(new l_2(localeList));
                            } else {
                                locales = k_2.b;
                            }
                        } else {
                            locales = r_2.c;
                            if (locales == null) {
                                locales = k_2.b;
                            }
                        }
                        // The languages from d_2.s are written through the locale service only
                        // when the resolved list is empty. A non-empty list is left untouched.
                        if (locales.a.a.isEmpty()) {
                            String resolveLanguagesForAppLocales = d_2.s(context);
                            Object systemService = context.getSystemService("locale");
                            if (systemService != null) {
                                q_2.b(systemService, p_2.a(resolveLanguagesForAppLocales));
                            }
                        }
                        // The flags are COMPONENT_ENABLED_STATE_ENABLED and DONT_KILL_APP, which
                        // mark the sync as done without restarting the app, so later runs skip it.
                        context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                // Set on every kind-1 run, including devices below API 33 where the sync itself is
                // skipped.
                r_2.s = true;
                return;
            case 2:
                // Zero core threads, one maximum thread and zero keep-alive let the single worker
                // end as soon as its queue drains.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new NotificationSetupTask(this.context, 3));
                return;
            default:
                j0.b_2 runner = new j0.b_2(0);
                e0.b_2 defaultHandler = l0.d_2.a;
                l0.d_2.s(this.context, runner, defaultHandler, false);
                return;
        }
    }
}
