package com.ralvetec;

public final class R {
    public static final class attr {
        public static final int accBtnText=0x7f010009;
        public static final int appMarketUrl=0x7f010000;
        public static final int appName=0x7f010001;
        public static final int appUpdateUrl=0x7f01000a;
        public static final int descFormat=0x7f010003;
        public static final int displayThreshold=0x7f010004;
        public static final int laterBtnText=0x7f010008;
        public static final int noBtnText=0x7f010007;
        public static final int rateBtnText=0x7f010006;
        public static final int testMode=0x7f010005;
        public static final int titleFormat=0x7f010002;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int ralvetec_rate=0x7f050000;
        public static final int ralvetec_tos=0x7f050001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int descFormat=0x7f040003;
        public static final int hello=0x7f040000;
        public static final int laterBtnText=0x7f040006;
        public static final int noBtnText=0x7f040004;
        public static final int rateBtnText=0x7f040005;
        public static final int titleFormat=0x7f040002;
    }
    public static final class styleable {
	public static final int[] com_ralvetec_views = { 
		R.attr.appMarketUrl,
		R.attr.appName, 	// app name
		R.attr.titleFormat,
		R.attr.descFormat,
		R.attr.displayThreshold,
		R.attr.testMode,
		R.attr.rateBtnText,   // rate button text
		R.attr.noBtnText,   // no button text
		R.attr.laterBtnText,   // later button text
		R.attr.accBtnText,   // accept button text
		R.attr.appUpdateUrl
	 };
        public static final int com_ralvetec_views_accBtnText=9;
        public static final int com_ralvetec_views_appMarketUrl=0;
        public static final int com_ralvetec_views_appName=1;
        public static final int com_ralvetec_views_appUpdateUrl=10;
        public static final int com_ralvetec_views_descFormat=3;
        public static final int com_ralvetec_views_displayThreshold=4;
        public static final int com_ralvetec_views_laterBtnText=8;
        public static final int com_ralvetec_views_noBtnText=7;
        public static final int com_ralvetec_views_rateBtnText=6;
        public static final int com_ralvetec_views_testMode=5;
        public static final int com_ralvetec_views_titleFormat=2;
    }
}
