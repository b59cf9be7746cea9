package com.zenrevo.jin;

public final class R {
   private R() {
   }

   public static final class color {
      public static int bg = 2131034145;
      public static int black = 2131034146;
      public static int body_text = 2131034147;
      public static int disabled_bg = 2131034202;
      public static int disabled_text = 2131034203;
      public static int down = 2131034204;
      public static int down_bg = 2131034205;
      public static int flat = 2131034208;
      public static int gold = 2131034211;
      public static int gold_bright = 2131034212;
      public static int gold_deep = 2131034213;
      public static int gold_dim = 2131034214;
      public static int gold_mid = 2131034215;
      public static int icon_muted = 2131034218;
      public static int ink = 2131034219;
      public static int ink_2 = 2131034220;
      public static int ink_3 = 2131034221;
      public static int input_bg = 2131034222;
      public static int input_error_bg = 2131034223;
      public static int input_error_stroke = 2131034224;
      public static int line = 2131034225;
      public static int line_row = 2131034226;
      public static int line_soft = 2131034227;
      public static int menu_icon_bg = 2131034824;
      public static int nav_color = 2131034880;
      public static int navy = 2131034881;
      public static int navy_deep = 2131034882;
      public static int navy_soft = 2131034883;
      public static int qmark_bg = 2131034894;
      public static int scrim = 2131034897;
      public static int seg_track = 2131034902;
      public static int splash_gold_soft = 2131034903;
      public static int surface = 2131034904;
      public static int tabbar_line = 2131034911;
      public static int tag_sale_bg = 2131034912;
      public static int transparent = 2131034915;
      public static int up = 2131034916;
      public static int up_bg = 2131034917;
      public static int white = 2131034918;

      private color() {
      }
   }

   public static final class dimen {
      public static int add_image = 2131099729;
      public static int auth_logo = 2131099731;
      public static int auth_logo_sm = 2131099732;
      public static int auth_pad = 2131099733;
      public static int avatar = 2131099734;
      public static int btn_height = 2131099735;
      public static int btn_height_sm = 2131099736;
      public static int card_margin = 2131099737;
      public static int chg_height = 2131099741;
      public static int chip_height = 2131099742;
      public static int header_logo = 2131099805;
      public static int icon_btn = 2131099813;
      public static int input_height = 2131099814;
      public static int input_height_form = 2131099815;
      public static int list_gap = 2131099819;
      public static int menu_icon = 2131100239;
      public static int page_pad = 2131100452;
      public static int pill_height = 2131100453;
      public static int qmark_size = 2131100454;
      public static int r_btn_sm = 2131100455;
      public static int r_chg = 2131100456;
      public static int r_chip = 2131100457;
      public static int r_icon = 2131100458;
      public static int r_lg = 2131100459;
      public static int r_logo_auth = 2131100460;
      public static int r_logo_splash = 2131100461;
      public static int r_md = 2131100462;
      public static int r_menu_icon = 2131100463;
      public static int r_pill = 2131100464;
      public static int r_qmark = 2131100465;
      public static int r_sm = 2131100466;
      public static int r_tag = 2131100467;
      public static int r_xl = 2131100468;
      public static int seg_height = 2131100469;
      public static int seg_height_sm = 2131100470;
      public static int seg_pad = 2131100471;
      public static int space_10 = 2131100472;
      public static int space_12 = 2131100473;
      public static int space_14 = 2131100474;
      public static int space_16 = 2131100475;
      public static int space_18 = 2131100476;
      public static int space_20 = 2131100477;
      public static int space_22 = 2131100478;
      public static int space_24 = 2131100479;
      public static int space_28 = 2131100480;
      public static int space_4 = 2131100481;
      public static int space_6 = 2131100482;
      public static int space_8 = 2131100483;
      public static int splash_logo = 2131100484;
      public static int tab_icon = 2131100485;
      public static int tabbar_height = 2131100486;
      public static int text_auth_title = 2131100487;
      public static int text_aux = 2131100488;
      public static int text_body = 2131100489;
      public static int text_btn = 2131100490;
      public static int text_chg = 2131100491;
      public static int text_help = 2131100492;
      public static int text_page_title = 2131100493;
      public static int text_price = 2131100494;
      public static int text_price_lg = 2131100495;
      public static int text_price_sum = 2131100496;
      public static int text_section = 2131100497;
      public static int text_splash = 2131100498;
      public static int text_tab = 2131100499;

      private dimen() {
      }
   }

