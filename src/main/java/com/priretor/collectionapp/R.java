package com.priretor.collectionapp;

public final class R {
    private R() {
    }

    public static final class array {
        public static final int adhoc_arrays = 2130903040;
        public static final int companies_array = 2130903041;
        public static final int paper_arrays = 2130903042;

        private array() {
        }
    }

    public static final class attr {
        public static final int maskSpecs_animationDuration = 2130772639;
        public static final int maskSpecs_dropOff = 2130772640;
        public static final int maskSpecs_intensity = 2130772641;
        public static final int maskSpecs_maskColor = 2130772642;
        public static final int maskSpecs_maskMode = 2130772643;
        public static final int maskSpecs_startDelayed = 2130772644;
        public static final int startAnimation = 2130772909;

        private attr() {
        }
    }

    public static final class color {
        public static final int a = 2131099648;
        public static final int black = 2131099682;
        public static final int black20 = 2131099683;
        public static final int black50 = 2131099684;
        public static final int black70 = 2131099685;
        public static final int blue = 2131099686;
        public static final int green = 2131099756;
        public static final int ic_launcher_background = 2131099759;
        public static final int indigo = 2131099760;
        public static final int primary = 2131100249;
        public static final int primary20 = 2131100250;
        public static final int primary50 = 2131100251;
        public static final int primary70 = 2131100252;
        public static final int primaryDark20 = 2131100253;
        public static final int primaryDark50 = 2131100254;
        public static final int primaryDark70 = 2131100255;
        public static final int primary_dark = 2131100256;
        public static final int primary_light = 2131100259;
        public static final int purple_200 = 2131100266;
        public static final int purple_500 = 2131100267;
        public static final int purple_700 = 2131100268;
        public static final int red = 2131100269;
        public static final int secondary = 2131100272;
        public static final int secondary_dark = 2131100273;
        public static final int secondary_light = 2131100274;
        public static final int teal_200 = 2131100285;
        public static final int teal_700 = 2131100286;
        public static final int white = 2131100291;
        public static final int white20 = 2131100292;
        public static final int white50 = 2131100293;
        public static final int white70 = 2131100294;
        public static final int yellow = 2131100295;

        private color() {
        }
    }

    public static final class drawable {
        public static final int baseline_add_circle_black_48dp = 2131230836;
        public static final int baseline_check_circle_outline_black_48dp = 2131230837;
        public static final int baseline_discount_black_48dp = 2131230838;
        public static final int baseline_expand_more_black_48dp = 2131230839;
        public static final int baseline_face_white_48 = 2131230840;
        public static final int baseline_logout_black_48 = 2131230841;
        public static final int baseline_menu_black_48 = 2131230842;
        public static final int baseline_print_black_48dp = 2131230843;
        public static final int baseline_search_black_48dp = 2131230844;
        public static final int baseline_settings_black_48dp = 2131230845;
        public static final int baseline_share_black_48dp = 2131230846;
        public static final int baseline_space_dashboard_black_48 = 2131230847;
        public static final int baseline_table_chart_black_48dp = 2131230848;
        public static final int chtc_app_logo = 2131230857;
        public static final int customer = 2131230877;
        public static final int dotted = 2131230883;
        public static final int ic_launcher_background = 2131230888;
        public static final int ic_launcher_foreground = 2131230889;
        public static final int image = 2131230897;
        public static final int info = 2131230898;
        public static final int no_image = 2131230955;
        public static final int outline_close_black_48 = 2131230968;
        public static final int outline_info_black_48dp = 2131230969;
        public static final int qr_code = 2131230970;

        private drawable() {
        }
    }

