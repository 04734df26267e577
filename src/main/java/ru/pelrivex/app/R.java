package ru.pelrivex.app;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int launcher_background = 2130968628;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_foreground = 2131099748;
        public static int ic_stat_translation = 2131099749;
        public static int ic_swap_arrows = 2131099750;
    }

    public static final class font {

        private font() {}

        public static int nunito_variable = 2131165184;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131558428;
        public static int auth_subtitle = 2131558429;
        public static int back_to_login = 2131558430;
        public static int btn_add = 2131558431;
        public static int btn_done = 2131558432;
        public static int change_password = 2131558438;
        public static int close = 2131558439;
        public static int collapsed = 2131558440;
        public static int connect_headphones = 2131558442;
        public static int connect_headphones_hint = 2131558443;
        public static int conversation_mode = 2131558444;
        public static int current_password = 2131558445;
        public static int download_update = 2131558448;
        public static int error_approval_pending = 2131558450;
        public static int error_auth_required = 2131558451;
        public static int error_current_password = 2131558452;
        public static int error_invalid_credentials = 2131558453;
        public static int error_microphone = 2131558454;
        public static int error_network = 2131558455;
        public static int error_password_length = 2131558456;
        public static int error_passwords_mismatch = 2131558457;
        public static int error_request_failed = 2131558458;
        public static int error_too_many_attempts = 2131558459;
        public static int error_translation = 2131558460;
        public static int error_username_characters = 2131558461;
        public static int error_username_length = 2131558462;
        public static int error_username_registered = 2131558463;
        public static int expanded = 2131558433;
        public static int first_language = 2131558464;
        public static int grid = 2131558434;
        public static int hide_password = 2131558465;
        public static int language_en = 2131558468;
        public static int language_ru = 2131558469;
        public static int language_vi = 2131558470;
        public static int left_ear = 2131558471;
        public static int login_action = 2131558472;
        public static int login_tab = 2131558473;
        public static int logout = 2131558474;
        public static int mode_single_speaker = 2131558532;
        public static int mode_two_phones = 2131558533;
        public static int mode_two_speakers = 2131558534;
        public static int new_password = 2131558536;
        public static int password = 2131558538;
        public static int password_changed_login_again = 2131558539;
        public static int pending_message = 2131558540;
        public static int phone_audio_route = 2131558541;
        public static int phone_pair_camera_permission = 2131558542;
        public static int phone_pair_invalid_qr = 2131558543;
        public static int phone_pair_qr_hint = 2131558544;
        public static int phone_pair_scan_qr = 2131558545;
        public static int phone_pair_show_qr = 2131558546;
        public static int phone_pair_title = 2131558547;
        public static int phone_room_connect_phone = 2131558548;
        public static int phone_room_connect_second_phone = 2131558549;
        public static int phone_room_connecting = 2131558550;
        public static int phone_room_peer_waiting_start = 2131558551;
        public static int phone_room_ready = 2131558552;
        public static int phone_room_start = 2131558553;
        public static int phone_room_translation_active = 2131558554;
        public static int phone_room_waiting_peer_headphones = 2131558555;
        public static int phone_room_waiting_start = 2131558556;
        public static int qr_code = 2131558557;
        public static int register_action = 2131558560;
        public static int register_tab = 2131558561;
        public static int repeat_password = 2131558562;
        public static int request_received = 2131558563;
        public static int right_ear = 2131558564;
        public static int save_password = 2131558565;
        public static int second_language = 2131558567;
        public static int settings = 2131558569;
        public static int share = 2131558570;
        public static int share_app = 2131558571;
        public static int share_message_en = 2131558572;
        public static int share_message_ru = 2131558573;
        public static int share_message_vi = 2131558574;
        public static int shell_play = 2131558435;
        public static int show_password = 2131558575;
        public static int source_language = 2131558576;
        public static int splash_tagline = 2131558577;
        public static int start_translation = 2131558578;
        public static int stop = 2131558583;
        public static int swap_ears = 2131558584;
        public static int swap_languages = 2131558585;
        public static int tabs_tab_presets = 2131558586;
        public static int tabs_tab_settings = 2131558587;
        public static int tabs_tab_subs = 2131558588;
        public static int theme = 2131558589;
        public static int theme_day = 2131558590;
        public static int theme_night = 2131558591;
        public static int theme_system = 2131558592;
        public static int transcript_font_size = 2131558595;
        public static int transcription = 2131558596;
        public static int transcription_disabled_status = 2131558597;
        public static int transcription_hint = 2131558598;
        public static int translate_to = 2131558599;
        public static int translation_service_active = 2131558600;
        public static int translation_service_channel = 2131558601;
        public static int update_required_message = 2131558602;
        public static int update_required_title = 2131558603;
        public static int username = 2131558604;
        public static int voice_speed = 2131558605;
        public static int waiting_speech = 2131558606;
        public static int welcome = 2131558607;
    }

    public static final class style {

        private style() {}

        public static int Theme_PelriVex = 2131624206;
    }
}
