/*
 * Holds named int values grouped by the kind of resource they stand for: drawables, mipmaps,
 * layouts, menus, animations, styles, colors, dimensions, strings, xml files and view ids. Other
 * code can then write a name instead of a bare number. Nothing here loads, checks or converts a
 * resource; reading a field such as AppResources.layout.activity_main only yields its stored int,
 * 2131427377. The nested classes share no state, call nothing and need no call order. The same
 * short name can sit in several groups with different values, so the nested class a caller goes
 * through decides which value it gets.
 */
package com.melvidex.bilinovel;

/**
 * Final with a private constructor, so it can't be subclassed or instantiated from outside; all
 * data is reached as AppResources.<group>.<name>. The fields below are static but not final, so
 * Java does not treat them as constant expressions. A line such as case AppResources.id.btnBack:
 * therefore won't compile; callers must compare with if/else or equals checks. Any code that can
 * see a field can also reassign it, and later reads return the new value.
 */
public final class AppResources {

    /**
     * Left empty because every value lives in static fields of the nested classes, so no instance
     * of this outer class is needed.
     */
    private AppResources() {
    }

    /**
     * Drawable entries in name order. In this listing their values start at 2131165308 (back), end
     * at 2131165779 (zuozhe) and rise as the names advance. No drawable value falls inside another
     * group's range, so a drawable int never equals an id, layout or color int given here.
     */
    public static final class drawable {

        /**
         * Same pattern as the outer class: the private constructor only blocks instantiation,
         * since the group is used purely through its static fields.
         */
        private drawable() {
        }

        /**
         * back (2131165308) and ic_back (2131165567) are two separate entries. Using one name in
         * place of the other selects a different drawable, not the same image under another name.
         */
        public static int back = 2131165308;
        public static int bangzhu = 2131165309;
        /**
         * The bg_* entries run in name order from bg_announcement_icon at 2131165310 to
         * bg_vote_confirm_dialog at 2131165482, one value apart each, as the neighbouring lines
         * show.
         */
        public static int bg_announcement_icon = 2131165310;
        /**
         * The bg_author_* entries form one unbroken run, from bg_author_action_chip at 2131165311
         * to bg_author_volume_mark at 2131165339. A value inside that range lands on one of these
         * names when matched back against this group.
         */
        public static int bg_author_action_chip = 2131165311;
        public static int bg_author_actions_dialog = 2131165312;
        public static int bg_author_badge_red = 2131165313;
        public static int bg_author_book_card = 2131165314;
        public static int bg_author_bottom_bar = 2131165315;
        public static int bg_author_chapter_row = 2131165316;
        public static int bg_author_cover_frame = 2131165317;
        public static int bg_author_danger_outline = 2131165318;
        public static int bg_author_dialog_action_row = 2131165319;
        /**
         * The four dialog icon backgrounds run accent 2131165320, activity 2131165321, danger
         * 2131165322, warning 2131165323. The order comes from the suffix spelling, not from any
         * severity, so code choosing one should name it rather than add an offset to the first.
         */
        public static int bg_author_dialog_icon_accent = 2131165320;
        public static int bg_author_dialog_icon_activity = 2131165321;
        public static int bg_author_dialog_icon_danger = 2131165322;
        public static int bg_author_dialog_icon_warning = 2131165323;
        public static int bg_author_editor_paper = 2131165324;
        public static int bg_author_empty_panel = 2131165325;
        public static int bg_author_hero = 2131165326;
        public static int bg_author_note_panel = 2131165327;
        public static int bg_author_panel = 2131165328;
        public static int bg_author_primary_button = 2131165329;
        public static int bg_author_profile_page = 2131165330;
        public static int bg_author_reward_record_chip_flower = 2131165331;
        public static int bg_author_reward_record_chip_poll = 2131165332;
        public static int bg_author_stat_chip = 2131165333;
        public static int bg_author_status_hidden = 2131165334;
        public static int bg_author_status_live = 2131165335;
        public static int bg_author_status_review = 2131165336;
        public static int bg_author_toolbar = 2131165337;
        public static int bg_author_volume_card = 2131165338;
        public static int bg_author_volume_mark = 2131165339;
        public static int bg_banner_desc = 2131165340;
        /**
         * The book_review_ spoiler reveal pair (2131165341, 2131165342) is separate from the plain
         * bg_spoiler_reveal_action and bg_spoiler_reveal_bar pair further down (2131165450,
         * 2131165451). Swapping the prefixes switches to the other drawable.
         */
        public static int bg_book_review_spoiler_reveal_action = 2131165341;
        public static int bg_book_review_spoiler_reveal_bar = 2131165342;
        public static int bg_bookshelf_filter_bar = 2131165343;
        /**
         * bg_bookshelf_filter_chip and bg_bookshelf_filter_chip_primary are adjacent values,
         * 2131165344 and 2131165345. Code toggling a chip between its normal and primary look
         * alternates between these two ints.
         */
        public static int bg_bookshelf_filter_chip = 2131165344;
        public static int bg_bookshelf_filter_chip_primary = 2131165345;
        public static int bg_bookshelf_group_chip = 2131165346;
        public static int bg_bookshelf_search = 2131165347;
        public static int bg_button_cancel = 2131165348;
        public static int bg_button_primary = 2131165349;
        public static int bg_catalog_bottom_sheet = 2131165350;
        public static int bg_chapter_comment_dialog = 2131165351;
        public static int bg_chapter_comment_drawer = 2131165352;
        public static int bg_chapter_comment_entry = 2131165353;
        public static int bg_chapter_comment_handle = 2131165354;
        public static int bg_chapter_comment_list_panel = 2131165355;
        public static int bg_chapter_comment_sheet = 2131165356;
        public static int bg_chapter_comment_sheet_header = 2131165357;
        public static int bg_chapter_comment_spoiler_row = 2131165358;
        public static int bg_chapter_replies = 2131165359;
        public static int bg_chat_message_action_popup = 2131165360;
        public static int bg_chat_quote_preview = 2131165361;
        public static int bg_chat_send_button = 2131165362;
        /**
         * bg_circle here (2131165363) is unrelated to circle_gray and circle_skyblue (2131165500,
         * 2131165501) and to the color entries named circle_*. Each name resolves only within its
         * own group.
         */
        public static int bg_circle = 2131165363;
        public static int bg_circle_add_tile = 2131165364;
        public static int bg_circle_card = 2131165365;
        public static int bg_circle_composer_image_add = 2131165366;
        public static int bg_circle_image_remove = 2131165367;
        public static int bg_circle_lock_notice = 2131165368;
        public static int bg_circle_locked_section = 2131165369;
        /**
         * The value sits on the next line only because of line length; the field holds 2131165370
         * like any single-line field.
         */
        public static int bg_circle_section_dropdown_popup =
                2131165370;
        public static int bg_circle_section_dropdown_row =
                2131165371;
        public static int bg_circle_section_picker_error =
                2131165372;
        public static int bg_circle_section_picker_selector =
                2131165373;
        public static int bg_circle_sections_sheet = 2131165374;
        public static int bg_composer_tool_button = 2131165375;
        public static int bg_content_action_popup = 2131165376;
        public static int bg_content_editor_composer = 2131165377;
        public static int bg_cover_rating_badge = 2131165378;
        public static int bg_creator_role_badge = 2131165379;
        public static int bg_detail_glass_action = 2131165380;
        public static int bg_detail_glass_read = 2131165381;
        public static int bg_detail_menu = 2131165382;
        public static int bg_detail_reply_input = 2131165383;
        public static int bg_detail_title_indicator = 2131165384;
        public static int bg_fan_position = 2131165385;
        public static int bg_feedback_secondary_button = 2131165386;
        public static int bg_filter_apply_button = 2131165387;
        public static int bg_filter_reset_button = 2131165388;
        /**
         * The gift sheet entries run bottom_sheet 2131165389, handle 2131165390, panel 2131165391,
         * stat_chip 2131165392. The nearby bottom_sheet_background (2131165486) and
         * fragment_gift_bottom_sheet in the layout group are separate values.
         */
        public static int bg_gift_bottom_sheet = 2131165389;
        public static int bg_gift_sheet_handle = 2131165390;
        public static int bg_gift_sheet_panel = 2131165391;
        public static int bg_gift_stat_chip = 2131165392;
        public static int bg_home_book_cover = 2131165393;
        public static int bg_home_category_card = 2131165394;
        public static int bg_home_channel_selected = 2131165395;
        public static int bg_home_channel_tabs = 2131165396;
        public static int bg_home_glass_nav_item = 2131165397;
        public static int bg_home_notice = 2131165398;
        public static int bg_home_panel = 2131165399;
        public static int bg_home_search_pill = 2131165400;
        public static int bg_library_ribbon = 2131165401;
        public static int bg_login_card = 2131165402;
        public static int bg_login_page = 2131165403;
        public static int bg_login_primary_button = 2131165404;
        public static int bg_mention_search = 2131165405;
        public static int bg_message_badge = 2131165406;
        public static int bg_novel_all_volumes = 2131165407;
        public static int bg_novel_detail_author = 2131165408;
        public static int bg_novel_detail_bookshelf = 2131165409;
        public static int bg_novel_detail_catalog = 2131165410;
        public static int bg_novel_detail_cover = 2131165411;
        public static int bg_novel_detail_hero = 2131165412;
        public static int bg_novel_detail_illustrator = 2131165413;
        public static int bg_novel_detail_notice = 2131165414;
        public static int bg_novel_detail_rating = 2131165415;
        public static int bg_novel_detail_share = 2131165416;
        public static int bg_novel_volume_cover = 2131165417;
        public static int bg_oval_avatar = 2131165418;
        public static int bg_post_section_chip = 2131165419;
        public static int bg_profile_avatar_ring = 2131165420;
        public static int bg_profile_card = 2131165421;
        public static int bg_profile_edit_section_mark = 2131165422;
        public static int bg_profile_field = 2131165423;
        public static int bg_profile_identity_card = 2131165424;
        public static int bg_profile_neutral_badge = 2131165425;
        public static int bg_profile_toolbar_action = 2131165426;
        public static int bg_quanzi_avatar = 2131165427;
        public static int bg_quanzi_card = 2131165428;
        public static int bg_quanzi_empty = 2131165429;
        public static int bg_quanzi_page = 2131165430;
        public static int bg_quanzi_search = 2131165431;
        public static int bg_quanzi_tag = 2131165432;
        public static int bg_quanzi_tag_activity = 2131165433;
        /**
         * The rank badge backgrounds run gray 2131165434, orange 2131165435, red 2131165436,
         * yellow 2131165437, ordered by the colour word. Mapping a position such as first, second
         * or third to a badge therefore needs an explicit choice per case, not 2131165434 plus an
         * index.
         */
        public static int bg_rank_badge_gray = 2131165434;
        public static int bg_rank_badge_orange = 2131165435;
        public static int bg_rank_badge_red = 2131165436;
        public static int bg_rank_badge_yellow = 2131165437;
        public static int bg_ranking_cover_badge = 2131165438;
        public static int bg_ranking_header = 2131165439;
        public static int bg_ranking_metric_badge = 2131165440;
        /**
         * bg_reader_toolbar_cover (2131165441) and fg_reader_toolbar_cover (2131165545) are
         * separate drawables with separate values, even though their names differ only in the
         * first two letters.
         */
        public static int bg_reader_toolbar_cover = 2131165441;
        public static int bg_review_dialog = 2131165442;
        public static int bg_review_dialog_reply_target = 2131165443;
        public static int bg_review_spoiler = 2131165444;
        public static int bg_rounded_thumb = 2131165445;
        public static int bg_setting_logout = 2131165446;
        public static int bg_setting_page = 2131165447;
        public static int bg_setting_panel = 2131165448;
        public static int bg_setting_panel_no_border = 2131165449;
        /**
         * These two are the plain spoiler reveal drawables; the book review variants sit at
         * 2131165341 and 2131165342.
         */
        public static int bg_spoiler_reveal_action = 2131165450;
        public static int bg_spoiler_reveal_bar = 2131165451;
        public static int bg_startup_announcement_accent =
                2131165452;
        public static int bg_startup_announcement_dialog =
                2131165453;
        public static int bg_tab_indicator = 2131165454;
        public static int bg_tag_filter_drawer_panel = 2131165455;
        public static int bg_tag_filter_empty_panel = 2131165456;
        public static int bg_tag_filter_hero = 2131165457;
        public static int bg_tag_filter_hot_panel = 2131165458;
        public static int bg_tag_filter_more_button = 2131165459;
        public static int bg_tag_filter_page = 2131165460;
        /**
         * Three tag backgrounds with distinct values: bg_tag_jingpin_orange 2131165461,
         * bg_tag_orange 2131165462, bg_tag_red 2131165463. bg_tag_orange and bg_tag_jingpin_orange
         * are not interchangeable despite sharing the colour word.
         */
        public static int bg_tag_jingpin_orange = 2131165461;
        public static int bg_tag_orange = 2131165462;
        public static int bg_tag_red = 2131165463;
        public static int bg_timeline_node = 2131165464;
        public static int bg_user_avatar_ring = 2131165465;
        public static int bg_user_detail_card = 2131165466;
        public static int bg_user_detail_chat_button = 2131165467;
        public static int bg_user_detail_chip = 2131165468;
        public static int bg_user_detail_hero = 2131165469;
        public static int bg_user_detail_honor_badge = 2131165470;
        public static int bg_user_detail_level_badge = 2131165471;
        public static int bg_user_detail_page = 2131165472;
        public static int bg_user_header = 2131165473;
        public static int bg_user_hero_chip = 2131165474;
        public static int bg_user_honor_badge = 2131165475;
        public static int bg_user_menu_card = 2131165476;
        public static int bg_user_menu_chip = 2131165477;
        public static int bg_user_menu_hero = 2131165478;
        public static int bg_user_menu_icon = 2131165479;
        public static int bg_user_menu_page = 2131165480;
        public static int bg_user_menu_primary_button = 2131165481;
        public static int bg_vote_confirm_dialog = 2131165482;
        /**
         * book_cover_no (2131165483) and placeholder_book_cover (2131165726) are separate entries.
         * Code that falls back to a cover image must pick one of them explicitly.
         */
        public static int book_cover_no = 2131165483;
        public static int border_bottom = 2131165484;
        public static int bottom_nav_item_color = 2131165485;
        public static int bottom_sheet_background = 2131165486;
        /**
         * The five center_level_* drawables are consecutive, 2131165495 through 2131165499, in the
         * alphabetical order of their suffixes: ding, pri, shang, song, yue.
         */
        public static int center_level_ding = 2131165495;
        public static int center_level_pri = 2131165496;
        public static int center_level_shang = 2131165497;
        public static int center_level_song = 2131165498;
        public static int center_level_yue = 2131165499;
        public static int circle_gray = 2131165500;
        public static int circle_skyblue = 2131165501;
        public static int color_block = 2131165502;
        public static int color_selector_normal = 2131165503;
        public static int color_selector_selected = 2131165504;
        /**
         * dot_indicator_selected 2131165529 and dot_indicator_unselected 2131165530 are adjacent,
         * with dot_selector at 2131165531 right after them.
         */
        public static int dot_indicator_selected = 2131165529;
        public static int dot_indicator_unselected = 2131165530;
        public static int dot_selector = 2131165531;
        public static int edit_text_background = 2131165532;
        /**
         * The eleven fan_rank_* drawables are consecutive, so fan_rank_n equals 2131165532 + n for
         * n from 1 to 11. For example fan_rank_05 is 2131165532 + 5 = 2131165537. Any arithmetic
         * over this run depends on the values staying contiguous; a rank of 12 would land on
         * fankui (2131165544), not on a rank image.
         */
        public static int fan_rank_01 = 2131165533;
        public static int fan_rank_02 = 2131165534;
        public static int fan_rank_03 = 2131165535;
        public static int fan_rank_04 = 2131165536;
        public static int fan_rank_05 = 2131165537;
        public static int fan_rank_06 = 2131165538;
        public static int fan_rank_07 = 2131165539;
        public static int fan_rank_08 = 2131165540;
        public static int fan_rank_09 = 2131165541;
        public static int fan_rank_10 = 2131165542;
        public static int fan_rank_11 = 2131165543;
        /**
         * fankui directly follows fan_rank_11, one value higher, so an off-by-one past the rank
         * run lands here.
         */
        public static int fankui = 2131165544;
        public static int fg_reader_toolbar_cover = 2131165545;
        public static int geren = 2131165546;
        public static int hudong = 2131165549;
        public static int ic_ad_free = 2131165550;
        public static int ic_ad_free_play = 2131165551;
        public static int ic_add = 2131165552;
        public static int ic_add_photo = 2131165553;
        public static int ic_announcement_close = 2131165554;
        public static int ic_announcement_network = 2131165555;
        public static int ic_announcement_notice = 2131165556;
        public static int ic_at_mention = 2131165558;
        public static int ic_author_delete_outline = 2131165559;
        public static int ic_author_edit_info = 2131165560;
        public static int ic_author_hide_work = 2131165561;
        public static int ic_author_manage_chapters = 2131165562;
        public static int ic_author_move_volume = 2131165563;
        public static int ic_author_reward_records = 2131165564;
        public static int ic_author_upload_cover = 2131165565;
        public static int ic_avatar_gallery_close = 2131165566;
        /**
         * ic_back (2131165567), ic_detail_back (2131165585) and ic_reader_back (2131165633) are
         * three distinct back icons.
         */
        public static int ic_back = 2131165567;
        public static int ic_book_review_comment = 2131165568;
        public static int ic_chevron_down = 2131165575;
        public static int ic_chevron_right = 2131165576;
        public static int ic_circle_search = 2131165577;
        public static int ic_comment = 2131165580;
        public static int ic_composer_code = 2131165581;
        public static int ic_composer_emoji = 2131165582;
        public static int ic_content_edit_save = 2131165583;
        public static int ic_delete = 2131165584;
        public static int ic_detail_back = 2131165585;
        public static int ic_detail_browser = 2131165586;
        /**
         * Two toggled pairs sit next to each other: ic_detail_favorite 2131165587 with
         * ic_detail_favorite_selected 2131165588, and ic_detail_recommend 2131165593 with
         * ic_detail_recommend_filled 2131165594. Switching state means switching between the two
         * ints of a pair.
         */
        public static int ic_detail_favorite = 2131165587;
        public static int ic_detail_favorite_selected = 2131165588;
        public static int ic_detail_flower = 2131165589;
        public static int ic_detail_home = 2131165590;
        public static int ic_detail_more = 2131165591;
        public static int ic_detail_rate_filled = 2131165592;
        public static int ic_detail_recommend = 2131165593;
        public static int ic_detail_recommend_filled = 2131165594;
        public static int ic_detail_review_bubbles = 2131165595;
        public static int ic_detail_share = 2131165596;
        public static int ic_dislike = 2131165597;
        public static int ic_empty = 2131165598;
        public static int ic_flower = 2131165599;
        /**
         * The footer icons run ic_footer_catalog_book 2131165600 to ic_footer_recommend_ticket
         * 2131165606. The flower, rate and recommend variants each have their own value, e.g.
         * ic_footer_rate 2131165603 versus ic_footer_rate_star 2131165605.
         */
        public static int ic_footer_catalog_book = 2131165600;
        public static int ic_footer_flower = 2131165601;
        public static int ic_footer_flower_bloom = 2131165602;
        public static int ic_footer_rate = 2131165603;
        public static int ic_footer_rate_pen = 2131165604;
        public static int ic_footer_rate_star = 2131165605;
        public static int ic_footer_recommend_ticket = 2131165606;
        public static int ic_home_filter = 2131165607;
        /**
         * The launcher background and foreground drawables (2131165609, 2131165610) are separate
         * from mipmap.ic_launcher and mipmap.ic_launcher_round (2131623939, 2131623940), which
         * live in another group with other values.
         */
        public static int ic_launcher_background = 2131165609;
        public static int ic_launcher_foreground = 2131165610;
        public static int ic_like = 2131165611;
        /**
         * The six ic_nav_* icons are consecutive, 2131165619 through 2131165624. They are
         * drawables, not the id.menu_* item ids; the two share no values.
         */
        public static int ic_nav_bookshelf = 2131165619;
        public static int ic_nav_bookstore = 2131165620;
        public static int ic_nav_circle = 2131165621;
        public static int ic_nav_ranking = 2131165622;
        public static int ic_nav_recommend = 2131165623;
        public static int ic_nav_user = 2131165624;
        /**
         * Two icon families: ic_novel_detail_* at 2131165625 to 2131165627 and ic_novel_web_* at
         * 2131165628 to 2131165631. They have no one-to-one pairing; only web has flower and vote,
         * and only detail has notice.
         */
        public static int ic_novel_detail_egg = 2131165625;
        public static int ic_novel_detail_fans = 2131165626;
        public static int ic_novel_detail_notice = 2131165627;
        public static int ic_novel_web_egg = 2131165628;
        public static int ic_novel_web_fans = 2131165629;
        public static int ic_novel_web_flower = 2131165630;
        public static int ic_novel_web_vote = 2131165631;
        public static int ic_profile_privacy = 2131165632;
        public static int ic_reader_back = 2131165633;
        public static int ic_reply_more_vertical = 2131165634;
        public static int ic_save = 2131165635;
        public static int ic_search_clear = 2131165637;
        public static int ic_stat_comment = 2131165638;
        public static int ic_stat_eye = 2131165639;
        public static int ic_stat_notify = 2131165640;
        /**
         * ic_thumb_down 2131165641 and ic_thumb_up 2131165642 are separate from ic_dislike
         * 2131165597 and ic_like 2131165611. Each of the four has its own value.
         */
        public static int ic_thumb_down = 2131165641;
        public static int ic_thumb_up = 2131165642;
        public static int ic_user_menu_arrow = 2131165643;
        public static int ic_user_settings = 2131165644;
        public static int ic_user_submission_guide = 2131165645;
        public static int ic_view = 2131165646;
        public static int level_tag_background = 2131165648;
        public static int more = 2131165670;
        public static int noauthor = 2131165709;
        public static int noauthor_author = 2131165710;
        public static int placeholder_book_cover = 2131165726;
        public static int progress_profile_continuous = 2131165727;
        /**
         * drawable.quanzi is 2131165728, while mipmap.quanzi is 2131623944. The bare name quanzi
         * alone does not decide which image is meant.
         */
        public static int quanzi = 2131165728;
        public static int reader_dialog_action_button = 2131165729;
        public static int reader_dialog_round_bg = 2131165730;
        /**
         * reader_mode_selected 2131165731 and reader_mode_unselected 2131165732 are adjacent, so a
         * two-state mode button switches between them.
         */
        public static int reader_mode_selected = 2131165731;
        public static int reader_mode_unselected = 2131165732;
        public static int reader_primary_button = 2131165733;
        /**
         * Two thumb and track sets exist: reader_switch_thumb and reader_switch_track (2131165734,
         * 2131165735), and reader_volume_switch_thumb with separate off and on tracks (2131165736
         * to 2131165738). Code drawing the volume switch needs the track matching its state.
         */
        public static int reader_switch_thumb = 2131165734;
        public static int reader_switch_track = 2131165735;
        public static int reader_volume_switch_thumb = 2131165736;
        /**
         * The value sits on the next line only because of line length.
         */
        public static int reader_volume_switch_track_off =
                2131165737;
        public static int reader_volume_switch_track_on =
                2131165738;
        public static int right = 2131165739;
        public static int right_black = 2131165740;
        public static int rounded_biaoqian = 2131165741;
        public static int rounded_edittext = 2131165742;
        public static int rounded_search = 2131165743;
        public static int rounded_search_gray = 2131165744;
        public static int rounded_startread = 2131165745;
        public static int rounded_tag = 2131165746;
        /**
         * drawable.search (2131165747) and drawable.setting (2131165748) share their names with
         * id.search (2131231881) and id.setting (2131231908). Only the group prefix tells an icon
         * from a view id.
         */
        public static int search = 2131165747;
        public static int setting = 2131165748;
        public static int shuping = 2131165749;
        public static int skeleton_shimmer = 2131165750;
        /**
         * starnone 2131165751 and starture 2131165752 are adjacent. A rating display alternates
         * between these two ints per star.
         */
        public static int starnone = 2131165751;
        public static int starture = 2131165752;
        public static int top_border = 2131165756;
        public static int user_background = 2131165776;
        public static int xiaoxi = 2131165777;
        public static int yonghu = 2131165778;
        public static int zuozhe = 2131165779;
    }

