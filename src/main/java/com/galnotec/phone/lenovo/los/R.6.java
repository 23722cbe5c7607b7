package com.galnotec.phone.lenovo.los;

// Generated resource ids for the nested classes bool, attr, array and anim.
public final class R {

    public static final class anim {
        public static final int activity_slide_left_in=0x7f040000;

        public static final int activity_slide_left_out=0x7f040001;

        public static final int activity_slide_right_in=0x7f040002;

        public static final int activity_slide_right_out=0x7f040003;

        public static final int alert_dialog_enter=0x7f040004;

        public static final int alert_dialog_exit=0x7f040005;

        public static final int auto_rotation_play=0x7f040006;

        public static final int bottom_down=0x7f040007;

        public static final int bottom_up=0x7f040008;

        public static final int fire_animator=0x7f040009;

        public static final int get_top_in=0x7f04000a;

        public static final int get_top_out=0x7f04000b;

        public static final int item=0x7f04000c;

        public static final int list_view=0x7f04000d;

        public static final int mq_loading=0x7f04000e;

        public static final int mq_message_form_enter=0x7f04000f;

        public static final int mq_message_form_exit=0x7f040010;

        public static final int pdf_page_down=0x7f040011;

        public static final int pdf_page_up=0x7f040012;

        public static final int pdf_slide_left_in=0x7f040013;

        public static final int pdf_slide_left_out=0x7f040014;

        public static final int pdf_slide_right_in=0x7f040015;

        public static final int pdf_slide_right_out=0x7f040016;

        public static final int popup_slide_bottom_in=0x7f040017;

        public static final int popup_slide_bottom_out=0x7f040018;

        public static final int popup_slide_center_in=0x7f040019;

        public static final int popup_slide_center_out=0x7f04001a;

        public static final int pull_dialog_in=0x7f04001b;

        public static final int pull_dialog_out=0x7f04001c;

        public static final int pulltorefresh_in_from_bottom=0x7f04001d;

        public static final int pulltorefresh_in_from_top=0x7f04001e;

        public static final int pulltorefresh_out_to_bottom=0x7f04001f;

        public static final int pulltorefresh_out_to_top=0x7f040020;

        public static final int push_down_in=0x7f040021;

        public static final int push_down_out=0x7f040022;

        public static final int push_left_in=0x7f040023;

        public static final int push_left_out=0x7f040024;

        public static final int push_right_in=0x7f040025;

        public static final int push_right_out=0x7f040026;

        public static final int push_up_in=0x7f040027;

        public static final int push_up_out=0x7f040028;

        public static final int rotate=0x7f040029;

        public static final int slide_top_in=0x7f04002a;

        public static final int slide_top_out=0x7f04002b;

        public static final int umeng_socialize_fade_in=0x7f04002c;

        public static final int umeng_socialize_fade_out=0x7f04002d;

        public static final int umeng_socialize_shareboard_animation_in=0x7f04002e;

        public static final int umeng_socialize_shareboard_animation_out=0x7f04002f;

        public static final int umeng_socialize_slide_in_from_bottom=0x7f040030;

        public static final int umeng_socialize_slide_out_from_bottom=0x7f040031;

        public static final int v4_addusers_win_in=0x7f040032;

        public static final int v4_addusers_win_out=0x7f040033;

        public static final int v4_anim_bottom_in_3s=0x7f040034;

        public static final int v4_anim_bottom_out_3s=0x7f040035;

        public static final int v4_anim_left_in_3s=0x7f040036;

        public static final int v4_anim_left_out_3s=0x7f040037;

        public static final int v4_anim_right_in_3s=0x7f040038;

        public static final int v4_anim_right_out_3s=0x7f040039;

        public static final int v4_anim_top_in_3s=0x7f04003a;

        public static final int v4_anim_top_out_3s=0x7f04003b;

        public static final int v4_anim_zoomin_100p_3s=0x7f04003c;

        public static final int v4_anim_zoomout_95p_3s=0x7f04003d;

        public static final int v4_audio_record_animator=0x7f04003e;

        public static final int wait_dialog_animator=0x7f04003f;

        public static final int wait_dialog_small_animator=0x7f040040;

        public static final int zoom_enter=0x7f040041;

