package org.fenvavia.ngn;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f02041f;
    }
    public static final class string {
        public static final int app_name=0x7f08002b;
        public static final int fenvavia_revision=0x7f080064;
    }
}