    /**
     * Eleven mipmap entries with consecutive values from 2131623936 (applogo) to 2131623946
     * (wenku), in name order.
     */
    public static final class mipmap {

        private mipmap() {
        }

        /**
         * applogo (2131623936) and logo (2131623942) are two different mipmap entries, and neither
         * equals id.logo (2131231438).
         */
        public static int applogo = 2131623936;
        public static int biaoqian = 2131623937;
        public static int def = 2131623938;
        /**
         * The two launcher mipmaps are adjacent, 2131623939 and 2131623940; the round variant is
         * one higher.
         */
        public static int ic_launcher = 2131623939;
        public static int ic_launcher_round = 2131623940;
        public static int img = 2131623941;
        public static int logo = 2131623942;
        public static int paihang = 2131623943;
        public static int quanzi = 2131623944;
        public static int wanben = 2131623945;
        public static int wenku = 2131623946;
    }

    /**
     * Layout entries in name order, from 2131427356 (activity_ad_free) to 2131427585
     * (view_novel_detail_toolbar). Names are grouped by prefix: activity_, dialog_, fragment_,
     * include_, item_, layout_, message_, popup_, profile_, sheet_ and view_. Values rise across
     * those prefixes in that order.
     */
    public static final class layout {

        private layout() {
        }