        public static final int zoom_exit=0x7f040042;

        public static final int zoom_out_enter=0x7f040043;

        public static final int zoom_out_exit=0x7f040044;

        public static final int zoomin=0x7f040045;

        public static final int zoomout=0x7f040046;
    }

    public static final class array {
        public static final int list_actions_ids=0x7f090000;

        public static final int list_actions_labels=0x7f090001;

        public static final int list_clear_recent_mode=0x7f090002;

        public static final int list_crop_actions=0x7f090003;

        public static final int navigation_style=0x7f090004;

        public static final int pref_align_entries=0x7f090005;

        public static final int pref_align_values=0x7f090006;

        public static final int pref_animation_type_entries=0x7f090007;

        public static final int pref_animation_type_values=0x7f090008;

        public static final int pref_bitmapsize_entries=0x7f090009;

        public static final int pref_bitmapsize_values=0x7f09000a;

        public static final int pref_book_rotation_entries=0x7f09000b;

        public static final int pref_book_rotation_values=0x7f09000c;

        public static final int pref_bookbackuptype_entries=0x7f09000d;

        public static final int pref_bookbackuptype_values=0x7f09000e;

        public static final int pref_cachelocation_entries=0x7f09000f;

        public static final int pref_cachelocation_values=0x7f090010;

        public static final int pref_djvu_rendering_mode_entries=0x7f090011;

        public static final int pref_djvu_rendering_mode_values=0x7f090012;

        public static final int pref_fb2_xmlparser_entries=0x7f090013;

        public static final int pref_fb2_xmlparser_values=0x7f090014;

        public static final int pref_fontsize_entries=0x7f090015;

        public static final int pref_fontsize_values=0x7f090016;

        public static final int pref_lang_entries=0x7f090017;

        public static final int pref_lang_values=0x7f090018;

        public static final int pref_rotation_entries_10=0x7f090019;

        public static final int pref_rotation_entries_3=0x7f09001a;

        public static final int pref_rotation_values_10=0x7f09001b;

        public static final int pref_rotation_values_3=0x7f09001c;

        public static final int pref_thread_priority_entries=0x7f09001d;

        public static final int pref_thread_priority_values=0x7f09001e;

        public static final int pref_toastposition_entries=0x7f09001f;

        public static final int pref_toastposition_values=0x7f090020;

        public static final int pref_viewmode_entries=0x7f090021;

        public static final int pref_viewmode_values=0x7f090022;
    }

    public static final class attr {
        public static final int editor_type=2130771968;

        public static final int history_complete_color=2130771969;

        public static final int history_expired_color=2130771970;

        public static final int list_selector_bg=2130771971;

        public static final int login_text_color=2130771972;

        public static final int news_tip_type_color=2130771973;

        public static final int noctice_title_color=2130771974;

        public static final int strokeWidth=2130771975;

        public static final int task_bottom_operator_color=2130771976;

        public static final int unselectedColor=2130771977;

        public static final int vpi_centered=2130771978;

        public static final int vpi_selectedColor=2130771979;

        public static final int zhiliao_ask_btn=2130771980;

        public static final int zhiliao_attention_btn=2130771981;

        public static final int zhiliao_square_btn=2130771982;

        public static final int zhiliao_text_selector_color=2130771983;

        public static final int zhiliao_to_ask_bg=2130771984;

        public static final int dividerColor=2130771985;

        public static final int dayBackground=2130771986;

        public static final int dayTextColor=2130771987;

        public static final int titleTextColor=2130771988;

        public static final int headerTextColor=2130771989;

        public static final int activeColor=2130771990;

        public static final int inactiveColor=2130771991;

        public static final int radius=2130771992;

        public static final int spacing1=2130771993;

        public static final int centered=2130771994;

        public static final int fadeOut=2130771995;

        public static final int inactiveType=2130771996;

        public static final int activeType=2130771997;

        public static final int fillColor=2130771998;

        public static final int pageColor=2130771999;

        public static final int vpi_radius=2130772000;

        public static final int pageGap=2130772001;

        public static final int snap=2130772002;

        public static final int strokeColor=2130772003;

        public static final int guidelines=2130772004;

        public static final int fixAspectRatio=2130772005;

