package com.ralrero.telcoaio.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon = 2130968576;
        public static int probe_world_land = 2130968596;
    }

    public static final class id {
        private id() {
        }

        public static int widget_ip = 2131034203;
        public static int widget_refresh = 2131034204;
        public static int widget_root = 2131034205;
        public static int widget_status = 2131034206;
    }

    public static final class layout {
        private layout() {
        }

        public static int public_ip_widget = 2131165193;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int launcher = 2131230720;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131361792;
    }

    public static final class string {
        private string() {
        }

        public static int about = 2131296256;
        public static int add_favorite = 2131296257;
        public static int address = 2131296258;
        public static int app_name = 2131296260;
        public static int auto_refresh = 2131296261;
        public static int back = 2131296263;
        public static int bad_ports = 2131296264;
        public static int bad_service = 2131296265;
        public static int broadcast = 2131296266;
        public static int cancel = 2131296274;
        public static int cancelled = 2131296275;
        public static int certificate = 2131296276;
        public static int check_all = 2131296277;
        public static int cidr = 2131296278;
        public static int cipher = 2131296279;
        public static int clear = 2131296280;
        public static int clear_history = 2131296281;
        public static int confirm_clear = 2131296284;
        public static int copied = 2131296285;
        public static int copy = 2131296286;
        public static int desc_bonjour = 2131296289;
        public static int desc_global_ping = 2131296290;
        public static int desc_lan_scan = 2131296291;
        public static int desc_mtr = 2131296292;
        public static int desc_network_info = 2131296293;
        public static int desc_network_watch = 2131296294;
        public static int desc_ping = 2131296295;
        public static int desc_ping_sweep = 2131296296;
        public static int desc_port_scan = 2131296297;
        public static int desc_service_monitor = 2131296298;
        public static int desc_speed_test = 2131296299;
        public static int desc_traceroute = 2131296300;
        public static int desc_wol = 2131296301;
        public static int dns = 2131296302;
        public static int dns_no_answer = 2131296303;
        public static int dns_status = 2131296304;
        public static int domain = 2131296305;
        public static int duplicate_service = 2131296307;
        public static int duration = 2131296308;
        public static int empty_history = 2131296309;
        public static int feedback_email = 2131296310;
        public static int feedback_failed = 2131296311;
        public static int feedback_message = 2131296312;
        public static int feedback_meta = 2131296313;
        public static int feedback_sent = 2131296314;
        public static int feedback_via_mail = 2131296315;
        public static int filter_tools = 2131296316;
        public static int first_host = 2131296317;
        public static int give_feedback = 2131296318;
        public static int headers = 2131296319;
        public static int history = 2131296320;
        public static int host = 2131296321;
        public static int http = 2131296322;
        public static int http_detail = 2131296323;
        public static int http_status = 2131296324;
        public static int interval = 2131296327;
        public static int invalid_domain = 2131296328;
        public static int invalid_host = 2131296329;
        public static int invalid_ip = 2131296330;
        public static int invalid_response = 2131296331;
        public static int invalid_subnet = 2131296332;
        public static int invalid_url = 2131296333;
        public static int issuer = 2131296334;
        public static int lan_active = 2131296335;
        public static int lan_addresses = 2131296336;
        public static int lan_alert_denied = 2131296337;
        public static int lan_alerts = 2131296338;
        public static int lan_baseline_saved = 2131296339;
        public static int lan_baseline_stamp = 2131296340;
        public static int lan_broadcast = 2131296341;
        public static int lan_bssid = 2131296342;
        public static int lan_cellular = 2131296343;
        public static int lan_common_types = 2131296344;
        public static int lan_count = 2131296345;
        public static int lan_count_done = 2131296346;
        public static int lan_cpu = 2131296347;
        public static int lan_delete = 2131296348;
        public static int lan_device = 2131296349;
        public static int lan_device_name = 2131296350;
        public static int lan_disconnected = 2131296351;
        public static int lan_discover = 2131296352;
        public static int lan_discover_help = 2131296353;
        public static int lan_dns = 2131296354;
        public static int lan_edit = 2131296355;
        public static int lan_first = 2131296356;
        public static int lan_frequency = 2131296357;
        public static int lan_gateways = 2131296358;
        public static int lan_get_public = 2131296359;
        public static int lan_hosts_stamp = 2131296360;
        public static int lan_interface = 2131296361;
        public static int lan_interfaces = 2131296362;
        public static int lan_invalid_range = 2131296363;
        public static int lan_invalid_save = 2131296364;
        public static int lan_invalid_service = 2131296365;
        public static int lan_invalid_wake = 2131296366;
        public static int lan_inventory_help = 2131296367;
        public static int lan_mac = 2131296368;
        public static int lan_memory = 2131296369;
        public static int lan_move_up = 2131296370;
        public static int lan_mtu = 2131296371;
        public static int lan_network_changed = 2131296372;
        public static int lan_new_hosts = 2131296373;
        public static int lan_no_reply = 2131296374;
        public static int lan_note = 2131296375;
        public static int lan_nsd_error = 2131296376;
        public static int lan_nsd_timeout = 2131296377;
        public static int lan_online = 2131296378;
        public static int lan_port = 2131296379;
        public static int lan_private_dns = 2131296380;
        public static int lan_profile = 2131296381;
        public static int lan_require_private = 2131296382;
        public static int lan_require_wifi = 2131296383;
        public static int lan_responded = 2131296384;
        public static int lan_responses = 2131296385;
        public static int lan_save_baseline = 2131296386;
        public static int lan_save_device = 2131296387;
        public static int lan_save_label = 2131296388;
        public static int lan_saved_devices = 2131296389;
        public static int lan_screen = 2131296390;
        public static int lan_send = 2131296391;
        public static int lan_service_type = 2131296392;
        public static int lan_services_count = 2131296393;
        public static int lan_signal = 2131296394;
        public static int lan_space = 2131296395;
        public static int lan_speed = 2131296396;
        public static int lan_ssid = 2131296397;
        public static int lan_status = 2131296398;
        public static int lan_storage = 2131296399;
        public static int lan_sweep_help = 2131296400;
        public static int lan_sweep_run = 2131296401;
        public static int lan_transport = 2131296402;
        public static int lan_undo = 2131296403;
        public static int lan_unvalidated = 2131296404;
        public static int lan_wake_help = 2131296405;
        public static int lan_watch_added = 2131296406;
        public static int lan_watch_help = 2131296407;
        public static int lan_watch_hosts = 2131296408;
        public static int lan_watch_ip_help = 2131296409;
        public static int lan_watch_missing = 2131296410;
        public static int lan_watch_services = 2131296411;
        public static int lan_wifi_details = 2131296412;
        public static int lan_wifi_unavailable = 2131296413;
        public static int lan_wol_sent = 2131296414;
        public static int last_host = 2131296415;
        public static int lookup_address_type = 2131296416;
        public static int lookup_benchmark = 2131296417;
        public static int lookup_benchmark_detail = 2131296418;
        public static int lookup_benchmark_times = 2131296419;
        public static int lookup_body_limit = 2131296420;
        public static int lookup_country = 2131296421;
        public static int lookup_custom_dns = 2131296422;
        public static int lookup_default_routes = 2131296423;
        public static int lookup_dns_detail = 2131296424;
        public static int lookup_entities = 2131296425;
        public static int lookup_events = 2131296426;
        public static int lookup_failed = 2131296427;
        public static int lookup_geo_source = 2131296428;
        public static int lookup_geo_unavailable = 2131296429;
        public static int lookup_global_v6 = 2131296430;
        public static int lookup_handle = 2131296431;
        public static int lookup_invalid_registry = 2131296432;
        public static int lookup_invalid_resolver = 2131296433;
        public static int lookup_ip_class = 2131296434;
        public static int lookup_ipv4_addresses = 2131296435;
        public static int lookup_ipv6 = 2131296436;
        public static int lookup_ipv6_detail = 2131296437;
        public static int lookup_name = 2131296438;
        public static int lookup_nameservers = 2131296439;
        public static int lookup_no = 2131296440;
        public static int lookup_no_registry = 2131296441;
        public static int lookup_none = 2131296442;
        public static int lookup_offline = 2131296443;
        public static int lookup_org = 2131296444;
        public static int lookup_phases = 2131296445;
        public static int lookup_platform_nat64 = 2131296446;
        public static int lookup_preview = 2131296447;
        public static int lookup_public = 2131296448;
        public static int lookup_public_detail = 2131296449;
        public static int lookup_range = 2131296450;
        public static int lookup_reachable = 2131296451;
        public static int lookup_received = 2131296452;
        public static int lookup_region = 2131296453;
        public static int lookup_registry_input = 2131296454;
        public static int lookup_remaining_days = 2131296455;
        public static int lookup_reserved = 2131296456;
        public static int lookup_resolver = 2131296457;
        public static int lookup_resolver_hint = 2131296458;
        public static int lookup_reverse_detail = 2131296459;
        public static int lookup_serial = 2131296460;
        public static int lookup_status = 2131296461;
        public static int lookup_verified = 2131296462;
        public static int lookup_whois = 2131296463;
        public static int lookup_whois_detail = 2131296464;
        public static int lookup_wildcard = 2131296465;
        public static int lookup_yes = 2131296466;
        public static int mask = 2131296533;
        public static int method = 2131296534;
        public static int move_down = 2131296535;
        public static int move_up = 2131296536;
        public static int network = 2131296538;
        public static int network_error = 2131296539;
        public static int no_headers = 2131296540;
        public static int no_matches = 2131296541;
        public static int not_after = 2131296542;
        public static int not_before = 2131296543;
        public static int open_web = 2131296545;
        public static int permissions = 2131296546;
        public static int port_error = 2131296547;
        public static int port_open = 2131296548;
        public static int port_refused = 2131296549;
        public static int port_unknown = 2131296550;
        public static int ports = 2131296551;
        public static int privacy = 2131296552;
        public static int probe_bloat = 2131296553;
        public static int probe_chart = 2131296554;
        public static int probe_continuous = 2131296555;
        public static int probe_destination = 2131296556;
        public static int probe_down = 2131296557;
        public static int probe_failed = 2131296558;
        public static int probe_finished = 2131296559;
        public static int probe_five = 2131296560;
        public static int probe_geo = 2131296561;
        public static int probe_global_note = 2131296562;
        public static int probe_idle = 2131296563;
        public static int probe_jitter = 2131296564;
        public static int probe_loss = 2131296565;
        public static int probe_map = 2131296566;
        public static int probe_mtr_note = 2131296567;
        public static int probe_no_geo = 2131296568;
        public static int probe_no_reply = 2131296569;
        public static int probe_offline = 2131296570;
        public static int probe_pending = 2131296571;
        public static int probe_ping_note = 2131296572;
        public static int probe_quality = 2131296573;
        public static int probe_range = 2131296574;
        public static int probe_remote_failed = 2131296575;
        public static int probe_request_loss = 2131296576;
        public static int probe_sample_count = 2131296577;
        public static int probe_snapshot = 2131296578;
        public static int probe_speed_note = 2131296579;
        public static int probe_target = 2131296580;
        public static int probe_trace_note = 2131296581;
        public static int probe_two_min = 2131296582;
        public static int probe_unreachable = 2131296583;
        public static int probe_up = 2131296584;
        public static int protocol = 2131296585;
        public static int provider = 2131296586;
        public static int public_ip = 2131296587;
        public static int recent_targets = 2131296590;
        public static int record_type = 2131296591;
        public static int redirects = 2131296592;
        public static int remove_favorite = 2131296593;
        public static int reopen_tool = 2131296594;
        public static int report = 2131296595;
        public static int request_redirects = 2131296596;
        public static int reset_details = 2131296597;
        public static int reset_saved = 2131296598;
        public static int response = 2131296599;
        public static int result = 2131296600;
        public static int reverse = 2131296601;
        public static int route_bonjour = 2131296602;
        public static int route_global_ping = 2131296603;
        public static int route_lan_scan = 2131296604;
        public static int route_mtr = 2131296605;
        public static int route_network_info = 2131296606;
        public static int route_network_watch = 2131296607;
        public static int route_ping = 2131296608;
        public static int route_ping_sweep = 2131296609;
        public static int route_port_scan = 2131296610;
        public static int route_service_monitor = 2131296611;
        public static int route_speed_test = 2131296612;
        public static int route_traceroute = 2131296613;
        public static int route_wol = 2131296614;
        public static int run = 2131296615;
        public static int save_error = 2131296616;
        public static int save_file = 2131296617;
        public static int save_service = 2131296618;
        public static int saved_file = 2131296619;
        public static int select_tool = 2131296620;
        public static int server_error = 2131296622;
        public static int service_down = 2131296623;
        public static int service_hint = 2131296624;
        public static int service_name = 2131296625;
        public static int service_up = 2131296626;
        public static int service_url = 2131296627;
        public static int service_warning = 2131296628;
        public static int share = 2131296629;
        public static int subject = 2131296635;
        public static int subnet = 2131296636;
        public static int subnet_detail = 2131296637;
        public static int timeout = 2131296641;
        public static int tls = 2131296642;
        public static int tls_detail = 2131296643;
        public static int tls_error = 2131296644;
        public static int tools = 2131296645;
        public static int total = 2131296648;
        public static int unavailable_browser = 2131296649;
        public static int undo = 2131296650;
        public static int url = 2131296651;
        public static int usable = 2131296652;
        public static int web_tools = 2131296653;
        public static int widget_cell = 2131296654;
        public static int widget_description = 2131296655;
        public static int widget_failed = 2131296656;
        public static int widget_offline = 2131296657;
        public static int widget_refresh = 2131296658;
        public static int widget_seen = 2131296659;
        public static int widget_unchecked = 2131296660;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131492864;
        public static int ip_widget = 2131492865;
        public static int locales_config = 2131492866;
    }
}