        /**
         * The activity_* layouts run from 2131427356 to 2131427389, in name order.
         */
        public static int activity_ad_free = 2131427356;
        public static int activity_author_chapter_editor = 2131427357;
        public static int activity_author_novel_edit = 2131427358;
        public static int activity_author_profile = 2131427359;
        public static int activity_author_work_manage = 2131427360;
        public static int activity_author_zone = 2131427361;
        public static int activity_avatar_gallery = 2131427362;
        public static int activity_book_fans = 2131427363;
        public static int activity_book_review = 2131427364;
        public static int activity_book_review_detail = 2131427365;
        public static int activity_book_review_publish = 2131427366;
        public static int activity_chapter_comments = 2131427367;
        public static int activity_chat_conversation = 2131427368;
        public static int activity_circle_post_detail = 2131427369;
        public static int activity_circle_publish = 2131427370;
        public static int activity_content_edit = 2131427371;
        public static int activity_email_verification = 2131427372;
        public static int activity_feedback = 2131427373;
        public static int activity_help_center = 2131427374;
        public static int activity_interaction = 2131427375;
        public static int activity_login = 2131427376;
        /**
         * activity_main is 2131427377, the value shown as the worked example in the class
         * overview.
         */
        public static int activity_main = 2131427377;
        public static int activity_novel_info = 2131427378;
        public static int activity_novel_read = 2131427379;
        public static int activity_privacy_policy = 2131427380;
        public static int activity_profile_edit = 2131427381;
        public static int activity_register = 2131427382;
        public static int activity_search = 2131427383;
        public static int activity_system_setting = 2131427384;
        public static int activity_tag_filter = 2131427385;
        public static int activity_task_center = 2131427386;
        public static int activity_update_log = 2131427387;
        public static int activity_user_detail = 2131427388;
        public static int activity_user_menu_page = 2131427389;
        /**
         * The dialog_* layouts run from 2131427409 (dialog_author_new_volume) to 2131427427
         * (dialog_vote_confirm), all above the last activity_ value of 2131427389.
         */
        public static int dialog_author_new_volume = 2131427409;
        public static int dialog_author_novel_actions = 2131427410;
        public static int dialog_author_reward_records = 2131427411;
        public static int dialog_author_work_actions = 2131427412;
        public static int dialog_background_selector = 2131427413;
        public static int dialog_circle_reply = 2131427414;
        public static int dialog_font_color_selector = 2131427415;
        public static int dialog_forum_size = 2131427416;
        public static int dialog_image_actions = 2131427417;
        public static int dialog_image_preview = 2131427418;
        /**
         * The value continues on the next line only for width.
         */
        public static int dialog_login_password_notice =
                2131427419;
        public static int dialog_network_fallback = 2131427420;
        public static int dialog_rating = 2131427421;
        public static int dialog_registration_slider = 2131427422;
        public static int dialog_reply = 2131427423;
        public static int dialog_setting_confirm = 2131427424;
        public static int dialog_startup_announcement =
                2131427425;
        public static int dialog_version_update = 2131427426;
        public static int dialog_vote_confirm = 2131427427;
        /**
         * The fragment_* layouts take 2131427428 to 2131427437. fragment_bottom_sheet (2131427430)
         * and fragment_gift_bottom_sheet (2131427432) are separate layouts.
         */
        public static int fragment_bookshelf = 2131427428;
        public static int fragment_bookstore = 2131427429;
        public static int fragment_bottom_sheet = 2131427430;
        public static int fragment_chapter = 2131427431;
        public static int fragment_gift_bottom_sheet = 2131427432;
        public static int fragment_not_login = 2131427433;
        public static int fragment_quanzi = 2131427434;
        public static int fragment_ranking = 2131427435;
        public static int fragment_user = 2131427436;
        public static int fragment_volume = 2131427437;
        /**
         * Two spoiler reveal layouts exist: the book review one at 2131427440 and the plain one at
         * 2131427446. These mirror the two spoiler drawable pairs in the drawable group but share
         * none of their values.
         */
        public static int include_book_review_spoiler_reveal_bar =
                2131427440;
        public static int include_chapter_comment_composer =
                2131427441;
        public static int include_chat_composer_drawer =
                2131427442;
        public static int include_forum_tag_toolbar = 2131427443;
        /**
         * include_reply_composer_drawer (2131427444) and include_chat_composer_drawer (2131427442)
         * are separate layouts; replies and chat each use their own drawer layout.
         */
        public static int include_reply_composer_drawer =
                2131427444;
        public static int include_reply_composer_tag_toolbar =
                2131427445;
        public static int include_spoiler_reveal_bar = 2131427446;
        /**
         * The item_* layouts run from item_author_novel at 2131427447 to item_volume at
         * 2131427500, the largest contiguous prefix block in this group.
         */
        public static int item_author_novel = 2131427447;
        public static int item_author_reward_record = 2131427448;
        public static int item_author_work_novel = 2131427449;
        public static int item_banner = 2131427450;
        public static int item_book_cover_title = 2131427451;
        public static int item_book_fan = 2131427452;
        public static int item_book_review = 2131427453;
        public static int item_book_review_detail_header =
                2131427454;
        public static int item_book_review_detail_preview =
                2131427455;
        public static int item_book_review_empty_reply =
                2131427456;
        public static int item_book_review_reply = 2131427457;
        public static int item_book_review_simple = 2131427458;
        public static int item_bookshelf = 2131427459;
        public static int item_chapter = 2131427460;
        /**
         * The chapter comment item layouts sit together from 2131427461 to 2131427465: comment,
         * content, entry, entry_page, page. Choosing the wrong one inflates a different row shape.
         */
        public static int item_chapter_comment = 2131427461;
        public static int item_chapter_comment_content = 2131427462;
        public static int item_chapter_comment_entry = 2131427463;
        public static int item_chapter_comment_entry_page =
                2131427464;
        public static int item_chapter_comment_page = 2131427465;
        public static int item_chapter_name = 2131427466;
        public static int item_chapter_replies_control = 2131427467;
        public static int item_chapter_reply_editor = 2131427468;
        public static int item_chat_message = 2131427469;
        public static int item_circle_composer_image = 2131427470;
        public static int item_circle_composer_image_add = 2131427471;
        public static int item_circle_empty_reply = 2131427472;
        public static int item_circle_post_detail_header =
                2131427473;
        public static int item_circle_post_image = 2131427474;
        public static int item_circle_reply = 2131427475;
        public static int item_circle_section_dropdown =
                2131427476;
        public static int item_composer_emoji = 2131427477;
        public static int item_creator_work_cover = 2131427478;
        public static int item_end_recommendation = 2131427479;
        public static int item_home_book_grid = 2131427480;
        public static int item_image = 2131427481;
        public static int item_interaction_loadmore = 2131427482;
        public static int item_interaction_record = 2131427483;
        public static int item_interaction_skeleton = 2131427484;
        public static int item_mention_contact = 2131427485;
        public static int item_my_post_timeline = 2131427486;
        public static int item_novel_volume_cover = 2131427487;
        public static int item_page = 2131427488;
        public static int item_quanzi_post = 2131427489;
        public static int item_quanzi_tab_page = 2131427490;
        public static int item_ranking_book = 2131427491;
        public static int item_ranking_list_book = 2131427492;
        public static int item_reader_end_page = 2131427493;
        public static int item_reply_expand_toggle = 2131427494;
        public static int item_reply_loading_more = 2131427495;
        public static int item_search_history = 2131427496;
        public static int item_strong_recommendation = 2131427497;
        public static int item_text = 2131427498;
        public static int item_user_menu = 2131427499;
        public static int item_volume = 2131427500;
        /**
         * layout_author_toolbar_more_action (2131427501) and layout_toolbar_more_action
         * (2131427502) are separate toolbar layouts.
         */
        public static int layout_author_toolbar_more_action =
                2131427501;
        public static int layout_toolbar_more_action = 2131427502;
        public static int message_row_skeleton = 2131427522;
        /**
         * The two popup layouts are adjacent, 2131427562 and 2131427563. profile_overview follows
         * at 2131427564.
         */
        public static int popup_chat_message_action =
                2131427562;
        public static int popup_novel_detail_menu =
                2131427563;
        public static int profile_overview = 2131427564;
        public static int sheet_circle_sections =
                2131427568;
        public static int sheet_egg_gift = 2131427569;
        public static int sheet_mention_contact_picker =
                2131427570;
        /**
         * The view_* layouts close the group, running from 2131427579 to 2131427585.
         */
        public static int view_announcement_header = 2131427579;
        public static int view_book_fans = 2131427580;
        public static int view_home_book_section = 2131427581;
        public static int view_home_glass_navigation = 2131427582;
        public static int view_novel_detail_body = 2131427583;
        public static int view_novel_detail_loading = 2131427584;
        public static int view_novel_detail_toolbar = 2131427585;
    }

    /**
     * Four menu resources with consecutive values from 2131558400 to 2131558403. These name whole
     * menus, while the id group holds item ids such as id.menu_bookshelf.
     */
    public static final class menu {

        private menu() {
        }

        public static int author_work_menu = 2131558400;
        /**
         * bottom_navigation_menu is 2131558401. Its value is unrelated to the ic_nav_* drawables
         * and the id.menu_* ids.
         */
        public static int bottom_navigation_menu = 2131558401;
        public static int menu_circle_post_detail = 2131558402;
        public static int menu_content_edit = 2131558403;
    }

    /**
     * Two animation entries, 2130771980 and 2130771981. These are the lowest values of any group
     * in this listing.
     */
    public static final class anim {

        private anim() {
        }

        /**
         * book_detail_fade_in and book_detail_hold are adjacent values. A caller passing one as
         * the enter animation and the other as the exit animation must keep them in that order to
         * get the pairing it intends.
         */
        public static int book_detail_fade_in = 2130771980;
        public static int book_detail_hold = 2130771981;
    }

    /**
     * Style entries, not in value order. The Theme_, Widget_ and ThemeOverlay_ entries come first,
     * then the shorter names. Within the shorter names, BottomNavTextAppearance (2131820832)
     * appears after QuanziTabTextAppearance (2131820883) although its value is lower. Code that
     * walks these fields must not assume rising values.
     */
    public static final class style {

        private style() {
        }

        /**
         * Base_Theme_BiliNovel is 2131820633, far below Theme_BiliNovel at 2131821106. The two are
         * separate styles, and referring to one does not select the other.
         */
        public static int Base_Theme_BiliNovel = 2131820633;
        public static int Theme_BiliNovel = 2131821106;
        /**
         * The three Theme_BiliNovel_* variants follow Theme_BiliNovel one value apart: AvatarCrop
         * 2131821107, AvatarGallery 2131821108, ContentEditor 2131821109.
         */
        public static int Theme_BiliNovel_AvatarCrop =
                2131821107;
        public static int Theme_BiliNovel_AvatarGallery =
                2131821108;
        public static int Theme_BiliNovel_ContentEditor =
                2131821109;
        /**
         * Theme_NovelRead (2131821194) does not share the BiliNovel prefix and is not one of the
         * variants above.
         */
        public static int Theme_NovelRead = 2131821194;

        /**
         * The eleven Widget_BiliNovel_* styles are consecutive, from 2131821383
         * (Announcement_Body) to 2131821393 (VolumeCover). The four Announcement_* entries come
         * first at 2131821383 to 2131821386.
         */
        public static int Widget_BiliNovel_Announcement_Body =
                2131821383;
        public static int Widget_BiliNovel_Announcement_Primary =
                2131821384;
        public static int Widget_BiliNovel_Announcement_Secondary =
                2131821385;
        public static int Widget_BiliNovel_Announcement_Title =
                2131821386;
        public static int Widget_BiliNovel_AuthorPrimaryButton =
                2131821387;
        /**
         * Widget_BiliNovel_ImeSheet (2131821388) is separate from ThemeOverlay_BiliNovel_ImeSheet
         * (2131821204) at the end of this group.
         */
        public static int Widget_BiliNovel_ImeSheet = 2131821388;
        public static int Widget_BiliNovel_ProfileEdit_TextInputLayout =
                2131821389;
        public static int Widget_BiliNovel_ReplyComposerTagButton =
                2131821390;
        /**
         * SpoilerButton (2131821391) and SpoilerButton_Compact (2131821392) are adjacent, so
         * switching between the regular and compact button look means switching between these two
         * ints.
         */
        public static int Widget_BiliNovel_SpoilerButton =
                2131821391;
        public static int Widget_BiliNovel_SpoilerButton_Compact =
                2131821392;
        public static int Widget_BiliNovel_VolumeCover =
                2131821393;

        /**
         * From here the shorter style names start at 2131820836 and mostly rise, except for the
         * BottomNavTextAppearance entry.
         */
        public static int CatalogVolumeSheet = 2131820836;
        public static int ChapterCommentSortOption = 2131820837;
        public static int CircleImageView = 2131820838;
        /**
         * CustomBottomSheetDialog (2131820839) and CustomBottomSheetStyle (2131820840) are two
         * different styles despite the shared prefix.
         */
        public static int CustomBottomSheetDialog = 2131820839;
        public static int CustomBottomSheetStyle = 2131820840;
        public static int HomeGlassNavTextAppearance =
                2131820841;
        /**
         * The seven NovelDetail* styles are consecutive, 2131820862 through 2131820868, in name
         * order.
         */
        public static int NovelDetailAction = 2131820862;
        public static int NovelDetailContributorLink = 2131820863;
        public static int NovelDetailCoverShape = 2131820864;
        public static int NovelDetailIllustratorChip = 2131820865;
        public static int NovelDetailMeta = 2131820866;
        public static int NovelDetailStat = 2131820867;
        public static int NovelDetailStatIcon = 2131820868;
        public static int QuanziTabTextAppearance = 2131820883;
        public static int BottomNavTextAppearance = 2131820832;
        public static int RoundedAttachmentImageView =
                2131820884;
        /**
         * ThemeOverlay_BiliNovel_ImeSheet is 2131821204, placed last although Widget_BiliNovel_*
         * values above it are higher.
         */
        public static int ThemeOverlay_BiliNovel_ImeSheet =
                2131821204;
    }

    /**
     * Color entries in name order, from 2131034139 (ad_free_button_background) to 2131035164
     * (white). The values rise with the names, and the whole range lies between the anim values
     * and the dimen values.
     */
    public static final class color {

        private color() {
        }

