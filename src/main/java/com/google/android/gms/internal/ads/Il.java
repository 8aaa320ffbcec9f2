/*
 * Receives the outcome of one adapter's initialization as numbered transactions carrying Parcels,
 * and records it. u3 sends code 2 to c and code 3 to v3. Both run under the lock in a, report the
 * elapsed time since c through s, call f on d and hand d.l() to s.p, then pass TRUE or FALSE to
 * r.b.
 */
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.SystemClock;

public final class Il extends J5 implements U9 {
    /**
     * Both completion paths synchronize on this object, so a success and a failure report cannot
     * interleave their updates.
     */
    public final Object a;
    public final String b;
    public final long c;
    public final Ar d;
    public final Nd r;
    public final Jl s;

    public Il(long startTime, Nd nd, Jl jl, Ar ar, Object lock, String adapterName) {
        super("com.google.android.gms.ads.internal.initialization.IAdapterInitializationCallback");
        this.a = lock;
        this.b = adapterName;
        this.c = startTime;
        this.d = ar;
        this.r = nd;
        this.s = jl;
    }

    public final void c() {
        synchronized (this.a) {
            Jl jl = this.s;
            // Elapsed time is now minus start, cast to int: a start of 1000 and a now of 1450
            // gives 450. The empty string and true mark success, while v3 passes the message and
            // false.
            jl.d(this.b, (int) (SystemClock.elapsedRealtime() - this.c), "", true);
            this.s.l.c(this.b);
            this.s.o.H(this.b);
            Er er = this.s.p;
            Ar ar = this.d;
            ar.f(true);
            er.b(ar.l());
            this.r.b(Boolean.TRUE);
        }
    }

    // Transaction 2 reports success, transaction 3 reports a failure message.
    @Override
    public final boolean u3(int code, Parcel parcel, Parcel parcel2) {
        if (code == 2) {
            c();
        } else if (code != 3) {
            // Unknown codes return false without writing to the reply.
            return false;
        } else {
            String readString = parcel.readString();
            K5.b(parcel);
            v3(readString);
        }
        // Each handled code writes an empty exception header, so the caller sees a normal return.
        parcel2.writeNoException();
        return true;
    }

    public final void v3(String str) {
        synchronized (this.a) {
            Jl jl = this.s;
            jl.d(this.b, (int) (SystemClock.elapsedRealtime() - this.c), str, false);
            this.s.l.a(this.b, "error");
            this.s.o.j(this.b, "error");
            Er er = this.s.p;
            Ar ar = this.d;
            ar.C(str);
            ar.f(false);
            er.b(ar.l());
            this.r.b(Boolean.FALSE);
        }
    }
}