        public static final int aspectRatioX=2130772006;

        public static final int aspectRatioY=2130772007;

        public static final int imageResource=2130772008;

        public static final int collapsed_height=2130772009;

        public static final int drag_scroll_start=2130772010;

        public static final int max_drag_scroll_speed=2130772011;

        public static final int float_background_color=2130772012;

        public static final int remove_mode=2130772013;

        public static final int track_drag_sort=2130772014;

        public static final int float_alpha=2130772015;

        public static final int slide_shuffle_speed=2130772016;

        public static final int remove_animation_duration=2130772017;

        public static final int drop_animation_duration=2130772018;

        public static final int drag_enabled=2130772019;

        public static final int sort_enabled=2130772020;

        public static final int remove_enabled=2130772021;

        public static final int drag_start_mode=2130772022;

        public static final int drag_handle_id=2130772023;

        public static final int fling_handle_id=2130772024;

        public static final int click_remove_id=2130772025;

        public static final int use_default_controller=2130772026;

        public static final int tab_icon=2130772027;

        public static final int tab_checkicon=2130772028;

        public static final int tab_color=2130772029;

        public static final int tab_text=2130772030;

        public static final int tab_textsize=2130772031;

        public static final int tab_textcolor=2130772032;

        public static final int tab_gapsize=2130772033;

        public static final int count=2130772034;

        public static final int space=2130772035;

        public static final int point_size=2130772036;

        public static final int point_seleted_color=2130772037;

        public static final int point_normal_color=2130772038;

        public static final int point_radius=2130772039;

        public static final int displayMode=2130772040;

        public static final int lineWidth=2130772041;

        public static final int gapWidth=2130772042;

        public static final int editor_hint=2130772043;

        public static final int editor_showgap=2130772044;

        public static final int mq_iv_isCircle=2130772045;

        public static final int mq_iv_cornerRadius=2130772046;

        public static final int mq_iv_isSquare=2130772047;

        public static final int mq_iv_borderWidth=2130772048;

        public static final int mq_iv_borderColor=2130772049;

        public static final int pinPinned=2130772050;

        public static final int pinProgress=2130772051;

        public static final int pinMax=2130772052;

        public static final int pinCircleColor=2130772053;

        public static final int pinProgressColor=2130772054;

        public static final int ptrRefreshableViewBackground=2130772055;

        public static final int ptrHeaderBackground=2130772056;

        public static final int ptrHeaderTextColor=2130772057;

        public static final int ptrHeaderSubTextColor=2130772058;

        public static final int ptrMode=2130772059;

        public static final int ptrShowIndicator=2130772060;

        public static final int ptrDrawable=2130772061;

        public static final int ptrDrawableStart=2130772062;

        public static final int ptrDrawableEnd=2130772063;

        public static final int ptrOverScroll=2130772064;

        public static final int ptrHeaderTextAppearance=2130772065;

        public static final int ptrSubHeaderTextAppearance=2130772066;

        public static final int ptrAnimationStyle=2130772067;

        public static final int ptrScrollingWhileRefreshingEnabled=2130772068;

        public static final int ptrListViewExtrasEnabled=2130772069;

        public static final int ptrRotateDrawableWhilePulling=2130772070;

        public static final int ptrAdapterViewBackground=2130772071;

        public static final int ptrDrawableTop=2130772072;

        public static final int ptrDrawableBottom=2130772073;

        public static final int max=2130772074;

        public static final int fill=2130772075;

        public static final int Paint_Width=2130772076;

        public static final int Paint_Color=2130772077;

        public static final int Show_Bottom=2130772078;

        public static final int Inside_Interval=2130772079;

        public static final int corner_radius=2130772080;

        public static final int border_width=2130772081;

        public static final int border_color=2130772082;

        public static final int is_oval=2130772084;

        public static final int round_background=2130772083;

        public static final int layerShadowDrawable=2130772085;

        public static final int layerShadowWidth=2130772086;

        public static final int closeOnTapEnabled=2130772087;

        public static final int openOnTapEnabled=2130772088;

        public static final int offsetWidth=2130772089;

        public static final int stickTo=2130772090;

        public static final int mode=2130772091;

        public static final int viewAbove=2130772092;