        public static int ad_free_button_background =
                2131034139;
        /**
         * The announcement colors run from 2131034142 to 2131034147. announcement_primary
         * (2131034146) and announcement_primary_label (2131034147) are separate colors.
         */
        public static int announcement_body = 2131034142;
        public static int announcement_border = 2131034143;
        public static int announcement_icon_surface =
                2131034144;
        public static int announcement_icon_tint = 2131034145;
        public static int announcement_primary = 2131034146;
        public static int announcement_primary_label =
                2131034147;
        /**
         * The app_* colors take 2131034148 to 2131034155 and are separate from the plain
         * text_primary and text_secondary at the end of the group.
         */
        public static int app_background = 2131034148;
        public static int app_divider = 2131034149;
        public static int app_shadow_soft_ambient = 2131034150;
        public static int app_shadow_soft_spot = 2131034151;
        public static int app_surface = 2131034152;
        public static int app_surface_variant = 2131034153;
        public static int app_text_primary = 2131034154;
        public static int app_text_secondary = 2131034155;
        /**
         * The author_* colors form a contiguous run from 2131034156 (author_accent) to 2131034180
         * (author_warning_soft). Several come as base and _soft pairs one apart, e.g.
         * author_danger 2131034168 and author_danger_soft 2131034169.
         */
        public static int author_accent = 2131034156;
        public static int author_accent_bright = 2131034157;
        public static int author_accent_deep = 2131034158;
        public static int author_accent_soft = 2131034159;
        public static int author_accent_track = 2131034160;
        public static int author_activity = 2131034161;
        public static int author_activity_soft = 2131034162;
        public static int author_background_end = 2131034163;
        public static int author_background_start = 2131034164;
        public static int author_body = 2131034165;
        public static int author_button_primary = 2131034166;
        public static int author_button_secondary = 2131034167;
        public static int author_danger = 2131034168;
        public static int author_danger_soft = 2131034169;
        public static int author_icon_muted = 2131034170;
        public static int author_ink = 2131034171;
        public static int author_muted = 2131034172;
        public static int author_on_button_primary =
                2131034173;
        public static int author_panel_stroke = 2131034174;
        public static int author_success = 2131034175;
        public static int author_success_soft = 2131034176;
        public static int author_surface = 2131034177;
        public static int author_surface_soft = 2131034178;
        public static int author_warning = 2131034179;
        public static int author_warning_soft = 2131034180;
        public static int avatar_gallery_background =
                2131034181;
        public static int avatar_gallery_text_secondary =
                2131034182;
        public static int avatar_gallery_tile_placeholder =
                2131034183;
        public static int avatar_gallery_toolbar = 2131034184;
        /**
         * background (2131034185) is a separate color from app_background (2131034148) and
         * on_background (2131035036).
         */
        public static int background = 2131034185;
        public static int black = 2131034190;
        public static int blue_500 = 2131034191;
        public static int book_detail_action_ink = 2131034192;
        public static int book_review_simple_card_bg =
                2131034193;
        public static int book_review_sort_button_bg =
                2131034194;
        public static int book_review_sort_button_text =
                2131034195;
        /**
         * The book_review_spoiler_* colors run from 2131034196 to 2131034201. They are separate
         * from review_warning and review_warning_bg further down.
         */
        public static int book_review_spoiler_action_surface =
                2131034196;
        public static int book_review_spoiler_action_text =
                2131034197;
        public static int book_review_spoiler_border =
                2131034198;
        public static int book_review_spoiler_hint =
                2131034199;
        public static int book_review_spoiler_surface =
                2131034200;
        public static int book_review_spoiler_text =
                2131034201;
        /**
         * Each book role has a text color and a _bg color one value higher: author
         * 2131034202/2131034203, editor 2131034204/2131034205, and so on up to translator
         * 2131034212/2131034213. For the six roles here, the _bg value is the text value plus 1.
         */
        public static int book_role_author = 2131034202;
        public static int book_role_author_bg = 2131034203;
        public static int book_role_editor = 2131034204;
        public static int book_role_editor_bg = 2131034205;
        public static int book_role_manager = 2131034206;
        public static int book_role_manager_bg = 2131034207;
        public static int book_role_moderator = 2131034208;
        public static int book_role_moderator_bg =
                2131034209;
        public static int book_role_proofreader = 2131034210;
        public static int book_role_proofreader_bg =
                2131034211;
        public static int book_role_translator = 2131034212;
        public static int book_role_translator_bg =
                2131034213;
        public static int card_background = 2131034228;
        /**
         * The chapter_comment_* and chapter_composer_* colors sit together from 2131034233 to
         * 2131034249. The chapter_composer_submit_* family alone spans 2131034242 to 2131034247.
         */
        public static int chapter_comment_body_text =
                2131034233;
        public static int chapter_comment_counter_text =
                2131034234;
        public static int chapter_comment_description_text =
                2131034235;
        public static int chapter_comment_divider =
                2131034236;
        public static int chapter_composer_field_surface =
                2131034237;
        public static int chapter_composer_hint =
                2131034238;
        public static int chapter_composer_input_stroke =
                2131034239;
        public static int chapter_composer_outline =
                2131034240;
        public static int chapter_composer_secondary_surface =
                2131034241;
        public static int chapter_composer_submit_background =
                2131034242;
        /**
         * The value continues on the next line only for width.
         */
        public static int chapter_composer_submit_disabled_surface =
                2131034243;
        public static int chapter_composer_submit_label =
                2131034244;
        public static int chapter_composer_submit_ripple =
                2131034245;
        public static int chapter_composer_submit_surface =
                2131034246;
        public static int chapter_composer_submit_text =
                2131034247;
        public static int chapter_composer_surface =
                2131034248;
        public static int chapter_composer_text = 2131034249;
        public static int chapter_entry_secondary = 2131034250;
        public static int chapter_entry_surface = 2131034251;
        public static int chapter_entry_text = 2131034252;
        public static int chapter_replies_divider = 2131034253;
        public static int chapter_replies_surface =
                2131034254;
        public static int chapter_sort_option_text =
                2131034255;
        public static int chapter_spoiler_button = 2131034256;
        /**
         * The circle_* colors run from 2131034257 to 2131034270. They share names with nothing in
         * the drawable group, even though drawables named bg_circle_* and circle_* exist there.
         */
        public static int circle_accent = 2131034257;
        public static int circle_accent_soft = 2131034258;
        public static int circle_activity = 2131034259;
        public static int circle_activity_soft = 2131034260;
        public static int circle_background = 2131034261;
        public static int circle_body = 2131034262;
        public static int circle_hairline = 2131034263;
        public static int circle_ink = 2131034264;
        public static int circle_muted = 2131034265;
        public static int circle_reaction_active = 2131034266;
        public static int circle_section_pressed = 2131034267;
        public static int circle_surface = 2131034268;
        public static int circle_text_field_stroke = 2131034269;
        public static int circle_tile_soft = 2131034270;
        /**
         * colorPrimary (2131034271) and primary (2131035041) are two separate colors; neither name
         * stands in for the other.
         */
        public static int colorPrimary = 2131034271;
        public static int composer_tool_tint = 2131034283;
        /**
         * The detail_glass_* colors run from 2131034322 to 2131034334. The read_ subset (bottom,
         * edge, pressed, text, top) sits at 2131034329 to 2131034333.
         */
        public static int detail_glass_accent = 2131034322;
        public static int detail_glass_edge = 2131034323;
        public static int detail_glass_edge_shadow =
                2131034324;
        public static int detail_glass_fallback = 2131034325;
        public static int detail_glass_highlight = 2131034326;
        public static int detail_glass_ink = 2131034327;
        public static int detail_glass_pressed = 2131034328;
        public static int detail_glass_read_bottom = 2131034329;
        public static int detail_glass_read_edge = 2131034330;
        public static int detail_glass_read_pressed =
                2131034331;
        public static int detail_glass_read_text = 2131034332;
        public static int detail_glass_read_top = 2131034333;
        public static int detail_glass_tint = 2131034334;
        /**
         * color.divider (2131034339) is a color, while id.divider (2131231137) is a view id with
         * the same short name.
         */
        public static int divider = 2131034339;
        public static int feedback_toggle_bg = 2131034342;
        public static int feedback_toggle_stroke = 2131034343;
        public static int feedback_toggle_text = 2131034344;
        /**
         * The gray scale runs gray_100 to gray_700 at 2131034347 to 2131034353. gray_n equals
         * 2131034346 + n/100; for example gray_400 is 2131034346 + 4 = 2131034350.
         */
        public static int gray_100 = 2131034347;
        public static int gray_200 = 2131034348;
        public static int gray_300 = 2131034349;
        public static int gray_400 = 2131034350;
        public static int gray_500 = 2131034351;
        public static int gray_600 = 2131034352;
        public static int gray_700 = 2131034353;
        public static int home_channel_accent = 2131034356;
        public static int home_channel_inactive_text =
                2131034357;
        public static int home_channel_selected_text =
                2131034358;
        public static int login_text_field_hint = 2131034359;
        public static int login_text_field_stroke = 2131034360;
        /**
         * The novel_detail_* colors run from 2131035017 to 2131035035. They sit well above
         * gray_700 (2131034353), so this group's values do not step evenly across prefixes.
         */
        public static int novel_detail_author_bg = 2131035017;
        public static int novel_detail_background = 2131035018;
        public static int novel_detail_bookshelf_border =
                2131035019;
        public static int novel_detail_flower_action_blue =
                2131035020;
        public static int novel_detail_hero_tint = 2131035021;
        public static int novel_detail_illustrator_bg =
                2131035022;
        public static int novel_detail_line = 2131035023;
        public static int novel_detail_muted = 2131035024;
        public static int novel_detail_notice_background =
                2131035025;
        public static int novel_detail_notice_icon = 2131035026;
        public static int novel_detail_notice_text = 2131035027;
        public static int novel_detail_orange = 2131035028;
        public static int novel_detail_rating_action_blue =
                2131035029;
        public static int novel_detail_rating_bg = 2131035030;
        public static int novel_detail_red = 2131035031;
        public static int novel_detail_review_active =
                2131035032;
        public static int novel_detail_surface = 2131035033;
        public static int novel_detail_tag_ink = 2131035034;
        public static int novel_detail_text = 2131035035;
        /**
         * on_background, on_primary and on_surface are consecutive at 2131035036 to 2131035038.
         */
        public static int on_background = 2131035036;
        public static int on_primary = 2131035037;
        public static int on_surface = 2131035038;
        public static int orange_500 = 2131035039;
        public static int password_recovery_code_action =
                2131035040;
        /**
         * primary is 2131035041 and primary_variant is 2131035050, so the two are not adjacent
         * values.
         */
        public static int primary = 2131035041;
        public static int primary_variant = 2131035050;
        /**
         * The profile_* colors run from 2131035051 to 2131035067, including the profile_edit_*
         * subset at 2131035055 to 2131035059.
         */
        public static int profile_accent = 2131035051;
        public static int profile_accent_soft = 2131035052;
        public static int profile_body = 2131035053;
        public static int profile_divider = 2131035054;
        public static int profile_edit_input_stroke = 2131035055;
        public static int profile_edit_save_bg = 2131035056;
        public static int profile_edit_toggle_bg = 2131035057;
        public static int profile_edit_toggle_stroke =
                2131035058;
        public static int profile_edit_toggle_text = 2131035059;
        public static int profile_field_surface = 2131035060;
        public static int profile_hero_end = 2131035061;
        public static int profile_hero_start = 2131035062;
        public static int profile_ink = 2131035063;
        public static int profile_muted = 2131035064;
        public static int profile_page_background = 2131035065;
        public static int profile_surface = 2131035066;
        public static int profile_surface_border = 2131035067;
        public static int purple_500 = 2131035068;
        public static int ranking_sidebar_active = 2131035069;
        public static int ranking_sidebar_background =
                2131035070;
        public static int ranking_sidebar_selected_background =
                2131035071;
        public static int ranking_sidebar_text = 2131035072;
        /**
         * The four rating colors are ordered by spelling: high 2131035073, low 2131035074,
         * medium_high 2131035075, medium_low 2131035076. Ranking them from low to high means
         * naming each, not adding an index to rating_high.
         */
        public static int rating_high = 2131035073;
        public static int rating_low = 2131035074;
        public static int rating_medium_high = 2131035075;
        public static int rating_medium_low = 2131035076;
        /**
         * The reader_* colors run from 2131035077 to 2131035081, separate from the reader_*
         * drawables with similar names.
         */
        public static int reader_chip_bg = 2131035077;
        public static int reader_primary = 2131035078;
        public static int reader_primary_dark = 2131035079;
        public static int reader_primary_track = 2131035080;
        public static int reader_secondary_text = 2131035081;
        /**
         * The review_* colors run from 2131035082 to 2131035094. review_action_red (2131035083)
         * and review_action_red_pressed (2131035084) are adjacent.
         */
        public static int review_accent = 2131035082;
        public static int review_action_red = 2131035083;
        public static int review_action_red_pressed =
                2131035084;
        public static int review_background = 2131035085;
        public static int review_body = 2131035086;
        public static int review_hairline = 2131035087;
        public static int review_ink = 2131035088;
        public static int review_muted = 2131035089;
        public static int review_reply_target_bg = 2131035090;
        public static int review_surface = 2131035091;
        public static int review_toolbar = 2131035092;
        public static int review_warning = 2131035093;
        public static int review_warning_bg = 2131035094;
        /**
         * The setting_* colors run from 2131035101 to 2131035107. setting_text_primary is another
         * color than app_text_primary or text_primary.
         */
        public static int setting_icon_muted = 2131035101;
        public static int setting_page_end = 2131035102;
        public static int setting_page_start = 2131035103;
        public static int setting_panel = 2131035104;
        public static int setting_panel_stroke = 2131035105;
        public static int setting_text_primary = 2131035106;
        public static int setting_text_secondary = 2131035107;
        public static int skeleton_surface = 2131035108;
        public static int stats_label = 2131035109;
        public static int surface = 2131035110;
        /**
         * The tag_filter_* colors run from 2131035117 to 2131035134. The three page colors are
         * listed center, end, start: 2131035123, 2131035124, 2131035125.
         */
        public static int tag_filter_accent = 2131035117;
        public static int tag_filter_accent_soft =
                2131035118;
        public static int tag_filter_chip_bg = 2131035119;
        public static int tag_filter_chip_stroke =
                2131035120;
        public static int tag_filter_chip_text = 2131035121;
        public static int tag_filter_empty_stroke =
                2131035122;
        public static int tag_filter_page_center =
                2131035123;
        public static int tag_filter_page_end = 2131035124;
        public static int tag_filter_page_start = 2131035125;
        public static int tag_filter_section = 2131035126;
        public static int tag_filter_slider_inactive =
                2131035127;
        public static int tag_filter_stroke = 2131035128;
        public static int tag_filter_surface = 2131035129;
        public static int tag_filter_surface_muted =
                2131035130;
        public static int tag_filter_surface_soft =
                2131035131;
        public static int tag_filter_text_muted = 2131035132;
        public static int tag_filter_text_primary =
                2131035133;
        public static int tag_filter_text_secondary =
                2131035134;
        /**
         * text_primary (2131035135) and text_secondary (2131035136) are the group's generic text
         * colors, distinct from the prefixed ones above.
         */
        public static int text_primary = 2131035135;
        public static int text_secondary = 2131035136;
        public static int white = 2131035164;
    }

    /**
     * Dimension entries, not in value order: drawer_frost_radius (2131099799) is listed after
     * glass_bar_side_margin (2131099803). The last four jump to 2131100452 and up.
     */
    public static final class dimen {

        private dimen() {
        }

        /**
         * The book review dimensions are consecutive, 2131099730 to 2131099732, and
         * color_option_margin and color_option_size follow at 2131099739 and 2131099740.
         */
        public static int book_review_avatar = 2131099730;
        public static int book_review_column_gap = 2131099731;
        public static int book_review_side = 2131099732;
        public static int color_option_margin = 2131099739;
        public static int color_option_size = 2131099740;
        public static int glass_bar_side_margin = 2131099803;

        /**
         * Out of value order, as noted for the group. dimen.drawer_frost_radius (2131099799) and
         * id.drawer_frost_layer (2131231152) also differ in group and value.
         */
        public static int drawer_frost_radius = 2131099799;
        /**
         * The two novel detail section header dimensions are adjacent, 2131100452 and 2131100453.
         * The reader line spacing and review line thickness follow at 2131100454 and 2131100455.
         */
        public static int novel_detail_section_header_height =
                2131100452;
        public static int novel_detail_section_header_padding =
                2131100453;
        public static int reader_text_line_spacing_extra =
                2131100454;
        public static int review_line_thickness = 2131100455;
    }

    /**
     * String entries. app_name (2131755038) is listed first even though admob_app_id (2131755035)
     * and announcement_close (2131755037) are lower. After those three, the values rise with the
     * names.
     */
    public static final class string {

        private string() {
        }