    public static final class id {
        public static final int about = 2131296270;
        public static final int add_hoc_card = 2131296328;
        public static final int add_payment_card = 2131296329;
        public static final int amount = 2131296337;
        public static final int bank = 2131296350;
        public static final int bank_name = 2131296351;
        public static final int bottom_frame = 2131296359;
        public static final int button_action = 2131296365;
        public static final int button_apply = 2131296366;
        public static final int button_cancel = 2131296367;
        public static final int button_close = 2131296368;
        public static final int button_confirm = 2131296369;
        public static final int button_info = 2131296370;
        public static final int button_select = 2131296371;
        public static final int button_signin = 2131296372;
        public static final int cancel_button = 2131296375;
        public static final int cheque_date = 2131296387;
        public static final int cheque_detail = 2131296388;
        public static final int cheque_no = 2131296389;
        public static final int collection_card = 2131296398;
        public static final int collection_date = 2131296399;
        public static final int collection_management = 2131296400;
        public static final int collection_month = 2131296401;
        public static final int collection_report = 2131296402;
        public static final int collection_target = 2131296403;
        public static final int collector_name = 2131296404;
        public static final int collector_signature = 2131296405;
        public static final int company = 2131296406;
        public static final int company_name = 2131296407;
        public static final int content_view = 2131296416;
        public static final int cover_frame = 2131296422;
        public static final int customer_code = 2131296427;
        public static final int customer_group = 2131296428;
        public static final int customer_list = 2131296429;
        public static final int customer_name = 2131296430;
        public static final int customer_search = 2131296431;
        public static final int dashboard = 2131296434;
        public static final int dialog_frame = 2131296449;
        public static final int discount_card = 2131296456;
        public static final int dismiss_button = 2131296458;
        public static final int doc_amt = 2131296459;
        public static final int doc_date = 2131296460;
        public static final int doc_no = 2131296461;
        public static final int doc_paid_amount = 2131296462;
        public static final int document_no = 2131296463;
        public static final int document_recycler_view = 2131296464;
        public static final int done_button = 2131296465;
        public static final int drawer = 2131296474;
        public static final int fragment_frame = 2131296505;
        public static final int gen = 2131296508;
        public static final int gen_title = 2131296509;
        public static final int header_year = 2131296521;
        public static final int imageView = 2131296535;
        public static final int item_amount = 2131296545;
        public static final int item_balance_amount = 2131296546;
        public static final int item_bank = 2131296547;
        public static final int item_bank_card = 2131296548;
        public static final int item_card = 2131296549;
        public static final int item_check_date = 2131296550;
        public static final int item_check_date_Card = 2131296551;
        public static final int item_check_no = 2131296552;
        public static final int item_check_no_card = 2131296553;
        public static final int item_customer_code = 2131296554;
        public static final int item_customer_name = 2131296555;
        public static final int item_date = 2131296556;
        public static final int item_description = 2131296557;
        public static final int item_discount = 2131296558;
        public static final int item_discount_perc = 2131296559;
        public static final int item_doc_no = 2131296560;
        public static final int item_document_amount = 2131296561;
        public static final int item_document_no = 2131296562;
        public static final int item_error = 2131296563;
        public static final int item_error_layout = 2131296564;
        public static final int item_gl_code = 2131296565;
        public static final int item_holder = 2131296566;
        public static final int item_index = 2131296567;
        public static final int item_name = 2131296568;
        public static final int item_pay_amount = 2131296569;
        public static final int item_payment_mode = 2131296570;
        public static final int item_recycler_view = 2131296571;
        public static final int item_ref = 2131296572;
        public static final int item_reference = 2131296573;
        public static final int item_reference_card = 2131296574;
        public static final int item_selected = 2131296575;
        public static final int item_topay_amount = 2131296576;
        public static final int item_type = 2131296578;
        public static final int item_year = 2131296579;
        public static final int login_card = 2131296593;
        public static final int logo = 2131296594;
        public static final int logout = 2131296595;
        public static final int logout_group = 2131296596;
        public static final int main_container = 2131296597;
        public static final int main_view = 2131296598;
        public static final int mainframe = 2131296599;
        public static final int make_payment_card = 2131296600;
        public static final int menu_button = 2131296624;
        public static final int multiple_customer = 2131296658;
        public static final int multiple_customer_card = 2131296659;
        public static final int multiply = 2131296660;
        public static final int navi = 2131296661;
        public static final int no_detail_frame = 2131296674;
        public static final int others = 2131296686;
        public static final int others_title = 2131296687;
        public static final int paper_size = 2131296692;
        public static final int password = 2131296698;
        public static final int payment_amount = 2131296702;
        public static final int payment_mode = 2131296703;
        public static final int payment_recycler_view = 2131296704;
        public static final int payment_type = 2131296705;
        public static final int print_card = 2131296713;
        public static final int printer_name = 2131296714;
        public static final int proceed_payment_card = 2131296715;
        public static final int profile_email = 2131296716;
        public static final int profile_image = 2131296717;
        public static final int profile_name = 2131296718;
        public static final int progress_bar = 2131296719;
        public static final int progress_indicator = 2131296722;
        public static final int qr_code_button = 2131296723;
        public static final int recycle_view = 2131296727;
        public static final int reference_no = 2131296728;
        public static final int registration_no = 2131296729;
        public static final int save_button = 2131296737;
        public static final int screen = 2131296742;
        public static final int search_button = 2131296750;
        public static final int select_button = 2131296758;
        public static final int selected_item_card = 2131296761;
        public static final int setting = 2131296763;
        public static final int share_card = 2131296764;
        public static final int signature = 2131296771;
        public static final int signature_clear_button = 2131296772;
        public static final int sm = 2131296777;
        public static final int src_atop = 2131296791;
        public static final int src_in = 2131296792;
        public static final int temp_amount = 2131296820;
        public static final int title = 2131296839;
        public static final int total_amount = 2131296845;
        public static final int total_collection = 2131296846;
        public static final int total_collection_unhanded = 2131296847;
        public static final int total_customer_selected = 2131296848;
        public static final int total_discount_amount = 2131296849;
        public static final int total_payment = 2131296850;
        public static final int total_selected_item = 2131296851;
        public static final int username = 2131296866;
        public static final int year = 2131296887;

