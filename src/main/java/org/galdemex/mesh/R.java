package org.galdemex.mesh;

public final class R {
  private R() {}

  public static final class array {
    public static int site_categories = 2130903040;

    private array() {}
  }

  public static final class color {
    public static int amber = 2131099675;
    public static int amber_dark = 2131099676;
    public static int bg = 2131099683;
    public static int bubble_in = 2131099690;
    public static int card = 2131099695;
    public static int card2 = 2131099696;
    public static int dim = 2131099739;
    public static int dim2 = 2131099740;
    public static int ink = 2131099751;
    public static int line = 2131099752;
    public static int ok = 2131100409;
    public static int surface2 = 2131100424;
    public static int txt = 2131100433;
    public static int white = 2131100434;

    private color() {}
  }

  public static final class drawable {
    public static int btn_send = 2131230849;
    public static int bubble_in = 2131230850;
    public static int bubble_out = 2131230851;
    public static int ic_launcher = 2131230867;
    public static int input_bg = 2131230877;
    public static int pill = 2131230950;

    private drawable() {}
  }

  public static final class id {
    public static int backBtn = 2131296343;
    public static int body = 2131296350;
    public static int btnActivate = 2131296356;
    public static int btnBack = 2131296357;
    public static int btnCancelEdit = 2131296358;
    public static int btnCreate = 2131296359;
    public static int btnDelete = 2131296360;
    public static int btnEdit = 2131296361;
    public static int btnFiles = 2131296362;
    public static int btnMe = 2131296363;
    public static int btnOpen = 2131296364;
    public static int btnPeers = 2131296365;
    public static int btnPublish = 2131296366;
    public static int btnReceiveFile = 2131296367;
    public static int btnReset = 2131296368;
    public static int btnSend = 2131296369;
    public static int btnSendFile = 2131296370;
    public static int btnShare = 2131296371;
    public static int btnShare2 = 2131296372;
    public static int btnWeb = 2131296373;
    public static int bubble = 2131296374;
    public static int chatArea = 2131296388;
    public static int editBody = 2131296449;
    public static int editCategory = 2131296450;
    public static int editState = 2131296451;
    public static int editTitle = 2131296452;
    public static int emptyHint = 2131296457;
    public static int input = 2131296508;
    public static int list = 2131296524;
    public static int listEmpty = 2131296525;
    public static int listState = 2131296527;
    public static int mesh = 2131296555;
    public static int meshCaption = 2131296556;
    public static int meshSub = 2131296557;
    public static int meta = 2131296559;
    public static int mineActions = 2131296561;
    public static int peersBox = 2131296642;
    public static int peersLabel = 2131296643;
    public static int permHint = 2131296645;
    public static int permPanel = 2131296646;
    public static int pickRow = 2131296647;
    public static int progress = 2131296653;
    public static int progressText = 2131296654;
    public static int recycler = 2131296660;
    public static int screenSub = 2131296674;
    public static int screenTitle = 2131296675;
    public static int sender = 2131296694;
    public static int siteMeta = 2131296702;
    public static int siteTitle = 2131296703;
    public static int status = 2131296730;
    public static int statusPill = 2131296731;
    public static int viewBody = 2131296792;
    public static int viewFingerprint = 2131296793;
    public static int viewMeta = 2131296794;
    public static int viewState = 2131296795;
    public static int viewTitle = 2131296796;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131492892;
    public static int activity_mesh = 2131492893;
    public static int activity_transfer = 2131492894;
    public static int activity_web = 2131492895;
    public static int item_message = 2131492914;
    public static int item_site = 2131492915;

    private layout() {}
  }

  public static final class plurals {
    public static int hops_stamp = 2131623936;
    public static int mesh_count = 2131623937;
    public static int notif_connected = 2131623939;
    public static int status_peers = 2131623940;

    private plurals() {}
  }

