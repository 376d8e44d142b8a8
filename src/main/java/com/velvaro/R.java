package com.velvaro;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int erbackbutton = 0x7f0800c3;
        public static final int erfavorite = 0x7f0800c4;
        public static final int erfavoriteon = 0x7f0800c5;
        public static final int ergenericbutton = 0x7f0800c6;
        public static final int ergif = 0x7f0800c7;
        public static final int erhistorybutton = 0x7f0800c8;
        public static final int ericonloading = 0x7f0800c9;
        public static final int ericonrounding = 0x7f0800ca;
        public static final int erinfo = 0x7f0800cb;
        public static final int erinfopage1 = 0x7f0800cc;
        public static final int erinfopage2 = 0x7f0800cd;
        public static final int erinfopage3 = 0x7f0800ce;
        public static final int erphoto = 0x7f0800cf;
        public static final int errescan = 0x7f0800d0;
        public static final int errescandisabled = 0x7f0800d1;
        public static final int errescanenabled = 0x7f0800d2;
        public static final int erswitchcamera = 0x7f0800d3;
        public static final int ertoolbarbackground = 0x7f0800d4;
        public static final int ertoolbarclose = 0x7f0800d5;
        public static final int ertoolbaropen = 0x7f0800d6;
        public static final int ertoolbarscale = 0x7f0800d7;
        public static final int ertorch = 0x7f0800d8;
        public static final int erzapbuttonsmall = 0x7f0800d9;
    }

    public static final class id {
        private id() {}

        public static final int LinearLayout1 = 0x7f090003;
        public static final int RelativeLayout1 = 0x7f090006;
        public static final int TextView01 = 0x7f090009;
        public static final int erActionBar = 0x7f0900e3;
        public static final int erAgeDatePicker = 0x7f0900e4;
        public static final int erArView = 0x7f0900e5;
        public static final int erBaseActivityFragment = 0x7f0900e6;
        public static final int erBaseActivityTitle = 0x7f0900e7;
        public static final int erCameraAccessDeniedText = 0x7f0900e8;
        public static final int erCountryButton = 0x7f0900e9;
        public static final int erFavorite = 0x7f0900ea;
        public static final int erFragmentContainer = 0x7f0900eb;
        public static final int erGif = 0x7f0900ec;
        public static final int erHistory = 0x7f0900ed;
        public static final int erHistoryFragmentPager = 0x7f0900ee;
        public static final int erHistoryFrameView = 0x7f0900ef;
        public static final int erHistoryIcon = 0x7f0900f0;
        public static final int erHistoryTitle = 0x7f0900f1;
        public static final int erHowToViewPager = 0x7f0900f2;
        public static final int erInfo = 0x7f0900f3;
        public static final int erLeftButton = 0x7f0900f4;
        public static final int erPermissionCancelButton = 0x7f0900f5;
        public static final int erPermissionDenied = 0x7f0900f6;
        public static final int erPermissionProgressBar = 0x7f0900f7;
        public static final int erPermissionRetryButton = 0x7f0900f8;
        public static final int erPermissionTrying = 0x7f0900f9;
        public static final int erPermissionsDetail = 0x7f0900fa;
        public static final int erPermissionsRelativeLayout = 0x7f0900fb;
        public static final int erPhoto = 0x7f0900fc;
        public static final int erRescan = 0x7f0900fd;
        public static final int erSaveButton = 0x7f0900fe;
        public static final int erSaveButtonLayout = 0x7f0900ff;
        public static final int erSaveLabel = 0x7f090100;
        public static final int erSaveProgress = 0x7f090101;
        public static final int erSaved = 0x7f090102;
        public static final int erShareButton = 0x7f090103;
        public static final int erShareChildView = 0x7f090104;
        public static final int erSharePleaseWait = 0x7f090105;
        public static final int erShareProgressBar = 0x7f090106;
        public static final int erShareProgressBarHolder = 0x7f090107;
        public static final int erShareProgressCircle = 0x7f090108;
        public static final int erShareRelative = 0x7f090109;
        public static final int erSwitchCamera = 0x7f09010a;
        public static final int erToolbar = 0x7f09010b;
        public static final int erToolbarClose = 0x7f09010c;
        public static final int erToolbarOpen = 0x7f09010d;
        public static final int erToolbarSeparator = 0x7f09010e;
        public static final int erTorch = 0x7f09010f;
        public static final int erVideoProgress = 0x7f090110;
        public static final int erVideoView = 0x7f090111;
        public static final int erZapButton = 0x7f090112;
        public static final int er_country_picker_listview = 0x7f090113;
        public static final int er_country_row_title = 0x7f090114;
        public static final int eragecheckscrollview = 0x7f090115;
        public static final int tab1 = 0x7f090268;
        public static final int textView1 = 0x7f09027e;
        public static final int textView2 = 0x7f09027f;
        public static final int textView3 = 0x7f090280;
    }

    public static final class layout {
        private layout() {}

        public static final int eractivity = 0x7f0c0035;
        public static final int eragecheck = 0x7f0c0036;
        public static final int erbaseactivity = 0x7f0c0037;
        public static final int ercountrypicker = 0x7f0c0038;
        public static final int ercountryrow = 0x7f0c0039;
        public static final int erhistoryfragment = 0x7f0c003a;
        public static final int erhistorylistview = 0x7f0c003b;
        public static final int erhowtoview = 0x7f0c003c;
        public static final int erpermissionsactivity = 0x7f0c003d;
        public static final int ersavetodevice = 0x7f0c003e;
        public static final int erscenegraph = 0x7f0c003f;
        public static final int ersnapshot = 0x7f0c0040;
        public static final int ervideoview = 0x7f0c0041;
    }

    public static final class string {
        private string() {}

        public static final int erAgeCheck = 0x7f0f00a4;
        public static final int erAgeCheckFailMessage = 0x7f0f00a5;
        public static final int erAgeCheckFailTitle = 0x7f0f00a6;
        public static final int erAudioPermissionDetail = 0x7f0f00a7;
        public static final int erAudioPermissionRequired = 0x7f0f00a8;
        public static final int erBoringLegalBit = 0x7f0f00a9;
        public static final int erCameraPermissionDetail = 0x7f0f00aa;
        public static final int erCameraPermissionRequired = 0x7f0f00ab;
        public static final int erCancel = 0x7f0f00ac;
        public static final int erCountry = 0x7f0f00ad;
        public static final int erDateOfBirth = 0x7f0f00ae;
        public static final int erDevicePermissionsFail = 0x7f0f00af;
        public static final int erDownloadingLabel = 0x7f0f00b0;
        public static final int erExternalStoragePermissionDetail = 0x7f0f00b1;
        public static final int erExternalStoragePermissionRequired = 0x7f0f00b2;
        public static final int erFileNotSupported = 0x7f0f00b3;
        public static final int erFreeSpaceRequest = 0x7f0f00b4;
        public static final int erInvalidURL = 0x7f0f00b5;
        public static final int erLegalText = 0x7f0f00b6;
        public static final int erMediaSaved = 0x7f0f00b7;
        public static final int erNonUS = 0x7f0f00b8;
        public static final int erNotSet = 0x7f0f00b9;
        public static final int erOK = 0x7f0f00ba;
        public static final int erOver13 = 0x7f0f00bb;
        public static final int erOver15 = 0x7f0f00bc;
        public static final int erOver16 = 0x7f0f00bd;
        public static final int erOver18 = 0x7f0f00be;
        public static final int erOver21 = 0x7f0f00bf;
        public static final int erPhotoInGallery = 0x7f0f00c0;
        public static final int erPleaseCheckWifi = 0x7f0f00c1;
        public static final int erRetry = 0x7f0f00c2;
        public static final int erSaveButton = 0x7f0f00c3;
        public static final int erSavedLabel = 0x7f0f00c4;
        public static final int erSaving = 0x7f0f00c5;
        public static final int erShareButton = 0x7f0f00c6;
        public static final int erShareGifUsing = 0x7f0f00c7;
        public static final int erShareImageUsing = 0x7f0f00c8;
        public static final int erUS = 0x7f0f00c9;
        public static final int erUnableToDownload = 0x7f0f00ca;
        public static final int erUnableToSave = 0x7f0f00cb;
        public static final int erUnder13 = 0x7f0f00cc;
        public static final int erUnsupportedFile = 0x7f0f00cd;
        public static final int erValueNotURL = 0x7f0f00ce;
    }

    public static final class xml {
        private xml() {}

        public static final int provider_paths = 0x7f120002;
    }
}