        private id() {
        }
    }

    public static final class integer {
        public static final int a_margin_center_3 = 2131361792;
        public static final int a_margin_center_4 = 2131361793;
        public static final int a_margin_left_1 = 2131361794;
        public static final int a_margin_left_2 = 2131361795;
        public static final int a_margin_left_3 = 2131361796;
        public static final int a_margin_left_4 = 2131361797;
        public static final int a_margin_right_1 = 2131361798;
        public static final int a_margin_right_2 = 2131361799;
        public static final int a_margin_right_3 = 2131361800;
        public static final int a_margin_right_4 = 2131361801;
        public static final int a_printer_full_length = 2131361802;
        public static final int b_margin_center_3 = 2131361806;
        public static final int b_margin_center_4 = 2131361807;
        public static final int b_margin_left_1 = 2131361808;
        public static final int b_margin_left_2 = 2131361809;
        public static final int b_margin_left_3 = 2131361810;
        public static final int b_margin_left_4 = 2131361811;
        public static final int b_margin_right_1 = 2131361812;
        public static final int b_margin_right_2 = 2131361813;
        public static final int b_margin_right_3 = 2131361814;
        public static final int b_margin_right_4 = 2131361815;
        public static final int b_printer_full_length = 2131361816;

        private integer() {
        }
    }

