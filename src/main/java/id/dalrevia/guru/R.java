package id.dalrevia.guru;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name=0x7f0e001e;

    public static int portal_guru=0x7f0e0049;

    public static int portal_guru_bk=0x7f0e004a;

    public static int portal_sekolah=0x7f0e004b;

    public static int portal_siswa=0x7f0e004c;
  }

  public static final class raw {
    private raw() {}

    public static int bell_ganti_jam_pelajaran_v85=0x7f0d0000;

    public static int ganti_pelajaran_v11113=0x7f0d0002;

    public static int notifikasi_absen_v82=0x7f0d0003;

    public static int notifikasi_umum_v79=0x7f0d0004;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_retro_dialog_button=0x7f07004f;

    public static int dalrevia_brand_logo_v109=0x7f07006b;

    public static int dalrevia_dialog_surface=0x7f07006c;

    public static int dalrevia_launcher_icon_v109=0x7f07006d;

    public static int dalrevia_logo_white=0x7f07006e;

    public static int dalrevia_notification_large_v1118=0x7f07006f;

    public static int dalrevia_notification_logo_v1117=0x7f070070;

    public static int dalrevia_portal_white_v1118=0x7f070071;

    public static int google_g=0x7f070074;

    public static int ic_notification_dalrevia=0x7f07007d;

    public static int ic_notification_dalrevia_portal_v1118=0x7f07007e;

    public static int ic_notification_dalrevia_v1117=0x7f07007f;

    public static int ic_notification_dalrevia_v2=0x7f070080;

    public static int portal_affiliate_menu_v111=0x7f070091;

    public static int portal_bk_hero=0x7f070092;

    public static int portal_bk_menu_v167=0x7f070093;

    public static int portal_bk_student_menu_v116=0x7f070094;

    public static int portal_cbt_menu_v1122=0x7f070095;

    public static int portal_foundation_menu_v190=0x7f070096;

    public static int portal_foundation_menu_v191=0x7f070097;

    public static int portal_guru_hero=0x7f070098;

    public static int portal_guru_menu_v167=0x7f070099;

    public static int portal_school_hero=0x7f07009a;

    public static int portal_school_menu_v167=0x7f07009b;

    public static int portal_student_hero=0x7f07009c;

    public static int portal_student_menu_v167=0x7f07009d;
  }

  public static final class style {
    private style() {}

    public static int Animation_Dalrevia_Dialog=0x7f0f0005;

    public static int ThemeOverlay_Dalrevia_Dialog=0x7f0f0118;

    public static int Theme_DalreviaGuru=0x7f0f010b;

    public static int Theme_DalreviaGuru_Alarm=0x7f0f010c;

    public static int Widget_Dalrevia_RetroDialogButton=0x7f0f0164;
  }

  public static final class anim {
    private anim() {}

    public static int dalrevia_carousel_in_left=0x7f010018;

    public static int dalrevia_carousel_in_right=0x7f010019;

    public static int dalrevia_carousel_out_left=0x7f01001a;

    public static int dalrevia_carousel_out_right=0x7f01001b;

    public static int dalrevia_dialog_enter=0x7f01001c;

    public static int dalrevia_dialog_exit=0x7f01001d;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules=0x7f110000;

    public static int data_extraction_rules=0x7f110001;

    public static int file_paths=0x7f110002;

    public static int network_security_config=0x7f110004;
  }

  public static final class font {
    private font() {}

    public static int manrope_bold=0x7f080000;

    public static int manrope_family=0x7f080001;

    public static int manrope_regular=0x7f080002;
  }

  public static final class color {
    private color() {}

    public static int dalrevia_blue=0x7f05003f;

    public static int dalrevia_border=0x7f050040;

    public static int dalrevia_navy=0x7f050041;

    public static int dalrevia_notification_blue=0x7f050042;

    public static int dalrevia_sky=0x7f050043;

    public static int dalrevia_surface=0x7f050044;

    public static int dalrevia_text=0x7f050045;

    public static int retro_accent=0x7f050062;

    public static int retro_accent_dark=0x7f050063;

    public static int retro_blue=0x7f050064;

    public static int retro_blue_bg=0x7f050065;

    public static int retro_blue_dark=0x7f050066;

    public static int retro_border=0x7f050067;

    public static int retro_border_dark=0x7f050068;

    public static int retro_cream=0x7f050069;

    public static int retro_danger=0x7f05006a;

    public static int retro_gold=0x7f05006b;

    public static int retro_gold_bg=0x7f05006c;

    public static int retro_gold_dark=0x7f05006d;

    public static int retro_green=0x7f05006e;

    public static int retro_green_bg=0x7f05006f;

    public static int retro_green_dark=0x7f050070;

    public static int retro_ink=0x7f050071;

    public static int retro_muted=0x7f050072;

    public static int retro_paper=0x7f050073;

    public static int retro_primary=0x7f050074;

    public static int retro_primary_dark=0x7f050075;

    public static int retro_shadow=0x7f050076;

    public static int retro_status_danger=0x7f050077;

    public static int retro_status_danger_bg=0x7f050078;

    public static int retro_status_info=0x7f050079;

    public static int retro_status_info_bg=0x7f05007a;

    public static int retro_status_success=0x7f05007b;

    public static int retro_status_success_bg=0x7f05007c;

    public static int retro_status_warning=0x7f05007d;

    public static int retro_status_warning_bg=0x7f05007e;

    public static int retro_success=0x7f05007f;

    public static int retro_surface=0x7f050080;

    public static int retro_surface_alt=0x7f050081;

    public static int retro_terracotta=0x7f050082;

    public static int retro_terracotta_bg=0x7f050083;

    public static int retro_terracotta_dark=0x7f050084;

    public static int retro_text=0x7f050085;

    public static int white=0x7f050094;
  }
}
