package com.fentazo.loc8rengine;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class layout {
        public static final int nothing=0x7f030012;
    };
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    };
};
