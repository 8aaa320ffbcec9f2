/*
 * Builds an object whose kind depends on variant a, from the values that providers b, c and d
 * yield each time d() is called. Every case pulls fresh values from the providers and constructs a
 * new instance. Case 3 also reads the J7.Mb setting and picks one of two sources by checking a
 * list.
 */
package com.google.android.gms.internal.ads;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public final class ll implements vD {
    public final int a;
    public final uD b;
    public final uD c;
    public final uD d;

    public ll(uD first, uD second, uD third, int variant) {
        this.a = variant;
        this.b = first;
        this.c = second;
        this.d = third;
    }

    public Jo a() {
        Kd kd = Ld.a;
        ht.D(kd);
        bl first = (bl) this.b.d();
        Jl jl = (Jl) this.c.d();
        Uo uo = (Uo) this.d.d();
        return new Jo(kd, first, jl, uo, 2);
    }

    @Override
    public final Object d() {
        switch (this.a) {
            case 0: {
                nl first = (nl) this.b.d();
                sl second = (sl) this.c.d();
                // The third provider must yield an Integer here, which is unboxed into the last
                // constructor argument.
                int intValue = ((Integer) this.d.d()).intValue();
                return new kl(first, second, intValue);
            }
            case 1: {
                Uq first = (Uq) this.b.d();
                al second = (al) this.c.d();
                pl third = (pl) this.d.d();
                return new Wq(first, second, third, 20, false);
            }
            case 2:
                return a();
            case 3: {
                Kd kd = Ld.a;
                ht.D(kd);
                // This fallback is built on every call, and b is also queried, even when the list
                // leads to the primary source.
                kp fallback = new kp(kd, 2);
                jp primary = (jp) this.b.d();
                List list = (List) this.c.d();
                ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) this.d.d();
                // The primary source is chosen when the list from c contains "24", otherwise the
                // fallback. Both branches pass the same unboxed J7.Mb value and the executor from
                // d.
                return list.contains("24") ? new tp(primary, ((Integer) config.AdsSettings.instance.flags.get(J7.Mb)).intValue(), scheduledExecutorService) : new tp(fallback, ((Integer) config.AdsSettings.instance.flags.get(J7.Mb)).intValue(), scheduledExecutorService);
            }
            // Reached by variant 4 and by any value not listed above.
            default: {
                zq first = (zq) this.b.d();
                uq second = (uq) this.c.d();
                Mq mq = (Mq) this.d.d();
                return new Cq(first, second, mq);
            }
        }
    }
}