        public static int app_name = 2131755038;
        public static int admob_app_id = 2131755035;
        public static int announcement_close = 2131755037;
        /**
         * book_fans_list_end and book_fans_more_count are adjacent, 2131755040 and 2131755041. The
         * book_review_* strings follow from 2131755042 to 2131755046.
         */
        public static int book_fans_list_end = 2131755040;
        public static int book_fans_more_count = 2131755041;
        public static int book_review_body_hint = 2131755042;
        public static int book_review_minimum = 2131755043;
        public static int book_review_send = 2131755044;
        /**
         * book_review_send (2131755044) and book_review_sending (2131755045) are separate strings,
         * so switching a button between idle and busy text means switching between them. The
         * chapter_comment_send and _sending pair works the same way at 2131755062 and 2131755063.
         */
        public static int book_review_sending = 2131755045;
        public static int book_review_spoiler_action =
                2131755046;
        public static int chapter_all_comments = 2131755060;
        public static int chapter_comment_reply_action =
                2131755061;
        public static int chapter_comment_send = 2131755062;
        public static int chapter_comment_sending = 2131755063;
        /**
         * chapter_hot_comments and chapter_latest_comments (2131755064, 2131755065) are separate
         * from the sort labels chapter_sort_hot and chapter_sort_latest (2131755067, 2131755068).
         */
        public static int chapter_hot_comments = 2131755064;
        public static int chapter_latest_comments = 2131755065;
        public static int chapter_latest_unavailable =
                2131755066;
        public static int chapter_sort_hot = 2131755067;
        public static int chapter_sort_latest = 2131755068;
        /**
         * The home_channel_* strings run from 2131755101 to 2131755104. The manga and novel
         * entries each have a plain value and a variant one higher: _unavailable and _selected.
         */
        public static int home_channel_manga = 2131755101;
        public static int home_channel_manga_unavailable =
                2131755102;
        public static int home_channel_novel = 2131755103;
        public static int home_channel_novel_selected =
                2131755104;
        public static int home_filter_entry = 2131755105;
        public static int home_tab_recommend = 2131755106;
        /**
         * The nine network_notice_* strings are consecutive, from 2131755212 (body) to 2131755220
         * (title). network_notice_retry and network_notice_retrying are separate values,
         * 2131755218 and 2131755219.
         */
        public static int network_notice_body = 2131755212;
        public static int network_notice_connected = 2131755213;
        public static int network_notice_connected_retry_action =
                2131755214;
        public static int network_notice_download = 2131755215;
        public static int network_notice_hint = 2131755216;
        public static int network_notice_offline_body =
                2131755217;
        public static int network_notice_retry = 2131755218;
        public static int network_notice_retrying =
                2131755219;
        public static int network_notice_title = 2131755220;
        public static int novel_detail_home = 2131755224;
        public static int novel_detail_loading = 2131755225;
        /**
         * The ten reader_* strings are consecutive, from 2131755239 (reader_back) to 2131755248
         * (reader_volume_key_label). reader_switch_off comes one below reader_switch_on because of
         * spelling order.
         */
        public static int reader_back = 2131755239;
        public static int reader_book_detail = 2131755240;
        public static int reader_chapter_comment_label =
                2131755241;
        public static int reader_illustration = 2131755242;
        public static int reader_illustration_number =
                2131755243;
        public static int reader_illustration_spoiler_label =
                2131755244;
        public static int reader_settings_pane = 2131755245;
        public static int reader_switch_off = 2131755246;
        public static int reader_switch_on = 2131755247;
        public static int reader_volume_key_label =
                2131755248;
    }

    /**
     * Four xml resource entries in rising order: 2131951616, 2131951617, 2131951618 and
     * 2131951621.
     */
    public static final class xml {

        private xml() {
        }

        public static int app_update_file_paths = 2131951616;
        public static int backup_rules = 2131951617;
        public static int data_extraction_rules = 2131951618;
        public static int network_security_config = 2131951621;
    }

    /**
     * View id entries, the largest group, from 2131230768 (actionAuthorWorkMore) to 2131232242
     * (watchRewardButton). The listing follows case-sensitive character order, so an uppercase
     * letter sorts before '_' and '_' before a lowercase letter. That is why drawerWordsContainer
     * (2131231151) precedes drawer_frost_layer (2131231152), and im_return (2131231339) precedes
     * imageView (2131231343).
     */
    public static final class id {

        private id() {
        }

