package com.galnotec.phone.lenovo.los;

// Resource index class R: the styleable index constants and the styleable
// attribute arrays for the custom views, plus the xml resource ids.
public final class R {
	public static final class styleable {
		public static final int CalendarPickerView_android_background=0x00000000;
		public static final int CalendarPickerView_dividerColor=0x00000001;
		public static final int CalendarPickerView_dayBackground=0x00000002;
		public static final int CalendarPickerView_dayTextColor=0x00000003;
		public static final int CalendarPickerView_titleTextColor=0x00000004;
		public static final int CalendarPickerView_headerTextColor=0x00000005;
		public static final int CircleFlowIndicator_activeColor=0x00000000;
		public static final int CircleFlowIndicator_inactiveColor=0x00000001;
		public static final int CircleFlowIndicator_radius=0x00000002;
		public static final int CircleFlowIndicator_spacing1=0x00000003;
		public static final int CircleFlowIndicator_centered=0x00000004;
		public static final int CircleFlowIndicator_fadeOut=0x00000005;
		public static final int CircleFlowIndicator_inactiveType=0x00000006;
		public static final int CircleFlowIndicator_activeType=0x00000007;
		public static final int CirclePageIndicator_android_orientation=0x00000000;
		public static final int CirclePageIndicator_android_background=0x00000001;
		public static final int CirclePageIndicator_strokeWidth=0x00000002;
		public static final int CirclePageIndicator_centered=0x00000003;
		public static final int CirclePageIndicator_fillColor=0x00000004;
		public static final int CirclePageIndicator_pageColor=0x00000005;
		public static final int CirclePageIndicator_vpi_radius=0x00000006;
		public static final int CirclePageIndicator_pageGap=0x00000007;
		public static final int CirclePageIndicator_snap=0x00000008;
		public static final int CirclePageIndicator_strokeColor=0x00000009;
		public static final int CropImageView_guidelines=0x00000000;
		public static final int CropImageView_fixAspectRatio=0x00000001;
		public static final int CropImageView_aspectRatioX=0x00000002;
		public static final int CropImageView_aspectRatioY=0x00000003;
		public static final int CropImageView_imageResource=0x00000004;
		public static final int DragSortListView_collapsed_height=0x00000000;
		public static final int DragSortListView_drag_scroll_start=0x00000001;
		public static final int DragSortListView_max_drag_scroll_speed=0x00000002;
		public static final int DragSortListView_float_background_color=0x00000003;
		public static final int DragSortListView_remove_mode=0x00000004;
		public static final int DragSortListView_track_drag_sort=0x00000005;
		public static final int DragSortListView_float_alpha=0x00000006;
		public static final int DragSortListView_slide_shuffle_speed=0x00000007;
		public static final int DragSortListView_remove_animation_duration=0x00000008;
		public static final int DragSortListView_drop_animation_duration=0x00000009;
		public static final int DragSortListView_drag_enabled=0x0000000a;
		public static final int DragSortListView_sort_enabled=0x0000000b;
		public static final int DragSortListView_remove_enabled=0x0000000c;
		public static final int DragSortListView_drag_start_mode=0x0000000d;
		public static final int DragSortListView_drag_handle_id=0x0000000e;
		public static final int DragSortListView_fling_handle_id=0x0000000f;
		public static final int DragSortListView_click_remove_id=0x00000010;
		public static final int DragSortListView_use_default_controller=0x00000011;
		public static final int DynamicTabViewStyle_tab_icon=0x00000000;
		public static final int DynamicTabViewStyle_tab_checkicon=0x00000001;
		public static final int DynamicTabViewStyle_tab_color=0x00000002;
		public static final int DynamicTabViewStyle_tab_text=0x00000003;
		public static final int DynamicTabViewStyle_tab_textsize=0x00000004;
		public static final int DynamicTabViewStyle_tab_textcolor=0x00000005;
		public static final int DynamicTabViewStyle_tab_gapsize=0x00000006;
		public static final int FlowIndicator_count=0x00000000;
		public static final int FlowIndicator_space=0x00000001;
		public static final int FlowIndicator_point_size=0x00000002;
		public static final int FlowIndicator_point_seleted_color=0x00000003;
		public static final int FlowIndicator_point_normal_color=0x00000004;
		public static final int FlowIndicator_point_radius=0x00000005;
		public static final int ImageViewCustom_displayMode=0x00000000;
		public static final int LinePageIndicator_android_background=0x00000000;
		public static final int LinePageIndicator_strokeWidth=0x00000001;
		public static final int LinePageIndicator_unselectedColor=0x00000002;
		public static final int LinePageIndicator_centered=0x00000003;
		public static final int LinePageIndicator_lineWidth=0x00000004;
		public static final int LinePageIndicator_gapWidth=0x00000005;
		public static final int LinePageIndicator_selectedColor=0x00000006;
		public static final int LoginItemEditor_editor_type=0x00000000;
		public static final int LoginItemEditor_editor_hint=0x00000001;
		public static final int LoginItemEditor_editor_showgap=0x00000002;
		public static final int MQImageView_android_src=0x00000000;
		public static final int MQImageView_mq_iv_isCircle=0x00000001;
		public static final int MQImageView_mq_iv_cornerRadius=0x00000002;
		public static final int MQImageView_mq_iv_isSquare=0x00000003;
		public static final int MQImageView_mq_iv_borderWidth=0x00000004;
		public static final int MQImageView_mq_iv_borderColor=0x00000005;
		public static final int PinProgressView_pinPinned=0x00000000;
		public static final int PinProgressView_pinProgress=0x00000001;
		public static final int PinProgressView_pinMax=0x00000002;
		public static final int PinProgressView_pinCircleColor=0x00000003;
		public static final int PinProgressView_pinProgressColor=0x00000004;
		public static final int PullToRefresh_ptrRefreshableViewBackground=0x00000000;
		public static final int PullToRefresh_ptrHeaderBackground=0x00000001;
		public static final int PullToRefresh_ptrHeaderTextColor=0x00000002;
		public static final int PullToRefresh_ptrHeaderSubTextColor=0x00000003;
		public static final int PullToRefresh_ptrMode=0x00000004;
		public static final int PullToRefresh_ptrShowIndicator=0x00000005;
		public static final int PullToRefresh_ptrDrawable=0x00000006;
		public static final int PullToRefresh_ptrDrawableStart=0x00000007;
		public static final int PullToRefresh_ptrDrawableEnd=0x00000008;
		public static final int PullToRefresh_ptrOverScroll=0x00000009;
		public static final int PullToRefresh_ptrHeaderTextAppearance=0x0000000a;
		public static final int PullToRefresh_ptrSubHeaderTextAppearance=0x0000000b;
		public static final int PullToRefresh_ptrAnimationStyle=0x0000000c;
		public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled=0x0000000d;
		public static final int PullToRefresh_ptrListViewExtrasEnabled=0x0000000e;
		public static final int PullToRefresh_ptrRotateDrawableWhilePulling=0x0000000f;
		public static final int PullToRefresh_ptrAdapterViewBackground=0x00000010;
		public static final int PullToRefresh_ptrDrawableTop=0x00000011;
		public static final int PullToRefresh_ptrDrawableBottom=0x00000012;
		public static final int RoundProgressBar_max=0x00000000;
		public static final int RoundProgressBar_fill=0x00000001;
		public static final int RoundProgressBar_Paint_Width=0x00000002;
		public static final int RoundProgressBar_Paint_Color=0x00000003;
		public static final int RoundProgressBar_Show_Bottom=0x00000004;
		public static final int RoundProgressBar_Inside_Interval=0x00000005;
		public static final int RoundedImageView_android_scaleType=0x00000000;
		public static final int RoundedImageView_corner_radius=0x00000001;
		public static final int RoundedImageView_border_width=0x00000002;
		public static final int RoundedImageView_border_color=0x00000003;
		public static final int RoundedImageView_round_background=0x00000004;
		public static final int RoundedImageView_is_oval=0x00000005;
		public static final int SlidingLayer_layerShadowDrawable=0x00000000;
		public static final int SlidingLayer_layerShadowWidth=0x00000001;
		public static final int SlidingLayer_closeOnTapEnabled=0x00000002;
		public static final int SlidingLayer_openOnTapEnabled=0x00000003;
		public static final int SlidingLayer_offsetWidth=0x00000004;
		public static final int SlidingLayer_stickTo=0x00000005;
		public static final int SlidingMenu_mode=0x00000000;
		public static final int SlidingMenu_viewAbove=0x00000001;
		public static final int SlidingMenu_viewBehind=0x00000002;
		public static final int SlidingMenu_behindOffset=0x00000003;
		public static final int SlidingMenu_behindWidth=0x00000004;
		public static final int SlidingMenu_behindScrollScale=0x00000005;
		public static final int SlidingMenu_touchModeAbove=0x00000006;
		public static final int SlidingMenu_touchModeBehind=0x00000007;
		public static final int SlidingMenu_shadowDrawable=0x00000008;
		public static final int SlidingMenu_shadowWidth=0x00000009;
		public static final int SlidingMenu_fadeEnabled=0x0000000a;
		public static final int SlidingMenu_fadeDegree=0x0000000b;
		public static final int SlidingMenu_selectorEnabled=0x0000000c;
		public static final int SlidingMenu_selectorDrawable=0x0000000d;
		public static final int SlidingUpPanelLayout_panelHeight=0x00000000;
		public static final int SlidingUpPanelLayout_shadowHeight=0x00000001;
		public static final int SlidingUpPanelLayout_paralaxOffset=0x00000002;
		public static final int SlidingUpPanelLayout_fadeColor=0x00000003;
		public static final int SlidingUpPanelLayout_flingVelocity=0x00000004;
		public static final int SlidingUpPanelLayout_dragView=0x00000005;
		public static final int SlidingUpPanelLayout_overlay=0x00000006;
		public static final int SlidingUpPanelLayout_anchorPoint=0x00000007;
		public static final int SlidingUpPanelLayout_initialState=0x00000008;
		public static final int SwitchButton_bmWidth=0x00000000;
		public static final int SwitchButton_bmHeight=0x00000001;
		public static final int TitleFlowIndicator_titlePadding=0x00000000;
		public static final int TitleFlowIndicator_clipPadding=0x00000001;
		public static final int TitleFlowIndicator_selectedColor=0x00000002;
		public static final int TitleFlowIndicator_selectedBold=0x00000003;
		public static final int TitleFlowIndicator_selectedSize=0x00000004;
		public static final int TitleFlowIndicator_flowTextColor=0x00000005;
		public static final int TitleFlowIndicator_flowTextSize=0x00000006;
		public static final int TitleFlowIndicator_footerLineHeight=0x00000007;
		public static final int TitleFlowIndicator_footerColor=0x00000008;
		public static final int TitleFlowIndicator_footerTriangleHeight=0x00000009;
		public static final int TitleFlowIndicator_customTypeface=0x0000000a;
		public static final int TitlePageIndicator_android_textSize=0x00000000;
		public static final int TitlePageIndicator_android_textColor=0x00000001;
		public static final int TitlePageIndicator_android_background=0x00000002;
		public static final int TitlePageIndicator_selectedColor=0x00000003;
		public static final int TitlePageIndicator_vpi_clipPadding=0x00000004;
		public static final int TitlePageIndicator_vpi_footerColor=0x00000005;
		public static final int TitlePageIndicator_vpi_footerLineHeight=0x00000006;
		public static final int TitlePageIndicator_footerIndicatorStyle=0x00000007;
		public static final int TitlePageIndicator_footerIndicatorHeight=0x00000008;
		public static final int TitlePageIndicator_footerIndicatorUnderlinePadding=0x00000009;
		public static final int TitlePageIndicator_footerPadding=0x0000000a;
		public static final int TitlePageIndicator_linePosition=0x0000000b;
		public static final int TitlePageIndicator_vpi_selectedBold=0x0000000c;
		public static final int TitlePageIndicator_vpi_titlePadding=0x0000000d;
		public static final int TitlePageIndicator_topPadding=0x0000000e;
		public static final int UnderlinePageIndicator_android_background=0x00000000;
		public static final int UnderlinePageIndicator_selectedColor=0x00000001;
		public static final int UnderlinePageIndicator_fades=0x00000002;
		public static final int UnderlinePageIndicator_fadeDelay=0x00000003;
		public static final int UnderlinePageIndicator_fadeLength=0x00000004;
		public static final int ViewFlow_sidebuffer=0x00000000;
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle=0x00000000;
		public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle=0x00000001;
		public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle=0x00000002;
		public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle=0x00000003;
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle=0x00000004;
		public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle=0x00000005;
		public static final int calendar_cell_state_selectable=0x00000000;
		public static final int calendar_cell_state_current_month=0x00000001;
		public static final int calendar_cell_state_today=0x00000002;
		public static final int calendar_cell_state_range_first=0x00000003;
		public static final int calendar_cell_state_range_middle=0x00000004;
		public static final int calendar_cell_state_range_last=0x00000005;
		public static final int calendar_cell_state_highlighted=0x00000006;
		public static final int org_emdev_ui_preference_FontPickerPreference_fontFamily=0x00000000;
		public static final int org_emdev_ui_preference_JsonSwitchPreferenceEx_jsonProperty=0x00000000;
		public static final int org_emdev_ui_preference_SeekBarPreference_minValue=0x00000000;
		public static final int org_emdev_ui_preference_SeekBarPreference_maxValue=0x00000001;
		public static final int org_emdev_ui_widget_TextViewMultilineEllipse_text=0x00000000;
		public static final int org_emdev_ui_widget_TextViewMultilineEllipse_textColor=0x00000001;
		public static final int org_emdev_ui_widget_TextViewMultilineEllipse_textSize=0x00000002;
		public static final int org_emdev_ui_widget_TextViewMultilineEllipse_maxLines=0x00000003;
		public static final int zxing_camera_preview_zxing_framing_rect_width=0x00000000;
		public static final int zxing_camera_preview_zxing_framing_rect_height=0x00000001;
		public static final int zxing_camera_preview_zxing_use_texture_view=0x00000002;
		public static final int zxing_camera_preview_zxing_preview_scaling_strategy=0x00000003;
		public static final int zxing_finder_zxing_possible_result_points=0x00000000;
		public static final int zxing_finder_zxing_result_view=0x00000001;
		public static final int zxing_finder_zxing_viewfinder_laser=0x00000002;
		public static final int zxing_finder_zxing_viewfinder_mask=0x00000003;
		public static final int zxing_view_zxing_scanner_layout=0x00000000;
		public static final int[] CalendarPickerView = {
				0x010100d4,0x7f010011,0x7f010012,0x7f010013,
				0x7f010014,0x7f010015
		};
		public static final int[] CircleFlowIndicator = {
				0x7f010016,0x7f010017,0x7f010018,0x7f010019,
				0x7f01001a,0x7f01001b,0x7f01001c,0x7f01001d
		};
		public static final int[] CirclePageIndicator = {
				0x010100c4,0x010100d4,0x7f010007,0x7f01001a,
				0x7f01001e,0x7f01001f,0x7f010020,0x7f010021,
				0x7f010022,0x7f010023
		};
		public static final int[] CropImageView = {
				0x7f010024,0x7f010025,0x7f010026,0x7f010027,
				0x7f010028
		};
		public static final int[] DragSortListView = {
				0x7f010029,0x7f01002a,0x7f01002b,0x7f01002c,
				0x7f01002d,0x7f01002e,0x7f01002f,0x7f010030,
				0x7f010031,0x7f010032,0x7f010033,0x7f010034,
				0x7f010035,0x7f010036,0x7f010037,0x7f010038,
				0x7f010039,0x7f01003a
		};
		public static final int[] DynamicTabViewStyle = {
				0x7f01003b,0x7f01003c,0x7f01003d,0x7f01003e,
				0x7f01003f,0x7f010040,0x7f010041
		};
		public static final int[] FlowIndicator = {
				0x7f010042,0x7f010043,0x7f010044,0x7f010045,
				0x7f010046,0x7f010047
		};
		public static final int[] ImageViewCustom = {
				0x7f010048
		};
		public static final int[] LinePageIndicator = {
				0x010100d4,0x7f010007,0x7f010009,0x7f01001a,
				0x7f010049,0x7f01004a,0x7f010096
		};
		public static final int[] LoginItemEditor = {
				0x7f010000,0x7f01004b,0x7f01004c
		};
		public static final int[] MQImageView = {
				0x01010119,0x7f01004d,0x7f01004e,0x7f01004f,
				0x7f010050,0x7f010051
		};
		public static final int[] PinProgressView = {
				0x7f010052,0x7f010053,0x7f010054,0x7f010055,
				0x7f010056
		};
		public static final int[] PullToRefresh = {
				0x7f010057,0x7f010058,0x7f010059,0x7f01005a,
				0x7f01005b,0x7f01005c,0x7f01005d,0x7f01005e,
				0x7f01005f,0x7f010060,0x7f010061,0x7f010062,
				0x7f010063,0x7f010064,0x7f010065,0x7f010066,
				0x7f010067,0x7f010068,0x7f010069
		};
		public static final int[] RoundProgressBar = {
				0x7f01006a,0x7f01006b,0x7f01006c,0x7f01006d,
				0x7f01006e,0x7f01006f
		};
		public static final int[] RoundedImageView = {
				0x0101011d,0x7f010070,0x7f010071,0x7f010072,
				0x7f010073,0x7f010074
		};
		public static final int[] SlidingLayer = {
				0x7f010075,0x7f010076,0x7f010077,0x7f010078,
				0x7f010079,0x7f01007a
		};
		public static final int[] SlidingMenu = {
				0x7f01007b,0x7f01007c,0x7f01007d,0x7f01007e,
				0x7f01007f,0x7f010080,0x7f010081,0x7f010082,
				0x7f010083,0x7f010084,0x7f010085,0x7f010086,
				0x7f010087,0x7f010088
		};
		public static final int[] SlidingUpPanelLayout = {
				0x7f010089,0x7f01008a,0x7f01008b,0x7f01008c,
				0x7f01008d,0x7f01008e,0x7f01008f,0x7f010090,
				0x7f010091
		};
		public static final int[] SwitchButton = {
				0x7f010092,0x7f010093
		};
		public static final int[] TitleFlowIndicator = {
				0x7f010094,0x7f010095,0x7f010096,0x7f010097,
				0x7f010098,0x7f010099,0x7f01009a,0x7f01009b,
				0x7f01009c,0x7f01009d,0x7f01009e
		};
		public static final int[] TitlePageIndicator = {
				0x01010095,0x01010098,0x010100d4,0x7f010096,
				0x7f01009f,0x7f0100a0,0x7f0100a1,0x7f0100a2,
				0x7f0100a3,0x7f0100a4,0x7f0100a5,0x7f0100a6,
				0x7f0100a7,0x7f0100a8,0x7f0100a9
		};
		public static final int[] UnderlinePageIndicator = {
				0x010100d4,0x7f010096,0x7f0100aa,0x7f0100ab,
				0x7f0100ac
		};
		public static final int[] ViewFlow = {
				0x7f0100ad
		};
		public static final int[] ViewPagerIndicator = {
				0x7f0100ae,0x7f0100af,0x7f0100b0,0x7f0100b1,
				0x7f0100b2,0x7f0100b3
		};
		public static final int[] calendar_cell = {
				0x7f0100b4,0x7f0100b5,0x7f0100b6,0x7f0100b7,
				0x7f0100b8,0x7f0100b9,0x7f0100ba
		};
		public static final int[] org_emdev_ui_preference_FontPickerPreference = {
				0x7f0100bb
		};
		public static final int[] org_emdev_ui_preference_JsonSwitchPreferenceEx = {
				0x7f0100bc
		};
		public static final int[] org_emdev_ui_preference_SeekBarPreference = {
				0x7f0100bd,0x7f0100be
		};
		public static final int[] org_emdev_ui_widget_TextViewMultilineEllipse = {
				0x7f0100bf,0x7f0100c0,0x7f0100c1,0x7f0100c2
		};
		public static final int[] zxing_camera_preview = {
				0x7f0100c3,0x7f0100c4,0x7f0100c5,0x7f0100c6
		};
		public static final int[] zxing_finder = {
				0x7f0100c7,0x7f0100c8,0x7f0100c9,0x7f0100ca
		};
		public static final int[] zxing_view = {
				0x7f0100cb
		};
	}

	public static final class xml {
		public static final int preferences_headers = 0x7f05000a;

		public static final int provider_paths=0x7f05000b;

		public static final int fragment_backup=0x7f050000;
		public static final int fragment_book=0x7f050001;
		public static final int fragment_browser=0x7f050002;
		public static final int fragment_navigation=0x7f050003;
		public static final int fragment_opds=0x7f050004;
		public static final int fragment_performance=0x7f050005;
		public static final int fragment_render=0x7f050006;
		public static final int fragment_scroll=0x7f050007;
		public static final int fragment_typespec=0x7f050008;
		public static final int fragment_ui=0x7f050009;
	}
}
