package com.garnero.antidoomscroll;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * Resource identifiers for the app's resources.
 */

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int btn_primary = 0x7f050027;

    public static int card = 0x7f05002c;

    public static int card_stroke = 0x7f05002d;

    public static int caveat_bg = 0x7f050032;

    public static int caveat_line = 0x7f050033;

    public static int disabled = 0x7f05005e;

    public static int faint = 0x7f050061;

    public static int green = 0x7f050064;

    public static int green_border = 0x7f050065;

    public static int green_dark = 0x7f050066;

    public static int green_pale = 0x7f050067;

    public static int ink = 0x7f05006a;

    public static int line = 0x7f05006b;

    public static int muted = 0x7f0502fa;

    public static int option_checked = 0x7f0502fd;

    public static int option_text = 0x7f0502fe;

    public static int orange = 0x7f0502ff;

    public static int paper = 0x7f050300;

    public static int sand = 0x7f05030b;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_badge = 0x7f070079;

    public static int bg_brand_mark = 0x7f07007a;

    public static int bg_card = 0x7f07007b;

    public static int bg_caveat = 0x7f07007c;

    public static int bg_check_done = 0x7f07007d;

    public static int bg_check_todo = 0x7f07007e;

    public static int bg_circle_pale = 0x7f07007f;

    public static int bg_circle_sand = 0x7f070080;

    public static int bg_input = 0x7f070081;

    public static int bg_note = 0x7f070082;

    public static int bg_option = 0x7f070083;

    public static int bg_pill = 0x7f070084;

    public static int bg_ring = 0x7f070085;

    public static int bg_status_done = 0x7f070086;

    public static int bg_status_todo = 0x7f070087;

    public static int ic_launcher_foreground = 0x7f07009f;

    public static int ic_launcher_monochrome = 0x7f0700a0;

    public static int ic_notification = 0x7f0700a8;
  }

  public static final class id {
    private id() {}

    public static int appGrid = 0x7f08004a;

    public static int boundaryTitle = 0x7f080059;

    public static int brandName = 0x7f08005a;

    public static int browserGrid = 0x7f08005b;

    public static int btnAnother = 0x7f08005c;

    public static int btnDone = 0x7f08005d;

    public static int btnFinish = 0x7f08005e;

    public static int btnGrantNotif = 0x7f08005f;

    public static int btnGrantUsage = 0x7f080060;

    public static int btnLimitMinus = 0x7f080061;

    public static int btnLimitPlus = 0x7f080062;

    public static int btnNotNow = 0x7f080063;

    public static int btnPauseCancel = 0x7f080064;

    public static int btnPauseContinue = 0x7f080065;

    public static int btnPreview = 0x7f080066;

    public static int btnSaveNote = 0x7f080067;

    public static int btnSaveSetup = 0x7f080068;

    public static int btnSettings = 0x7f080069;

    public static int btnSkipCheckin = 0x7f08006a;

    public static int checkStatus = 0x7f080074;

    public static int countToday = 0x7f080086;

    public static int countTotal = 0x7f080087;

    public static int ctxHome = 0x7f08008a;

    public static int ctxOut = 0x7f08008b;

    public static int feelAnxious = 0x7f0800b9;

    public static int feelBored = 0x7f0800ba;

    public static int feelJust = 0x7f0800bb;

    public static int feelLonely = 0x7f0800bc;

    public static int feelTired = 0x7f0800bd;

    public static int gateBtnLater = 0x7f0800cd;

    public static int gateBtnNotif = 0x7f0800ce;

    public static int gateBtnUsage = 0x7f0800cf;

    public static int gateNotifCard = 0x7f0800d0;

    public static int gateNotifCheck = 0x7f0800d1;

    public static int gateNotifStatus = 0x7f0800d2;

    public static int gateProgress = 0x7f0800d3;

    public static int gateUsageCard = 0x7f0800d4;

    public static int gateUsageCheck = 0x7f0800d5;

    public static int gateUsageStatus = 0x7f0800d6;

    public static int gestureCaveat = 0x7f0800d7;

    public static int gestureContext = 0x7f0800d8;

    public static int gestureEvidence = 0x7f0800d9;

    public static int gestureTitle = 0x7f0800da;

    public static int gestureWhy = 0x7f0800db;

    public static int limitSlider = 0x7f0800fc;

    public static int limitValue = 0x7f0800fd;

    public static int noteInput = 0x7f080149;

    public static int notesList = 0x7f08014a;

    public static int permCard = 0x7f08016b;

    public static int permText = 0x7f08016c;

    public static int screenCheckin = 0x7f080183;

    public static int screenGesture = 0x7f080184;

    public static int screenHome = 0x7f080185;

    public static int screenNote = 0x7f080186;

    public static int screenPause = 0x7f080187;

    public static int screenPermissions = 0x7f080188;

    public static int screenSetup = 0x7f080189;

    public static int scroll = 0x7f08018a;

    public static int selectedApps = 0x7f08019b;

    public static int timerValue = 0x7f0801dc;

    public static int usageDetail = 0x7f0801f3;

    public static int usageProgress = 0x7f0801f4;

    public static int usageText = 0x7f0801f5;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int item_app_option = 0x7f0b002f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;

    public static int channel_desc = 0x7f0f002b;

    public static int channel_name = 0x7f0f002c;
  }

  public static final class style {
    private style() {}

    public static int Pause = 0x7f100136;

    public static int Pause_Body = 0x7f100137;

    public static int Pause_Button_Link = 0x7f100138;

    public static int Pause_Button_Primary = 0x7f100139;

    public static int Pause_Button_Secondary = 0x7f10013a;

    public static int Pause_Button_Text = 0x7f10013b;

    public static int Pause_Card = 0x7f10013c;

    public static int Pause_Display = 0x7f10013d;

    public static int Pause_Eyebrow = 0x7f10013e;

    public static int Pause_Label = 0x7f10013f;

    public static int Pause_Option = 0x7f100140;

    public static int Pause_Pill = 0x7f100141;

    public static int Pause_Small = 0x7f100142;

    public static int Pause_Title = 0x7f100143;

    public static int Theme_Pause = 0x7f100282;
  }
}