   public static final class drawable {
      public static int bg_banner = 2131165305;
      public static int bg_btn_call = 2131165306;
      public static int bg_btn_danger = 2131165307;
      public static int bg_btn_ghost = 2131165308;
      public static int bg_btn_gold = 2131165309;
      public static int bg_btn_navy = 2131165310;
      public static int bg_btn_text = 2131165311;
      public static int bg_card = 2131165312;
      public static int bg_card_flat = 2131165313;
      public static int bg_chg_down = 2131165314;
      public static int bg_chg_flat = 2131165315;
      public static int bg_chg_up = 2131165316;
      public static int bg_chip = 2131165317;
      public static int bg_chip_on = 2131165318;
      public static int bg_dash_add = 2131165319;
      public static int bg_icon_btn_dark = 2131165320;
      public static int bg_icon_btn_light = 2131165321;
      public static int bg_input = 2131165322;
      public static int bg_input_error = 2131165323;
      public static int bg_logo_shadow = 2131165324;
      public static int bg_menu_icon = 2131165325;
      public static int bg_menu_icon_danger = 2131165326;
      public static int bg_modal = 2131165327;
      public static int bg_pill = 2131165328;
      public static int bg_pill_on = 2131165329;
      public static int bg_qmark = 2131165330;
      public static int bg_seg_track = 2131165331;
      public static int bg_splash = 2131165332;
      public static int bg_tab_selected = 2131165333;
      public static int bg_tab_unselected = 2131165334;
      public static int bg_tabbar = 2131165335;
      public static int bg_tag_down = 2131165336;
      public static int bg_tag_gold = 2131165337;
      public static int bg_tag_line = 2131165338;
      public static int bg_tag_navy = 2131165339;
      public static int bg_tag_sale = 2131165340;
      public static int bg_tag_up = 2131165341;
      public static int ic_back = 2131165356;
      public static int ic_building = 2131165357;
      public static int ic_cam = 2131165358;
      public static int ic_chat = 2131165359;
      public static int ic_check = 2131165360;
      public static int ic_chevron = 2131165361;
      public static int ic_clock = 2131165363;
      public static int ic_doc = 2131165365;
      public static int ic_eye = 2131165366;
      public static int ic_eye_off = 2131165367;
      public static int ic_grid_analysis = 2131165368;
      public static int ic_grid_futures = 2131165369;
      public static int ic_grid_news = 2131165370;
      public static int ic_grid_supply = 2131165371;
      public static int ic_grid_tender = 2131165372;
      public static int ic_info = 2131165373;
      public static int ic_key = 2131165374;
      public static int ic_nav_home = 2131165383;
      public static int ic_nav_me = 2131165384;
      public static int ic_nav_price = 2131165385;
      public static int ic_nav_publish = 2131165386;
      public static int ic_nav_scrap = 2131165387;
      public static int ic_phone = 2131165388;
      public static int ic_pin = 2131165389;
      public static int ic_refresh = 2131165390;
      public static int ic_search = 2131165391;
      public static int ic_shield = 2131165393;
      public static int ic_star = 2131165394;
      public static int ic_star_fill = 2131165395;
      public static int ic_trash = 2131165396;
      public static int ic_user = 2131165397;
      public static int news_aluminum = 2131165457;
      public static int news_brass = 2131165458;
      public static int news_chart = 2131165459;
      public static int news_company = 2131165460;
      public static int news_copper = 2131165461;
      public static int news_export = 2131165462;
      public static int news_factory = 2131165463;
      public static int news_ingot = 2131165464;
      public static int news_market = 2131165465;
      public static int news_nickel = 2131165466;
      public static int news_policy = 2131165467;
      public static int news_policy2 = 2131165468;
      public static int news_recycle = 2131165469;
      public static int news_scrap = 2131165470;
      public static int news_stainless = 2131165471;
      public static int news_steel = 2131165472;
      public static int news_tender = 2131165473;
      public static int news_truck = 2131165474;
      public static int news_warehouse = 2131165475;
      public static int news_zinc = 2131165476;
      public static int splash_logo = 2131165489;

      private drawable() {
      }
   }

   public static final class id {
      public static int banner = 2131230807;
      public static int bottom_bar = 2131230815;
      public static int bottom_wrap = 2131230816;
      public static int btn_eye = 2131230821;
      public static int btn_login = 2131230822;
      public static int et_company = 2131230903;
      public static int et_contact = 2131230904;
      public static int et_credit = 2131230905;
      public static int et_password = 2131230906;
      public static int et_phone = 2131230907;
      public static int et_position = 2131230908;
      public static int fragment_container = 2131230926;
      public static int iv_logo = 2131230958;
      public static int iv_news = 2131230959;
      public static int metal_list = 2131230999;
      public static int nav_home = 2131231033;
      public static int nav_news = 2131231034;
      public static int nav_price = 2131231035;
      public static int nav_profile = 2131231036;
      public static int nav_publish = 2131231037;
      public static int news_list = 2131231048;
      public static int section_company = 2131231125;
      public static int tab_bar = 2131231168;
      public static int tab_login = 2131231169;
      public static int tab_register = 2131231170;
      public static int tv_account_help = 2131231216;
      public static int tv_banner_sub = 2131231217;
      public static int tv_banner_tag = 2131231218;
      public static int tv_banner_title = 2131231219;
      public static int tv_change = 2131231220;
      public static int tv_hint = 2131231221;
      public static int tv_icon = 2131231222;
      public static int tv_metal_header = 2131231223;
      public static int tv_name = 2131231224;
      public static int tv_news_meta = 2131231225;
      public static int tv_news_title = 2131231226;
      public static int tv_password_help = 2131231227;
      public static int tv_price = 2131231228;
      public static int tv_sub = 2131231229;
      public static int tv_subtitle = 2131231230;
      public static int tv_title = 2131231231;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_login = 2131427356;
      public static int activity_main = 2131427357;
      public static int fragment_home = 2131427374;
      public static int item_metal = 2131427375;
      public static int item_news = 2131427376;

      private layout() {
      }
   }

   public static final class menu {
      public static int bottom_nav = 2131558400;

      private menu() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131623936;
      public static int ic_launcher_round = 2131623937;

      private mipmap() {
      }
   }

   public static final class style {
      public static int Theme_ZenreVo = 2131821095;
      public static int Theme_ZenreVo_Navy = 2131821096;
      public static int Theme_ZenreVo_Splash = 2131821097;

      private style() {
      }
   }
}