  public static final class string {
    public static int action_files = 2131689499;
    public static int action_me = 2131689500;
    public static int action_peers = 2131689501;
    public static int action_share = 2131689502;
    public static int action_web = 2131689503;
    public static int app_name = 2131689505;
    public static int author_fp = 2131689507;
    public static int back_to_chat = 2131689508;
    public static int battery_huawei = 2131689509;
    public static int battery_msg = 2131689510;
    public static int battery_ok = 2131689511;
    public static int battery_oppo = 2131689512;
    public static int battery_settings = 2131689513;
    public static int battery_title = 2131689514;
    public static int battery_xiaomi = 2131689515;
    public static int btn_activate = 2131689522;
    public static int btn_create_page = 2131689523;
    public static int btn_open_received = 2131689524;
    public static int btn_publish = 2131689525;
    public static int btn_receive_file = 2131689526;
    public static int btn_restart = 2131689527;
    public static int btn_save_changes = 2131689528;
    public static int btn_send_file = 2131689529;
    public static int btn_share_neighbor = 2131689530;
    public static int cancel = 2131689538;
    public static int cd_send = 2131689539;
    public static int changes_saved = 2131689540;
    public static int channel_mesh = 2131689541;
    public static int channel_mesh_desc = 2131689542;
    public static int channel_msgs = 2131689543;
    public static int channel_msgs_desc = 2131689544;
    public static int choose_recipient = 2131689548;
    public static int close = 2131689550;
    public static int default_nick = 2131689551;
    public static int delete_action = 2131689552;
    public static int delete_confirm = 2131689553;
    public static int delete_msg = 2131689554;
    public static int delete_title = 2131689555;
    public static int dm_hint = 2131689556;
    public static int dm_sent = 2131689557;
    public static int dm_title = 2131689558;
    public static int done_received = 2131689559;
    public static int done_sent = 2131689560;
    public static int edit_action = 2131689561;
    public static int edit_format_hint = 2131689562;
    public static int edit_hint_body = 2131689563;
    public static int edit_hint_title = 2131689564;
    public static int edit_label_category = 2131689565;
    public static int edit_label_content = 2131689566;
    public static int edit_label_title = 2131689567;
    public static int edit_page = 2131689568;
    public static int empty_hint = 2131689569;
    public static int files_footer = 2131689575;
    public static int files_intro = 2131689576;
    public static int files_title = 2131689577;
    public static int input_hint = 2131689580;
    public static int longrange_suffix = 2131689582;
    public static int main_headline = 2131689599;
    public static int main_intro = 2131689600;
    public static int main_perm_hint = 2131689601;
    public static int me_label = 2131689624;
    public static int me_msg = 2131689625;
    public static int me_save = 2131689626;
    public static int me_saved = 2131689627;
    public static int me_title = 2131689628;
    public static int me_to = 2131689629;
    public static int mesh_caption = 2131689630;
    public static int mesh_empty = 2131689631;
    public static int mesh_sub = 2131689632;
    public static int mesh_tap_hint = 2131689633;
    public static int mesh_title = 2131689634;
    public static int meta_by = 2131689635;
    public static int meta_delivered = 2131689636;
    public static int meta_sent = 2131689637;
    public static int meta_you = 2131689638;
    public static int mute_user = 2131689701;
    public static int muted_toast = 2131689702;
    public static int need_title = 2131689703;
    public static int neighbor = 2131689704;
    public static int neighbor_short = 2131689705;
    public static int new_page = 2131689706;
    public static int no_wifi_direct = 2131689707;
    public static int notif_active = 2131689708;
    public static int notif_dm_text = 2131689709;
    public static int notif_dm_title = 2131689710;
    public static int notif_public_title = 2131689711;
    public static int notif_searching = 2131689712;
    public static int open_failed = 2131689713;
    public static int open_with = 2131689714;
    public static int page_deleted = 2131689715;
    public static int page_deleted_toast = 2131689716;
    public static int page_not_arrived = 2131689717;
    public static int page_published = 2131689718;
    public static int page_title = 2131689719;
    public static int peers_none_msg = 2131689725;
    public static int peers_none_title = 2131689726;
    public static int peers_share_app = 2131689727;
    public static int peers_title = 2131689728;
    public static int progress_of = 2131689729;
    public static int publish_failed = 2131689730;
    public static int publish_sub = 2131689731;
    public static int send = 2131689736;
    public static int share_failed = 2131689737;
    public static int share_via = 2131689738;
    public static int status_off = 2131689742;
    public static int status_searching = 2131689743;
    public static int time_d = 2131689744;
    public static int time_h = 2131689745;
    public static int time_min = 2131689746;
    public static int time_now = 2131689747;
    public static int toast_bt_manual = 2131689748;
    public static int toast_bt_on = 2131689749;
    public static int toast_bt_perm = 2131689750;
    public static int toast_no_bt = 2131689751;
    public static int toast_wifi_perm = 2131689752;
    public static int turbo_bad_file = 2131689753;
    public static int turbo_connect_failed = 2131689754;
    public static int turbo_connecting = 2131689755;
    public static int turbo_group_failed = 2131689756;
    public static int turbo_interrupted = 2131689757;
    public static int turbo_no_conn = 2131689758;
    public static int turbo_perm = 2131689759;
    public static int turbo_perm_loc = 2131689760;
    public static int turbo_phone = 2131689761;
    public static int turbo_preparing = 2131689762;
    public static int turbo_ready = 2131689763;
    public static int turbo_search_failed = 2131689764;
    public static int turbo_searching = 2131689765;
    public static int turbo_transferring = 2131689766;
    public static int turbo_wifi_unavailable = 2131689767;
    public static int unmute_user = 2131689768;
    public static int unmuted_toast = 2131689769;
    public static int voice_missing = 2131689770;
    public static int voice_note_secs = 2131689771;
    public static int voice_play = 2131689772;
    public static int voice_play_error = 2131689773;
    public static int voice_playing = 2131689774;
    public static int web_empty = 2131689775;
    public static int web_sub = 2131689776;
    public static int web_sub_back = 2131689777;
    public static int web_title = 2131689778;
    public static int wifi_on_msg = 2131689779;
    public static int wifi_on_title = 2131689780;
    public static int wifi_open_settings = 2131689781;

    private string() {}
  }

  public static final class style {
    public static int Theme_Galdemex = 2131755553;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    private xml() {}
  }
}
