package com.lormerix.tv;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int tv_banner = 2131099749;
        public static int tv_banner_brand = 2131099750;
        public static int ic_tv_app = 2131099735;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;

        private mipmap() {}
    }

    public static final class string {
        public static int device_admin_description = 2131558413;

        private string() {}
    }

    public static final class style {
        public static int Theme_LormeRixTv = 2131623976;

        private style() {}
    }

    public static final class xml {
        public static int device_admin = 2131755008;
        public static int network_security_config = 2131755009;
        public static int update_file_paths = 2131755010;

        private xml() {}
    }
}
