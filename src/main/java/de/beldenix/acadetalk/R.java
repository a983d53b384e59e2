package de.beldenix.acadetalk;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int acade=0x7f020000;
        public static final int f11=0x7f020001;
        public static final int f12=0x7f020002;
        public static final int f13=0x7f020003;
        public static final int f14=0x7f020004;
        public static final int f15=0x7f020005;
        public static final int f16=0x7f020006;
        public static final int f21=0x7f020007;
        public static final int f22=0x7f020008;
        public static final int f23=0x7f020009;
        public static final int f24=0x7f02000a;
        public static final int f25=0x7f02000b;
        public static final int f26=0x7f02000c;
    }
    public static final class id {
        public static final int file_back=0x7f060006;
        public static final int file_bottom=0x7f060005;
        public static final int file_cancel=0x7f060009;
        public static final int file_dir1=0x7f060004;
        public static final int file_dir2=0x7f060008;
        public static final int file_home=0x7f060003;
        public static final int file_home2=0x7f060007;
        public static final int file_smart=0x7f060002;
        public static final int hsv=0x7f060001;
        public static final int path=0x7f060000;
    }
    public static final class layout {
        public static final int file=0x7f030000;
        public static final int row=0x7f030001;
        public static final int row_large=0x7f030002;
        public static final int row_large_mono=0x7f030003;
        public static final int row_mid=0x7f030004;
        public static final int row_mid_mono=0x7f030005;
        public static final int row_mono=0x7f030006;
        public static final int row_small=0x7f030007;
        public static final int row_small_mono=0x7f030008;
        public static final int row_tiny=0x7f030009;
        public static final int row_tiny_mono=0x7f03000a;
    }
    public static final class raw {
        public static final int about=0x7f040000;
        public static final int alarm=0x7f040001;
        public static final int chess=0x7f040002;
        public static final int doku=0x7f040003;
        public static final int prelud20=0x7f040004;
        public static final int radio=0x7f040005;
        public static final int sternbilder=0x7f040006;
        public static final int sternhaufen=0x7f040007;
        public static final int sternlinien=0x7f040008;
        public static final int sternnamen=0x7f040009;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int build_number=0x7f050001;
        public static final int c_lines=0x7f050006;
        public static final int date_stamp=0x7f050003;
        public static final int java_lines=0x7f050005;
        public static final int secs_stamp=0x7f050004;
        public static final int time_stamp=0x7f050002;
    }
}
