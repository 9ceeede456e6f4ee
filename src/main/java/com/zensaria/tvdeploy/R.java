package com.zensaria.tvdeploy;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int deployButton = 2131230797;
        public static int ipInput = 2131230816;
        public static int langEn = 2131230818;
        public static int langFr = 2131230819;
        public static int langGroup = 2131230820;
        public static int logView = 2131230825;
        public static int phoneIpView = 2131230838;
        public static int platformGroup = 2131230839;
        public static int platformLg = 2131230840;
        public static int platformSamsung = 2131230841;
        public static int rootScrollView = 2131230848;
        public static int setupInstructions = 2131230864;
        public static int title = 2131230896;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
}