    public static final class layout {
        public static final int activity_login = 2131492892;
        public static final int activity_main = 2131492893;
        public static final int activity_splash = 2131492894;
        public static final int bottom_fragment_collection = 2131492895;
        public static final int bottom_fragment_collection_view = 2131492896;
        public static final int bottom_fragment_demo = 2131492897;
        public static final int bottom_fragment_payment = 2131492898;
        public static final int bottom_sheet_action_collection_view = 2131492899;
        public static final int child_fragment_customer = 2131492900;
        public static final int dialog_add_hoc = 2131492917;
        public static final int dialog_discount_apply = 2131492918;
        public static final int dialog_discount_selected = 2131492919;
        public static final int dialog_fragment_collection_unhanded = 2131492920;
        public static final int dialog_fragment_customer_collection_list = 2131492921;
        public static final int dialog_item_selected = 2131492922;
        public static final int dialog_payment = 2131492923;
        public static final int dialog_payment_amount = 2131492924;
        public static final int dialog_progress = 2131492925;
        public static final int dialog_signature = 2131492926;
        public static final int fragment_collection_report = 2131492927;
        public static final int fragment_customer_list = 2131492928;
        public static final int fragment_dashboard = 2131492929;
        public static final int fragment_demo = 2131492930;
        public static final int fragment_setting = 2131492931;
        public static final int navigation_header = 2131492980;
        public static final int view_child_collection_list = 2131492991;
        public static final int view_child_customer = 2131492992;
        public static final int view_collection_list = 2131492993;
        public static final int view_collection_view_document = 2131492994;
        public static final int view_collection_view_payment = 2131492995;
        public static final int view_customer = 2131492996;
        public static final int view_initial_collection_list = 2131492997;
        public static final int view_payment_list = 2131492998;
        public static final int view_primary_collection_list = 2131492999;
        public static final int view_receipt = 2131493000;
        public static final int view_selected_collection_list = 2131493001;
        public static final int view_selected_customer_info = 2131493002;

        private layout() {
        }
    }

    public static final class menu {
        public static final int navigation_drawer = 2131623936;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;
        public static final int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int api_url = 2131886108;
        public static final int api_url_collection = 2131886109;
        public static final int api_url_main = 2131886110;
        public static final int api_url_version = 2131886111;
        public static final int app_name = 2131886112;
        public static final int app_status = 2131886113;
        public static final int app_version = 2131886114;
        public static final int starting_year = 2131886269;

        private string() {
        }
    }

    public static final class style {
        public static final int AppSearchView = 2131951623;
        public static final int BaseBottomSheetMenu = 2131951887;
        public static final int BottomSheetMenuTheme = 2131951888;
        public static final int BottomSheetModal = 2131951889;
        public static final int BottomSheetShapeAppearance = 2131951890;
        public static final int RoundedCornersDialog = 2131951930;
        public static final int TextAppearance_App_Headline6 = 2131951993;
        public static final int TextAppearance_App_Subtitle1 = 2131951994;
        public static final int TextInputLayoutThemeBox = 2131952112;
        public static final int ThemeOverlay_App_TabLayout = 2131952214;
        public static final int ThemeOverlay_App_Toolbar = 2131952215;
        public static final int Theme_CHSales = 2131952135;
        public static final int Theme_CHSales_NoActionBar = 2131952136;
        public static final int Widget_App_TabLayout = 2131952323;
        public static final int Widget_App_Toolbar = 2131952324;

        private style() {
        }
    }

    public static final class styleable {
        public static final int ShimmerImageView_maskSpecs_animationDuration = 0;
        public static final int ShimmerImageView_maskSpecs_dropOff = 1;
        public static final int ShimmerImageView_maskSpecs_intensity = 2;
        public static final int ShimmerImageView_maskSpecs_maskColor = 3;
        public static final int ShimmerImageView_maskSpecs_maskMode = 4;
        public static final int ShimmerImageView_maskSpecs_startDelayed = 5;
        public static final int ShimmerImageView_startAnimation = 6;
        public static final int[] ShimmerImageView = {R.attr.maskSpecs_animationDuration, R.attr.maskSpecs_dropOff, R.attr.maskSpecs_intensity, R.attr.maskSpecs_maskColor, R.attr.maskSpecs_maskMode, R.attr.maskSpecs_startDelayed, R.attr.startAnimation};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132082688;
        public static final int data_extraction_rules = 2132082689;
        public static final int provider_paths = 2132082690;

        private xml() {
        }
    }
}