        /**
         * actionAuthorWorkMore (2131230768) and actionMore (2131230771) are separate ids. A view
         * tagged with one is not found by looking up the other.
         */
        public static int actionAuthorWorkMore = 2131230768;
        public static int actionMore = 2131230771;
        public static int actionRow = 2131230772;
        public static int actvVolume = 2131230793;
        public static int adFreeCountdown = 2131230794;
        public static int adFreeExpires = 2131230795;
        public static int adFreeFeedback = 2131230796;
        public static int adFreeScroll = 2131230797;
        public static int adFreeStatus = 2131230798;
        public static int adFreeToolbar = 2131230799;
        public static int addToBookshelf = 2131230801;
        public static int allVolumesArrow = 2131230808;
        public static int allVolumesLabel = 2131230809;
        public static int alsoReadingSection = 2131230810;
        public static int announcementCloseButton = 2131230814;
        public static int announcementIcon = 2131230815;
        public static int authorBookCover = 2131230821;
        public static int authorBookDesc = 2131230822;
        public static int authorBookMeta = 2131230823;
        public static int authorBookRating = 2131230824;
        public static int authorBookTags = 2131230825;
        public static int authorBookTitle = 2131230826;
        public static int authorEmptyLayout = 2131230827;
        public static int authorEmptyText = 2131230828;
        public static int authorFinishedCount = 2131230829;
        public static int authorLoadingLayout = 2131230830;
        public static int authorNovelRecyclerView = 2131230831;
        public static int authorProfileAvatar = 2131230832;
        public static int authorProfileBadge = 2131230833;
        public static int authorProfileName = 2131230834;
        public static int authorProfileSignature = 2131230835;
        public static int authorProfileTitle = 2131230836;
        public static int authorProfileToolbar = 2131230837;
        public static int authorWordsCount = 2131230838;
        public static int authorWorksCount = 2131230839;
        public static int authorWorksTitle = 2131230840;
        public static int avatarGalleryEmpty = 2131230845;
        public static int avatarGalleryGrid = 2131230846;
        public static int avatarGalleryProgress = 2131230847;
        public static int avatarGalleryToolbar = 2131230848;
        public static int backgroundPreview = 2131230849;
        public static int backgroundSettingArrow = 2131230850;
        public static int backgroundSettingContainer = 2131230851;
        public static int bannerContainer = 2131230852;
        public static int bannerDesc = 2131230853;
        public static int bannerImage = 2131230854;
        public static int bannerIndicator = 2131230855;
        public static int bannerSkeleton = 2131230856;
        public static int bannerViewPager = 2131230857;
        public static int batteryNow = 2131230860;
        public static int bookAuthor = 2131230865;
        public static int bookChapterFeedHost = 2131230866;
        public static int bookChaptersPane = 2131230867;
        public static int bookCover = 2131230868;
        public static int bookCoverFrame = 2131230869;
        public static int bookDesc = 2131230870;
        public static int bookFansLoading = 2131230871;
        public static int bookFansMore = 2131230872;
        public static int bookFansPreview = 2131230873;
        public static int bookFansSection = 2131230874;
        public static int bookFansState = 2131230875;
        public static int bookGroup = 2131230876;
        public static int bookImage = 2131230877;
        public static int bookInfoLayout = 2131230878;
        public static int bookIntro = 2131230879;
        public static int bookRating = 2131230880;
        public static int bookRatingBadge = 2131230881;
        public static int bookReplyTextColumn = 2131230882;
        public static int bookReviewPane = 2131230883;
        public static int bookSummary = 2131230884;
        public static int bookTagLinearLayout = 2131230885;
        public static int bookTitle = 2131230886;
        public static int bookUpdateBadge = 2131230887;
        public static int bookcaseStatus = 2131230888;
        public static int bookshelfRecyclerView = 2131230889;
        public static int bookstoreScrollView = 2131230890;
        public static int bottomBar = 2131230892;
        public static int bottomNavigationView = 2131230893;
        public static int bottomSetting = 2131230894;
        public static int btnAllVolumes = 2131230904;
        public static int btnApplyFilters = 2131230905;
        public static int btnAuthorActionsCancel = 2131230906;
        public static int btnAuthorRewardRecordClose =
                2131230907;
        public static int btnAuthorWorkActionsCancel =
                2131230908;
        /**
         * Several back controls have their own ids: btnBack 2131230909, ivBack 2131231370,
         * rankingBackButton 2131231687, reg_back 2131231772, plus the im_return family.
         */
        public static int btnBack = 2131230909;
        public static int btnCancel = 2131230910;
        public static int btnCancelQuote = 2131230911;
        public static int btnCancelVolumeDialog = 2131230912;
        public static int btnChapterCollapseReplies = 2131230913;
        public static int btnChapterCommentActions = 2131230914;
        public static int btnChapterMoreReplies = 2131230915;
        public static int btnChatToolEmoji = 2131230916;
        public static int btnChatToolImage = 2131230917;
        public static int btnCloseTagDrawer = 2131230918;
        public static int btnConfirmEmailVerification =
                2131230919;
        public static int btnCopy = 2131230920;
        public static int btnCopyEmail = 2131230921;
        public static int btnCreateVolume = 2131230922;
        public static int btnCreateVolumeWithCover =
                2131230923;
        public static int btnDetailMore = 2131230924;
        public static int btnDetailSearch = 2131230925;
        public static int btnDrafts = 2131230926;
        public static int btnEditCancel = 2131230927;
        public static int btnEditFormat = 2131230928;
        public static int btnEditNovel = 2131230929;
        public static int btnEditRetry = 2131230930;
        public static int btnExchange = 2131230931;
        public static int btnFooterBookReviews = 2131230932;
        public static int btnFooterRecommend = 2131230933;
        public static int btnFooterReview = 2131230934;
        public static int btnForumSizeCancel = 2131230935;
        public static int btnForumSizeConfirm = 2131230936;
        public static int btnHideWork = 2131230937;
        public static int btnInsertIllustration = 2131230938;
        public static int btnLoginPasswordNoticeConfirm =
                2131230939;
        public static int btnLogout = 2131230940;
        public static int btnMoreTags = 2131230941;
        public static int btnNewChapter = 2131230942;
        public static int btnNewVolume = 2131230943;
        public static int btnOpenHelp = 2131230944;
        public static int btnPickSmall = 2131230945;
        public static int btnPrimaryAction = 2131230946;
        public static int btnPrivateChat = 2131230947;
        public static int btnPublish = 2131230948;
        public static int btnPublishBookReview = 2131230949;
        public static int btnQuote = 2131230950;
        public static int btnReaderEndBookDetail = 2131230951;
        public static int btnReaderEndWriteReview = 2131230952;
        public static int btnRefreshAuthorZone = 2131230953;
        public static int btnRemove = 2131230954;
        public static int btnReplyActions = 2131230955;
        public static int btnReplyToolCode = 2131230956;
        public static int btnReplyToolEmoji = 2131230957;
        public static int btnReplyToolImage = 2131230958;
        public static int btnResetFilters = 2131230959;
        public static int btnSave = 2131230960;
        public static int btnSaveDraft = 2131230961;
        public static int btnSaveProfile = 2131230962;
        public static int btnSaveToAlbum = 2131230963;
        public static int btnSend = 2131230964;
        public static int btnSendEmail = 2131230965;
        public static int btnSendVerificationCode = 2131230966;
        public static int btnSettingConfirmCancel = 2131230967;
        public static int btnSettingConfirmConfirm = 2131230968;
        public static int btnSettingTop = 2131230969;
        public static int btnSettingTopLoading = 2131230970;
        /**
         * The three sex options are consecutive: btnSexFemale 2131230971, btnSexMale 2131230972,
         * btnSexPrivate 2131230973. Their group container is toggleProfileSex at 2131232027.
         */
        public static int btnSexFemale = 2131230971;
        public static int btnSexMale = 2131230972;
        public static int btnSexPrivate = 2131230973;
        /**
         * The seven btnSort* ids run from btnSortComplaint 2131230974 to btnSortViews 2131230980
         * in name order. Mapping a sort choice to an id needs an explicit case for each one.
         */
        public static int btnSortComplaint = 2131230974;
        public static int btnSortError = 2131230975;
        public static int btnSortFeature = 2131230976;
        public static int btnSortReplies = 2131230977;
        public static int btnSortSuggestion = 2131230978;
        public static int btnSortTime = 2131230979;
        public static int btnSortViews = 2131230980;
        public static int btnStartupAnnouncementAction =
                2131230981;
        public static int btnStartupAnnouncementClose =
                2131230982;
        public static int btnStartupAnnouncementDismiss =
                2131230983;
        public static int btnSubmit = 2131230984;
        public static int btnSubmitFeedback = 2131230985;
        public static int btnSubmitReply = 2131230986;
        /**
         * The eleven btnTag* ids are consecutive, from btnTagBold 2131230987 to btnTagUrl
         * 2131230997, in name order.
         */
        public static int btnTagBold = 2131230987;
        public static int btnTagCode = 2131230988;
        public static int btnTagItalic = 2131230989;
        public static int btnTagMatchMode = 2131230990;
        public static int btnTagMention = 2131230991;
        public static int btnTagQuote = 2131230992;
        public static int btnTagSize = 2131230993;
        public static int btnTagSpoiler = 2131230994;
        public static int btnTagStrike = 2131230995;
        public static int btnTagUnderline = 2131230996;
        public static int btnTagUrl = 2131230997;
        /**
         * The type buttons are ordered by spelling, not by number: btnTypeFour 2131230998,
         * btnTypeOne 2131230999, btnTypeThree 2131231000, btnTypeTwo 2131231001. Computing an id
         * as btnTypeOne plus (n - 1) would return btnTypeThree for n = 2.
         */
        public static int btnTypeFour = 2131230998;
        public static int btnTypeOne = 2131230999;
        public static int btnTypeThree = 2131231000;
        public static int btnTypeTwo = 2131231001;
        public static int btnVoteCancel = 2131231002;
        public static int btnVoteConfirm = 2131231003;
        public static int bubbleContainer = 2131231004;
        public static int cancelButton = 2131231008;
        public static int cardMyPost = 2131231010;
        public static int catalog = 2131231012;
        public static int catalogBackRow = 2131231013;
        public static int catalogEntryState = 2131231014;
        public static int catalogLoadMessage = 2131231015;
        public static int catalogLoadProgress = 2131231016;
        public static int catalogLoadState = 2131231017;
        public static int catalogRefresh = 2131231018;
        public static int catalogSheetPanel = 2131231019;
        public static int cbSpoiler = 2131231020;
        public static int chapterCommentBody = 2131231029;
        public static int chapterCommentEntry = 2131231030;
        public static int chapterCommentSection = 2131231031;
        public static int chapterCommentSettingRow =
                2131231032;
        /**
         * A switch id is followed by its Thumb and Track ids one value apart: chapterCommentSwitch
         * 2131231033, Thumb 2131231034, Track 2131231035. The illustrationSpoilerSwitch and
         * volumeKeySwitch families follow the same layout.
         */
        public static int chapterCommentSwitch = 2131231033;
        public static int chapterCommentSwitchThumb =
                2131231034;
        public static int chapterCommentSwitchTrack =
                2131231035;
        public static int chapterCommentsFeed = 2131231036;
        public static int chapterDrawerHandle = 2131231037;
        public static int chapterDrawerHeader = 2131231038;
        public static int chapterEmptyHint = 2131231039;
        public static int chapterEmptyTitle = 2131231040;
        public static int chapterInlineReplyEditor = 2131231041;
        public static int chapterList = 2131231042;
        public static int chapterName = 2131231043;
        public static int chapterNewComposer = 2131231044;
        public static int chapterNewInput = 2131231045;
        public static int chapterNewSpoiler = 2131231046;
        public static int chapterNewSubmit = 2131231047;
        public static int chapterReplies = 2131231048;
        public static int chapterReplyCancel = 2131231049;
        public static int chapterReplyEditorSlot = 2131231050;
        public static int chapterReplyInput = 2131231051;
        public static int chapterReplySpoiler = 2131231052;
        public static int chapterReplySubmit = 2131231053;
        public static int chapterReplyTarget = 2131231054;
        public static int chapterRootComment = 2131231055;
        public static int chapterSortHot = 2131231056;
        public static int chapterSortLatest = 2131231057;
        public static int chapterSortTitle = 2131231058;
        public static int chapterThreadDivider = 2131231059;
        public static int chatConversationRoot = 2131231060;
        public static int chatDrawerContainer = 2131231061;
        public static int chatToolRow = 2131231062;
        public static int chatToolbar = 2131231063;
        public static int classFilterText = 2131231068;
        public static int clearImageButton = 2131231069;
        public static int commentEmptyView = 2131231078;
        public static int commentPageContainer = 2131231079;
        public static int commentProgressBar = 2131231080;
        public static int commentRecyclerView = 2131231081;
        public static int commentSourceChapter = 2131231082;
        public static int commentSwipeRefresh = 2131231083;
        public static int commentVolumeTabs = 2131231084;
        public static int confirmButton = 2131231086;
        public static int containerDislike = 2131231090;
        public static int containerLike = 2131231091;
        public static int contentFormatToolbar = 2131231093;
        public static int contentLayout = 2131231094;
        public static int convertRadioGroup = 2131231100;
        public static int cover = 2131231104;
        public static int darkColorContainer = 2131231111;
        public static int darkColorTitle = 2131231112;
        public static int deleteBackground = 2131231118;
        public static int detailMenuBrowser = 2131231126;
        public static int detailMenuHome = 2131231127;
        public static int detailMenuShare = 2131231128;
        /**
         * id.divider (2131231137) is a view id; color.divider (2131034339) is a color. Both are
         * ints, so passing one where the other is expected is not caught by the type system.
         */
        public static int divider = 2131231137;
        public static int drawerAnimeContainer = 2131231146;
        public static int drawerCategoryContainer = 2131231147;
        public static int drawerSortContainer = 2131231148;
        public static int drawerStatusContainer = 2131231149;
        public static int drawerTagContainer = 2131231150;
        public static int drawerWordsContainer = 2131231151;
        /**
         * drawer_frost_layer uses underscores while its neighbours use camel case, and it sits
         * right after drawerWordsContainer because '_' sorts after uppercase 'W'.
         */
        public static int drawer_frost_layer = 2131231152;
        public static int editComposer = 2131231159;
        public static int editComposerHeader = 2131231160;
        public static int editComposerRoot = 2131231161;
        public static int editComposerScrim = 2131231162;
        public static int editForm = 2131231163;
        public static int editHeading = 2131231164;
        public static int editScroll = 2131231165;
        public static int editStatus = 2131231166;
        /**
         * The eggGift* ids run from eggGiftBookName 2131231169 to eggGiftStock 2131231186, in name
         * order.
         */
        public static int eggGiftBookName = 2131231169;
        public static int eggGiftClose = 2131231170;
        public static int eggGiftExchangeConfirm = 2131231171;
        public static int eggGiftExchangeCost = 2131231172;
        public static int eggGiftExchangeCount = 2131231173;
        public static int eggGiftExchangePanel = 2131231174;
        public static int eggGiftExchangeToggle = 2131231175;
        public static int eggGiftLogin = 2131231176;
        public static int eggGiftMinus = 2131231177;
        public static int eggGiftPlus = 2131231178;
        public static int eggGiftPrice = 2131231179;
        public static int eggGiftProgress = 2131231180;
        public static int eggGiftQuantityHint = 2131231181;
        public static int eggGiftScore = 2131231182;
        public static int eggGiftSend = 2131231183;
        public static int eggGiftSendCount = 2131231184;
        public static int eggGiftStatus = 2131231185;
        public static int eggGiftStock = 2131231186;
        public static int eggLayout = 2131231187;
        public static int eggNumber = 2131231188;
        public static int egold = 2131231189;
        public static int emailVerificationCodeRow = 2131231191;
        public static int emailVerificationProgress =
                2131231192;
        public static int emptyLayout = 2131231194;
        public static int emptySubtitle = 2131231195;
        public static int emptyTitle = 2131231196;
        public static int emptyView = 2131231197;
        public static int etChapterName = 2131231203;
        public static int etContent = 2131231204;
        public static int etEmailVerificationCode = 2131231205;
        public static int etExchangeCount = 2131231206;
        public static int etFeedbackContent = 2131231207;
        public static int etFeedbackTitle = 2131231208;
        public static int etForumSize = 2131231209;
        public static int etIntro = 2131231210;
        public static int etIsbody = 2131231211;
        public static int etKeywords = 2131231212;
        public static int etMentionSearch = 2131231213;
        public static int etProfileIntro = 2131231214;
        public static int etProfileName = 2131231215;
        public static int etProfileQq = 2131231216;
        public static int etProfileSign = 2131231217;
        public static int etProfileUrl = 2131231218;
        public static int etReplyContent = 2131231219;
        public static int etSendCount = 2131231220;
        public static int etTitle = 2131231221;
        public static int etVolumeName = 2131231222;
        public static int fabAdd = 2131231226;
        public static int fabCirclePublish = 2131231227;
        public static int fanAvatar = 2131231229;
        public static int fanName = 2131231230;
        public static int fanPoints = 2131231231;
        public static int fanPosition = 2131231232;
        public static int fanRank = 2131231233;
        public static int fansList = 2131231234;
        public static int fansLoading = 2131231235;
        public static int fansState = 2131231236;
        public static int fansToolbar = 2131231237;
        public static int filterBar = 2131231242;
        public static int filterLoadingProgress = 2131231243;
        public static int finishedBooksPanel = 2131231244;
        public static int flowerLayout = 2131231255;
        public static int flowerNumber = 2131231256;
        public static int flowerRankingPanel = 2131231257;
        public static int fontColorCancelButton = 2131231258;
        public static int fontColorConfirmButton = 2131231259;
        public static int fontColorCurrentPreview = 2131231260;
        public static int fontColorPresetContainer = 2131231261;
        public static int fontColorPreview = 2131231262;
        public static int fontColorResetButton = 2131231263;
        public static int fontColorSettingArrow = 2131231264;
        public static int fontColorSettingContainer =
                2131231265;
        public static int fontColorSettingRow = 2131231266;
        public static int fontColorValueText = 2131231267;
        public static int fontColorWheelDialog = 2131231268;
        public static int fontSizeLabel = 2131231269;
        public static int fontSizeSeekBar = 2131231270;
        public static int footer = 2131231271;
        /**
         * The footer icons and labels come in pairs one value apart: Favorite
         * 2131231272/2131231273, Rating 2131231274/2131231275, Recommend 2131231276/2131231277.
         */
        public static int footerFavoriteIcon = 2131231272;
        public static int footerFavoriteLabel = 2131231273;
        public static int footerRatingIcon = 2131231274;
        public static int footerRatingLabel = 2131231275;
        public static int footerRecommendIcon = 2131231276;
        public static int footerRecommendLabel = 2131231277;
        public static int foregroundLayout = 2131231278;
        public static int forgot_password = 2131231280;
        public static int header = 2131231293;
        public static int helpContainer = 2131231295;
        public static int helpToolbar = 2131231296;
        public static int historySection = 2131231299;
        public static int homeChannelTabs = 2131231302;
        public static int homeCirclePage = 2131231303;
        public static int homeFilter = 2131231304;
        public static int homeGlassNavigation = 2131231305;
        public static int homeLogo = 2131231306;
        public static int homeMangaTab = 2131231307;
        public static int homeNavigationAvatar = 2131231308;
        public static int homeNovelTab = 2131231309;
        public static int homeRankingPage = 2131231310;
        public static int homeRecommendPage = 2131231311;
        public static int homeSectionBooks = 2131231312;
        public static int homeSectionMore = 2131231313;
        public static int homeSectionTitle = 2131231314;
        public static int homeShelfPage = 2131231315;
        public static int homeTabContent = 2131231316;
        public static int homeUserPage = 2131231317;
        public static int hotSearchContainer = 2131231320;
        public static int hotSearchSection = 2131231321;
        /**
         * Three parallel families of three slots each: iconAuthorWorkAction,
         * iconBoxAuthorWorkAction, and later rowAuthorWorkAction and tvAuthorWorkAction. Within a
         * family, slot n equals the slot 1 value plus n - 1. For example, iconBoxAuthorWorkAction2
         * is 2131231326 + 1 = 2131231327, and rowAuthorWorkAction3 is 2131231817 + 2 = 2131231819.
         */
        public static int iconAuthorWorkAction1 = 2131231323;
        public static int iconAuthorWorkAction2 = 2131231324;
        public static int iconAuthorWorkAction3 = 2131231325;
        public static int iconBoxAuthorWorkAction1 = 2131231326;
        public static int iconBoxAuthorWorkAction2 = 2131231327;
        public static int iconBoxAuthorWorkAction3 = 2131231328;
        public static int illustrationSpoilerSettingRow =
                2131231334;
        public static int illustrationSpoilerSwitch =
                2131231335;
        public static int illustrationSpoilerSwitchThumb =
                2131231336;
        public static int illustrationSpoilerSwitchTrack =
                2131231337;
        public static int illustratorProfileCaption =
                2131231338;
        /**
         * im_return (2131231339), im_return2 (2131231340) and im_return_icon (2131231341) are
         * three different ids with the names kept as written.
         */
        public static int im_return = 2131231339;
        public static int im_return2 = 2131231340;
        public static int im_return_icon = 2131231341;
        public static int imageView = 2131231343;
        public static int includeSpoilerReveal = 2131231350;
        /**
         * The three indicator ids, Flower 2131231353, Rating 2131231354 and Recommend 2131231355,
         * line up with the tab ids tabFlower, tabRating and tabRecommend later in this group.
         */
        public static int indicatorFlower = 2131231353;
        public static int indicatorRating = 2131231354;
        public static int indicatorRecommend = 2131231355;
        public static int inputMessage = 2131231357;
        public static int inputPanel = 2131231358;
        public static int interactionLayout = 2131231359;
        public static int item_author = 2131231364;
        public static int item_img = 2131231365;
        public static int item_title = 2131231366;
        public static int ivAttachment = 2131231368;
        public static int ivAvatar = 2131231369;
        public static int ivBack = 2131231370;
        public static int ivChatAvatar = 2131231371;
        public static int ivComposerEmoji = 2131231372;
        public static int ivCover = 2131231373;
        public static int ivCoverSmall = 2131231374;
        public static int ivDislike = 2131231375;
        public static int ivImage = 2131231376;
        public static int ivLike = 2131231377;
        public static int ivMentionAvatar = 2131231378;
        public static int ivPageIcon = 2131231379;
        public static int ivProfileAvatar = 2131231380;
        /**
         * The quanzi attachment ids come in three parallel runs of three: ivQuanziAttachment1 to 3
         * at 2131231381 to 2131231383, quanziAttachmentSlot1 to 3 at 2131231668 to 2131231670, and
         * tvQuanziAttachmentMore1 to 3 at 2131232123 to 2131232125. Slot n in each run is its
         * first value plus n - 1.
         */
        public static int ivQuanziAttachment1 = 2131231381;
        public static int ivQuanziAttachment2 = 2131231382;
        public static int ivQuanziAttachment3 = 2131231383;
        public static int ivQuanziAvatar = 2131231384;
        public static int ivQuanziBad = 2131231385;
        public static int ivQuanziLike = 2131231386;
        public static int ivSimpleAvatar = 2131231387;
        public static int ivThumbnail = 2131231388;
        public static int ivUserAvatar = 2131231389;
        public static int iv_delete = 2131231390;
        public static int joinTime = 2131231391;
        public static int lastUpdatePanel = 2131231395;
        public static int latestChapter = 2131231396;
        public static int layoutAllBookReview = 2131231398;
        public static int layoutBookStatsRow = 2131231399;
        public static int layoutDislike = 2131231400;
        public static int layoutForumSizeInput = 2131231401;
        public static int layoutLike = 2131231402;
        public static int layoutProfileName = 2131231403;
        public static int layoutQuanziStats = 2131231404;
        public static int layoutSpoilerReveal = 2131231405;
        public static int level = 2131231412;
        public static int lightColorContainer = 2131231414;
        public static int lightColorTitle = 2131231415;
        public static int lineSpacingLabel = 2131231418;
        public static int lineSpacingSeekBar = 2131231419;
        public static int llPostImages = 2131231423;
        public static int llQuanziAttachments = 2131231424;
        public static int loadingBar = 2131231425;
        public static int loadingLayout = 2131231426;
        public static int loadingProgress = 2131231427;
        /**
         * loadingText (2131231428) and loading_text (2131231429) are two different ids whose names
         * differ only in style. Looking up a view by the wrong one finds a different view or none.
         */
        public static int loadingText = 2131231428;
        public static int loading_text = 2131231429;
        public static int lockNotice = 2131231430;
        public static int loginAnnouncementBody = 2131231431;
        public static int loginAnnouncementTitle = 2131231432;
        public static int loginCard = 2131231433;
        public static int loginHero = 2131231434;
        public static int loginRoot = 2131231435;
        public static int login_button = 2131231436;
        public static int login_now_button = 2131231437;
        public static int logo = 2131231438;
        public static int main = 2131231440;
        public static int mentionLoading = 2131231466;
        public static int menuArrow = 2131231467;
        public static int menuBadge = 2131231468;
        public static int menuContainer = 2131231469;
        public static int menuIcon = 2131231470;
        public static int menuPageRoot = 2131231471;
        public static int menuPageScroll = 2131231472;
        public static int menuPageToolbar = 2131231473;
        public static int menuStaticContainer = 2131231474;
        public static int menuTitle = 2131231475;
        /**
         * The five menu_* ids are bookshelf 2131231476, bookstore 2131231477, quanzi 2131231480,
         * ranking 2131231481 and user 2131231482. They are not evenly spaced, so no index can be
         * added to menu_bookshelf to reach the others.
         */
        public static int menu_bookshelf = 2131231476;
        public static int menu_bookstore = 2131231477;
        public static int menu_quanzi = 2131231480;
        public static int menu_ranking = 2131231481;
        public static int menu_user = 2131231482;
        public static int messageLoadingLayout = 2131231484;
        public static int messageRecycler = 2131231485;
        public static int messageRow = 2131231486;
        public static int myRatingButton = 2131231520;
        public static int myRatingLabel = 2131231521;
        public static int myRatingStars = 2131231522;
        public static int myRatingStarsFrame = 2131231523;
        public static int nestedScrollView = 2131231531;
        public static int networkNoticeAddress = 2131231532;
        public static int networkNoticeBody = 2131231533;
        public static int networkNoticeDownload = 2131231534;
        public static int networkNoticeHint = 2131231535;
        public static int networkNoticeRetry = 2131231536;
        public static int networkNoticeTitle = 2131231537;
        public static int newBooksPanel = 2131231541;
        public static int noneSearch = 2131231545;
        public static int not_login_layout = 2131231548;
        public static int novelAuthor = 2131231552;
        public static int novelBackdrop = 2131231553;
        public static int novelBackdropSurface = 2131231554;
        public static int novelCollectionMeta = 2131231555;
        public static int novelCover = 2131231556;
        public static int novelCoverFrame = 2131231557;
        public static int novelHeaderTags = 2131231558;
        public static int novelHero = 2131231559;
        public static int novelHeroContent = 2131231560;
        public static int novelIllustrator = 2131231561;
        public static int novelIllustratorGroup = 2131231562;
        public static int novelInfoContentLayout = 2131231563;
        public static int novelInfoLoadingHeader = 2131231564;
        public static int novelInfoLoadingLayout = 2131231565;
        public static int novelInfoLoadingStub = 2131231566;
        public static int novelLastUpdate = 2131231567;
        public static int novelList = 2131231568;
        public static int novelLoadingFooter = 2131231569;
        public static int novelLoadingHero = 2131231570;
        public static int novelLoadingPage = 2131231571;
        public static int novelLoadingSections = 2131231572;
        public static int novelLoadingSurface = 2131231573;
        public static int novelLoadingTitle = 2131231574;
        public static int novelNotice = 2131231575;
        public static int novelNoticeBody = 2131231576;
        public static int novelProofreader = 2131231577;
        public static int novelProofreaderGroup = 2131231578;
        public static int novelRatingStars = 2131231579;
        public static int novelState = 2131231580;
        public static int novelTitle = 2131231581;
        public static int novelTranslator = 2131231582;
        public static int novelTranslatorGroup = 2131231583;
        public static int novelViewPager = 2131231584;
        public static int novelWord = 2131231585;
        public static int pageRecyclerView = 2131231611;
        public static int pageTurnLeftToRight = 2131231612;
        public static int pageTurnRightToLeft = 2131231613;
        public static int paragraphSpacingLabel = 2131231614;
        public static int paragraphSpacingSeekBar = 2131231615;
        /**
         * password (2131231621) and password_layout (2131231641) are separate ids, as are
         * reg_password and the passwordChange* and passwordRecovery* ids that follow.
         */
        public static int password = 2131231621;
        /**
         * The passwordChange* ids run from 2131231622 to 2131231631 and the passwordRecovery* ids
         * from 2131231632 to 2131231640. passwordRecoveryConfirm and passwordRecoveryConfirmation
         * are two different ids, 2131231633 and 2131231634.
         */
        public static int passwordChangeCode = 2131231622;
        public static int passwordChangeConfirm = 2131231623;
        public static int passwordChangeCurrent = 2131231624;
        public static int passwordChangeFeedback = 2131231625;
        public static int passwordChangeForgot = 2131231626;
        public static int passwordChangeNew = 2131231627;
        public static int passwordChangeNext = 2131231628;
        public static int passwordChangeRepeat = 2131231629;
        public static int passwordChangeSendCode = 2131231630;
        public static int passwordChangeStep = 2131231631;
        public static int passwordRecoveryCode = 2131231632;
        public static int passwordRecoveryConfirm = 2131231633;
        public static int passwordRecoveryConfirmation =
                2131231634;
        public static int passwordRecoveryEmail = 2131231635;
        public static int passwordRecoveryFeedback = 2131231636;
        public static int passwordRecoveryNext = 2131231637;
        public static int passwordRecoveryPassword = 2131231638;
        public static int passwordRecoverySendCode = 2131231639;
        public static int passwordRecoveryStep = 2131231640;
        public static int password_layout = 2131231641;
        public static int personalContentRefresh = 2131231647;
        public static int postDetailRoot = 2131231651;
        public static int previewPager = 2131231654;
        public static int privacyWebView = 2131231655;
        public static int privacy_policy_link = 2131231656;
        public static int profileContentLayout = 2131231657;
        public static int profileEditToolbar = 2131231658;
        public static int profileEmailContainer = 2131231659;
        public static int profileExperienceProgress =
                2131231660;
        public static int profileIdentityCard = 2131231661;
        public static int profileLoadingLayout = 2131231662;
        public static int profileOverviewLayout = 2131231663;
        public static int progress = 2131231664;
        public static int progressBar = 2131231665;
        public static int quanziAttachmentSlot1 = 2131231668;
        public static int quanziAttachmentSlot2 = 2131231669;
        public static int quanziAttachmentSlot3 = 2131231670;
        public static int quanziHeader = 2131231671;
        public static int quanziLoading = 2131231672;
        public static int quanziPageEmptyState = 2131231673;
        public static int quanziPageEmptyText = 2131231674;
        public static int quanziPageRecyclerView = 2131231675;
        public static int quanziSearchBar = 2131231676;
        public static int quanziSearchClear = 2131231677;
        public static int quanziSearchEditText = 2131231678;
        public static int quanziSearchSubmit = 2131231679;
        public static int quanziSwipeRefresh = 2131231680;
        public static int quanziTabLayout = 2131231681;
        public static int quanziViewPager = 2131231682;
        public static int quoteBlock = 2131231683;
        public static int quotePreviewLayout = 2131231684;
        public static int rankBadge = 2131231686;
        public static int rankingBackButton = 2131231687;
        public static int rankingBookAuthor = 2131231688;
        public static int rankingBookCover = 2131231689;
        public static int rankingBookDesc = 2131231690;
        public static int rankingBookMeta = 2131231691;
        public static int rankingBookRating = 2131231692;
        public static int rankingBookTitle = 2131231693;
        public static int rankingContent = 2131231694;
        public static int rankingEmptyView = 2131231695;
        public static int rankingHeader = 2131231696;
        public static int rankingNumber = 2131231697;
        public static int rankingPeriodContainer = 2131231698;
        public static int rankingRecyclerView = 2131231699;
        public static int rankingSidebarContainer = 2131231700;
        public static int rankingSidebarScroll = 2131231701;
        public static int rankingSwipeRefresh = 2131231702;
        public static int rankingTagContainer = 2131231703;
        public static int rankingTitle = 2131231704;
        public static int ratingBar = 2131231705;
        public static int ratingDistribution = 2131231706;
        public static int ratingHint = 2131231707;
        public static int ratingLayout = 2131231708;
        public static int ratingRangeSlider = 2131231709;
        public static int ratingRow = 2131231710;
        public static int ratingValue = 2131231711;
        /**
         * The channel buttons rbChannelCn, rbChannelJp and rbChannelWeb are consecutive
         * (2131231713 to 2131231715). Their group is rgChannel at 2131231805.
         */
        public static int rbChannelCn = 2131231713;
        public static int rbChannelJp = 2131231714;
        public static int rbChannelWeb = 2131231715;
        public static int rbCustom = 2131231716;
        public static int rbDark = 2131231717;
        public static int rbEgold = 2131231718;
        public static int rbFinished = 2131231719;
        public static int rbHighRefresh = 2131231720;
        public static int rbLight = 2131231721;
        /**
         * The four progress buttons are consecutive, so rbProgressN equals 2131231721 + N; for
         * example rbProgress3 is 2131231724. Their group is rgProgress at 2131231808.
         */
        public static int rbProgress1 = 2131231722;
        public static int rbProgress2 = 2131231723;
        public static int rbProgress3 = 2131231724;
        public static int rbProgress4 = 2131231725;
        public static int rbRating = 2131231726;
        public static int rbRefreshSystem = 2131231727;
        public static int rbScore = 2131231728;
        public static int rbSerializing = 2131231729;
        public static int rbSimplified = 2131231730;
        public static int rbSystem = 2131231731;
        public static int rbTraditional = 2131231732;
        public static int rbTraditionalTw = 2131231733;
        public static int readProgress = 2131231734;
        public static int readerBackgroundLayer = 2131231735;
        public static int readerBannerContainer = 2131231736;
        public static int readerBodyContainer = 2131231737;
        public static int readerBottomContentFade = 2131231738;
        public static int readerContentRoot = 2131231739;
        public static int readerCoverShadow = 2131231740;
        public static int readerDetailButton = 2131231741;
        public static int readerEndActions = 2131231742;
        public static int readerEndContent = 2131231743;
        public static int readerHeaderAppBar = 2131231744;
        public static int readerInlineFooter = 2131231745;
        public static int readerInlineHeader = 2131231746;
        public static int readerNextChapter = 2131231747;
        public static int readerPageCurlView = 2131231748;
        public static int readerPageLabel = 2131231749;
        public static int readerPageSeekBar = 2131231750;
        public static int readerPrevChapter = 2131231751;
        public static int readerProgressBar = 2131231752;
        public static int readerRoot = 2131231753;
        public static int readerScrollViewport = 2131231754;
        public static int readerThemePreview = 2131231755;
        public static int readerThemeSettingArrow = 2131231756;
        public static int readerThemeSettingRow = 2131231757;
        public static int readerTopBarSurface = 2131231758;
        public static int readerTopContentFade = 2131231759;
        public static int readerViewport = 2131231760;
        /**
         * reader_toggle_checked (2131231761) follows readerViewport (2131231760) because '_' sorts
         * after uppercase 'V'.
         */
        public static int reader_toggle_checked = 2131231761;
        public static int recommend = 2131231762;
        public static int recommendRankingPanel = 2131231763;
        public static int recommendSection = 2131231764;
        public static int recommendText1 = 2131231765;
        public static int recommendText2 = 2131231766;
        public static int recommendedPanel = 2131231767;
        public static int recyclerView = 2131231769;
        public static int refreshAdFreeButton = 2131231770;
        public static int refreshRateRadioGroup = 2131231771;
        /**
         * The reg_* ids run from reg_back 2131231772 to reg_username 2131231782, with register,
         * registerCard and registerRoot right after.
         */
        public static int reg_back = 2131231772;
        public static int reg_back_to_login = 2131231773;
        public static int reg_button = 2131231774;
        public static int reg_confirm_password = 2131231775;
        public static int reg_email = 2131231776;
        public static int reg_email_code = 2131231777;
        public static int reg_loading = 2131231778;
        public static int reg_nickname = 2131231779;
        public static int reg_password = 2131231780;
        public static int reg_send_email_code = 2131231781;
        public static int reg_username = 2131231782;
        public static int register = 2131231783;
        public static int registerCard = 2131231784;
        public static int registerRoot = 2131231785;
        public static int registration_slider_background =
                2131231786;
        public static int registration_slider_image_container =
                2131231787;
        public static int registration_slider_piece =
                2131231788;
        public static int registration_slider_seek =
                2131231789;
        public static int replyCodePanel = 2131231790;
        public static int replyComposer = 2131231791;
        public static int replyDrawerContainer = 2131231792;
        public static int replyInputRow = 2131231793;
        public static int replyToolRow = 2131231794;
        public static int reviewContentLayout = 2131231797;
        public static int reviewCount = 2131231798;
        public static int reviewDetailRoot = 2131231799;
        public static int reviewPageTabs = 2131231800;
        public static int reviewPublishScroll = 2131231801;
        public static int reviewSortRow = 2131231802;
        public static int reviewTopicDivider = 2131231803;
        public static int rewardRecordContainer = 2131231804;
        public static int rgChannel = 2131231805;
        public static int rgCurrency = 2131231806;
        public static int rgFullflag = 2131231807;
        public static int rgProgress = 2131231808;
        public static int rootView = 2131231813;
        public static int rowAuthorWorkAction1 = 2131231817;
        public static int rowAuthorWorkAction2 = 2131231818;
        public static int rowAuthorWorkAction3 = 2131231819;
        public static int rowEditInfo = 2131231820;
        public static int rowHideWork = 2131231821;
        public static int rowManageChapters = 2131231822;
        public static int rowPrivacyPolicy = 2131231823;
        public static int rowRewardRecords = 2131231824;
        public static int rowUpdateLog = 2131231825;
        public static int rowUploadOperationLog = 2131231826;
        public static int rvAlsoReading = 2131231829;
        public static int rvAttachments = 2131231830;
        public static int rvBookReview = 2131231831;
        public static int rvBookReviewLoading = 2131231832;
        public static int rvChatEmoji = 2131231833;
        public static int rvComposerImages = 2131231834;
        public static int rvMentionContacts = 2131231835;
        public static int rvNovels = 2131231836;
        public static int rvRecords = 2131231837;
        public static int rvReplyEmoji = 2131231838;
        public static int rvSameAuthor = 2131231839;
        public static int rvSameIllustrator = 2131231840;
        public static int rvSameProofreader = 2131231841;
        public static int rvSameTranslator = 2131231842;
        public static int rvSections = 2131231843;
        public static int rvVolumeCovers = 2131231844;
        public static int rv_search_history = 2131231845;
        /**
         * The same* sections use four blocks of five ids, one per role in name order: Author from
         * 2131231846, Illustrator from 2131231851, Proofreader from 2131231856, Translator from
         * 2131231861. Each block runs Avatar, HeaderRow, Name, Section, Signature. For example,
         * sameTranslatorName is 2131231861 + 2 = 2131231863.
         */
        public static int sameAuthorAvatar = 2131231846;
        public static int sameAuthorHeaderRow = 2131231847;
        public static int sameAuthorName = 2131231848;
        public static int sameAuthorSection = 2131231849;
        public static int sameAuthorSignature = 2131231850;
        public static int sameIllustratorAvatar = 2131231851;
        public static int sameIllustratorHeaderRow = 2131231852;
        public static int sameIllustratorName = 2131231853;
        public static int sameIllustratorSection = 2131231854;
        public static int sameIllustratorSignature = 2131231855;
        public static int sameProofreaderAvatar = 2131231856;
        public static int sameProofreaderHeaderRow = 2131231857;
        public static int sameProofreaderName = 2131231858;
        public static int sameProofreaderSection = 2131231859;
        public static int sameProofreaderSignature = 2131231860;
        public static int sameTranslatorAvatar = 2131231861;
        public static int sameTranslatorHeaderRow = 2131231862;
        public static int sameTranslatorName = 2131231863;
        public static int sameTranslatorSection = 2131231864;
        public static int sameTranslatorSignature = 2131231865;
        /**
         * The four scroll mode ids are consecutive in name order: Horizontal 2131231875,
         * NoAnimation 2131231876, PageCurl 2131231877, Vertical 2131231878.
         */
        public static int scrollModeHorizontal = 2131231875;
        public static int scrollModeNoAnimation = 2131231876;
        public static int scrollModePageCurl = 2131231877;
        public static int scrollModeVertical = 2131231878;
        /**
         * id.search (2131231881) is a view id; drawable.search (2131165747) is an icon. The same
         * holds for id.setting and drawable.setting.
         */
        public static int search = 2131231881;
        public static int searchBar = 2131231882;
        public static int searchBox = 2131231883;
        public static int searchClearButton = 2131231884;
        public static int searchEditText = 2131231885;
        public static int searchHeader = 2131231886;
        public static int searchIcon = 2131231887;
        public static int sectionPicker = 2131231898;
        public static int sectionPickerGroup = 2131231899;
        public static int sectionsContainer = 2131231900;
        public static int segmentRow = 2131231901;
        public static int selectImageContainer = 2131231902;
        public static int selectedImagePlaceholder =
                2131231905;
        public static int selectedImagePreview = 2131231906;
        public static int setting = 2131231908;
        public static int sortFilterText = 2131231923;
        public static int sortToggleGroup = 2131231924;
        public static int startRead = 2131231943;
        public static int startReadSlot = 2131231944;
        public static int startupAnnouncementBody = 2131231947;
        public static int startupAnnouncementTitle = 2131231948;
        public static int statsContainer = 2131231954;
        /**
         * swipeRefresh (2131231960) and swipeRefreshLayout (2131231961) are separate ids,
         * alongside the screen-specific commentSwipeRefresh, quanziSwipeRefresh and
         * rankingSwipeRefresh.
         */
        public static int swipeRefresh = 2131231960;
        public static int swipeRefreshLayout = 2131231961;
        public static int systemSettingToolbar = 2131231962;
        public static int tabFlower = 2131231963;
        public static int tabFlowerContainer = 2131231964;
        public static int tabLayout = 2131231965;
        public static int tabRating = 2131231967;
        public static int tabRatingContainer = 2131231968;
        public static int tabRecommend = 2131231969;
        public static int tabRecommendContainer = 2131231970;
        public static int tableContents = 2131231971;
        public static int tagDrawerOverlay = 2131231972;
        public static int tagDrawerPanel = 2131231973;
        public static int tagFilterContent = 2131231974;
        public static int tagFilterHeader = 2131231975;
        public static int tagFilterList = 2131231976;
        public static int tag_avatar_request = 2131231981;
        public static int taskCenterContainer = 2131231991;
        public static int textContent = 2131231994;
        public static int themeRadioGroup = 2131232012;
        public static int timeNow = 2131232014;
        public static int timelineLineBottom = 2131232015;
        public static int timelineLineTop = 2131232016;
        public static int timelineNode = 2131232017;
        public static int tip = 2131232018;
        public static int title = 2131232019;
        public static int titleBar = 2131232020;
        public static int titleLayout = 2131232022;
        public static int toggleFeedbackSort = 2131232025;
        public static int toggleFeedbackType = 2131232026;
        public static int toggleProfileSex = 2131232027;
        public static int toolbar = 2131232028;
        public static int toolbarMoreIcon = 2131232029;
        public static int topBar = 2131232032;
        public static int treeContainer = 2131232045;
        public static int tvAction = 2131232047;
        public static int tvAllBookReview = 2131232048;
        public static int tvAlsoReadingState = 2131232049;
        public static int tvAlsoReadingTitle = 2131232050;
        public static int tvAuditHint = 2131232051;
        public static int tvAuthorActionTitle = 2131232052;
        public static int tvAuthorRewardRecordEmpty = 2131232053;
        public static int tvAuthorRewardRecordSubtitle =
                2131232054;
        public static int tvAuthorRewardRecordTitle = 2131232055;
        /**
         * tvAuthorWorkAction1 to 3 take 2131232056 to 2131232058, the last of the four author work
         * action slot families.
         */
        public static int tvAuthorWorkAction1 = 2131232056;
        public static int tvAuthorWorkAction2 = 2131232057;
        public static int tvAuthorWorkAction3 = 2131232058;
        public static int tvAuthorWorkActionSubtitle =
                2131232059;
        public static int tvAuthorWorkActionTitle =
                2131232060;
        public static int tvBadNum = 2131232061;
        public static int tvBookReviewTitle = 2131232062;
        public static int tvBookRole = 2131232063;
        public static int tvBookSummaryTitle = 2131232064;
        public static int tvBubbleContent = 2131232065;
        public static int tvChapterCommentCount = 2131232066;
        public static int tvChapterCommentTitle = 2131232067;
        public static int tvChatBlock = 2131232068;
        public static int tvChatSubtitle = 2131232069;
        public static int tvChatTitle = 2131232070;
        public static int tvContent = 2131232071;
        public static int tvDetailReviewCounts = 2131232072;
        public static int tvDislikeCount = 2131232073;
        public static int tvEgold = 2131232074;
        public static int tvEmailVerificationAddress =
                2131232075;
        public static int tvEmailVerificationContent =
                2131232076;
        public static int tvEmailVerificationStatus =
                2131232077;
        public static int tvEmailVerificationTitle = 2131232078;
        public static int tvEmpty = 2131232079;
        public static int tvEmptyHint = 2131232080;
        public static int tvExchangeCost = 2131232081;
        public static int tvExpandReplies = 2131232082;
        public static int tvFeedbackEmail = 2131232083;
        public static int tvForumSizeMessage = 2131232084;
        public static int tvForumSizeTitle = 2131232085;
        public static int tvGiftSubtitle = 2131232086;
        public static int tvGiftTitle = 2131232087;
        public static int tvGood = 2131232088;
        public static int tvHeroBadge = 2131232089;
        public static int tvHiddenCount = 2131232090;
        public static int tvHot = 2131232091;
        public static int tvLevelBadge = 2131232092;
        public static int tvLikeCount = 2131232093;
        public static int tvLikeNum = 2131232094;
        public static int tvLockNoticeText = 2131232095;
        public static int tvLockedSection = 2131232096;
        public static int tvMentionEmpty = 2131232097;
        public static int tvMentionName = 2131232098;
        public static int tvMeta = 2131232099;
        public static int tvNoBookReview = 2131232100;
        public static int tvNoTagData = 2131232101;
        public static int tvNovelCount = 2131232102;
        public static int tvNovelName = 2131232103;
        public static int tvNovelStat = 2131232104;
        public static int tvPageSubtitle = 2131232105;
        public static int tvPageTitle = 2131232106;
        public static int tvPostContent = 2131232107;
        public static int tvPostSection = 2131232108;
        public static int tvPostStats = 2131232109;
        public static int tvPostTime = 2131232110;
        public static int tvPostTitle = 2131232111;
        public static int tvPoster = 2131232112;
        public static int tvPosterLevel = 2131232113;
        public static int tvProfileCredit = 2131232114;
        public static int tvProfileExperienceLevel =
                2131232115;
        public static int tvProfileExperienceValue =
                2131232116;
        public static int tvProfileGroupBadge = 2131232117;
        public static int tvProfileHint = 2131232118;
        public static int tvProfileMeta = 2131232119;
        public static int tvProfileName = 2131232120;
        public static int tvProfileScore = 2131232121;
        public static int tvProfileUsername = 2131232122;
        /**
         * The tvQuanzi* ids run from 2131232123 to 2131232135 and cover the post row texts,
         * starting with the three attachment-more labels.
         */
        public static int tvQuanziAttachmentMore1 = 2131232123;
        public static int tvQuanziAttachmentMore2 = 2131232124;
        public static int tvQuanziAttachmentMore3 = 2131232125;
        public static int tvQuanziAuthor = 2131232126;
        public static int tvQuanziAuthorLevel = 2131232127;
        public static int tvQuanziBadNum = 2131232128;
        public static int tvQuanziContent = 2131232129;
        public static int tvQuanziLikeNum = 2131232130;
        public static int tvQuanziMeta = 2131232131;
        public static int tvQuanziReplies = 2131232132;
        public static int tvQuanziTag = 2131232133;
        public static int tvQuanziTitle = 2131232134;
        public static int tvQuanziViews = 2131232135;
        public static int tvQuoteContent = 2131232136;
        public static int tvQuotePreviewContent = 2131232137;
        public static int tvQuotePreviewSender = 2131232138;
        public static int tvQuoteSender = 2131232139;
        public static int tvRatingRange = 2131232140;
        public static int tvRatingScore = 2131232141;
        public static int tvRatingText = 2131232142;
        public static int tvReaderEndSubtitle = 2131232143;
        public static int tvReaderEndTitle = 2131232144;
        public static int tvRefreshRateSummary = 2131232145;
        public static int tvRegisterChip = 2131232146;
        public static int tvReplies = 2131232147;
        public static int tvReplyCount = 2131232148;
        public static int tvReplyTitle = 2131232149;
        public static int tvReplyTo = 2131232150;
        public static int tvReviewCount = 2131232151;
        public static int tvRewardRecordAction = 2131232152;
        public static int tvRewardRecordName = 2131232153;
        public static int tvRewardRecordTime = 2131232154;
        public static int tvRewardRecordType = 2131232155;
        public static int tvScore = 2131232156;
        public static int tvSectionError = 2131232157;
        public static int tvSectionSelected = 2131232158;
        public static int tvSettingConfirmMessage = 2131232159;
        public static int tvSettingConfirmTitle = 2131232160;
        public static int tvSimpleGood = 2131232161;
        public static int tvSimplePostTime = 2131232162;
        public static int tvSimplePoster = 2131232163;
        public static int tvSimplePosterLevel = 2131232164;
        public static int tvSimpleReviewContent = 2131232165;
        public static int tvSimpleTop = 2131232166;
        public static int tvSpoiler = 2131232167;
        public static int tvSpoilerRevealAction = 2131232168;
        public static int tvSpoilerRevealHint = 2131232169;
        public static int tvSpoilerRevealIcon = 2131232170;
        public static int tvSpoilerRevealTitle = 2131232171;
        public static int tvStatus = 2131232172;
        public static int tvStock = 2131232173;
        public static int tvSubmit = 2131232174;
        public static int tvTagFilterTitle = 2131232175;
        public static int tvThemeSummary = 2131232176;
        public static int tvTime = 2131232177;
        public static int tvTitle = 2131232178;
        public static int tvToolbarAction = 2131232179;
        public static int tvToolbarTitle = 2131232180;
        public static int tvTop = 2131232181;
        public static int tvUname = 2131232182;
        public static int tvUpdateLogState = 2131232183;
        public static int tvUserHonorBadge = 2131232184;
        public static int tvUserIntro = 2131232185;
        public static int tvUserLevel = 2131232186;
        public static int tvUserName = 2131232187;
        public static int tvUserSubtitle = 2131232188;
        public static int tvVerifyChip = 2131232189;
        public static int tvViews = 2131232190;
        public static int tv_clear_history = 2131232191;
        public static int tv_hot_search_title = 2131232192;
        public static int tv_keyword = 2131232193;
        public static int updateLogContainer = 2131232201;
        public static int userDetailContent = 2131232203;
        public static int userDetailLoading = 2131232204;
        public static int userFragment = 2131232205;
        public static int userHero = 2131232206;
        public static int userImage = 2131232207;
        public static int userLoadingLayout = 2131232208;
        public static int userMainScroll = 2131232209;
        public static int userName = 2131232210;
        public static int userProfileHeader = 2131232211;
        public static int username = 2131232212;
        public static int versionUpdateBrowserLink = 2131232213;
        public static int versionUpdateMessage = 2131232214;
        public static int volume = 2131232225;
        public static int volumeCaption = 2131232226;
        public static int volumeCover = 2131232227;
        public static int volumeCoverDrawer = 2131232228;
        public static int volumeCoverFrame = 2131232229;
        /**
         * The volume key switch follows the same switch, thumb, track pattern as the chapter
         * comment and illustration spoiler switches: 2131232230, 2131232231, 2131232232.
         */
        public static int volumeKeySwitch = 2131232230;
        public static int volumeKeySwitchThumb = 2131232231;
        public static int volumeKeySwitchTrack = 2131232232;
        public static int volumeLayout = 2131232233;
        public static int volumeLoadState = 2131232234;
        public static int volumeName = 2131232235;
        public static int volumeNewBadge = 2131232236;
        public static int volumeStatus = 2131232237;
        public static int voteLayout = 2131232238;
        public static int votes = 2131232239;
        public static int votesNumber = 2131232240;
        public static int vp_chapter = 2131232241;
        /**
         * The highest id in this listing at 2131232242, closing the group.
         */
        public static int watchRewardButton = 2131232242;
    }
}