        public static final int viewBehind=2130772093;

        public static final int behindOffset=2130772094;

        public static final int behindWidth=2130772095;

        public static final int behindScrollScale=2130772096;

        public static final int touchModeAbove=2130772097;

        public static final int touchModeBehind=2130772098;

        public static final int shadowDrawable=2130772099;

        public static final int shadowWidth=2130772100;

        public static final int fadeEnabled=2130772101;

        public static final int fadeDegree=2130772102;

        public static final int selectorEnabled=2130772103;

        public static final int selectorDrawable=2130772104;

        public static final int panelHeight=2130772105;

        public static final int shadowHeight=2130772106;

        public static final int paralaxOffset=2130772107;

        public static final int fadeColor=2130772108;

        public static final int overlay=2130772111;

        public static final int flingVelocity=2130772109;

        public static final int dragView=2130772110;

        public static final int bmWidth=2130772114;

        public static final int bmHeight=2130772115;

        public static final int anchorPoint=2130772112;

        public static final int initialState=2130772113;

        public static final int titlePadding=2130772116;

        public static final int clipPadding=2130772117;

        public static final int flowTextColor=2130772121;

        public static final int selectedColor=2130772118;

        public static final int selectedBold=2130772119;

        public static final int selectedSize=2130772120;

        public static final int flowTextSize=2130772122;

        public static final int footerColor=2130772124;

        public static final int footerLineHeight=2130772123;

        public static final int footerTriangleHeight=2130772125;

        public static final int vpi_clipPadding=2130772127;

        public static final int vpi_footerColor=2130772128;

        public static final int vpi_footerLineHeight=2130772129;

        public static final int footerIndicatorStyle=2130772130;

        public static final int footerIndicatorHeight=2130772131;

        public static final int footerIndicatorUnderlinePadding=2130772132;

        public static final int footerPadding=2130772133;

        public static final int vpi_selectedBold=2130772135;

        public static final int vpi_titlePadding=2130772136;

        public static final int linePosition=2130772134;

        public static final int topPadding=2130772137;

        public static final int fades=2130772138;

        public static final int fadeDelay=2130772139;

        public static final int fadeLength=2130772140;

        public static final int sidebuffer=2130772141;

        public static final int vpiCirclePageIndicatorStyle=2130772142;

        public static final int vpiIconPageIndicatorStyle=2130772143;

        public static final int vpiLinePageIndicatorStyle=2130772144;

        public static final int vpiTitlePageIndicatorStyle=2130772145;

        public static final int vpiTabPageIndicatorStyle=2130772146;

        public static final int vpiUnderlinePageIndicatorStyle=2130772147;

        public static final int state_selectable=2130772148;

        public static final int state_current_month=2130772149;

        public static final int state_today=2130772150;

        public static final int state_range_first=2130772151;

        public static final int state_range_middle=2130772152;

        public static final int state_range_last=2130772153;

        public static final int state_highlighted=2130772154;

        public static final int fontFamily=2130772155;

        public static final int jsonProperty=2130772156;

        public static final int minValue=2130772157;

        public static final int maxValue=2130772158;

        public static final int text=2130772159;

        public static final int textColor=2130772160;

        public static final int textSize=2130772161;

        public static final int maxLines=2130772162;

        public static final int zxing_framing_rect_width=2130772163;

        public static final int zxing_framing_rect_height=2130772164;

        public static final int zxing_use_texture_view=2130772165;

        public static final int zxing_preview_scaling_strategy=2130772166;

        public static final int zxing_possible_result_points=2130772167;

        public static final int zxing_result_view=2130772168;

        public static final int zxing_viewfinder_laser=2130772169;

        public static final int zxing_viewfinder_mask=2130772170;

        public static final int zxing_scanner_layout=2130772171;

        public static final int customTypeface=2130772126;
    }

    public static final class bool {
        public static final int default_circle_indicator_centered=0x7f0a0000;

        public static final int default_circle_indicator_snap=0x7f0a0001;

        public static final int default_line_indicator_centered=0x7f0a0002;

        public static final int default_title_indicator_selected_bold=0x7f0a0003;

        public static final int default_underline_indicator_fades=0x7f0a0004;
    }
}
