package com.zenlavan.mymaps;

/**
 * 资源文件自动生成
 *
 */
public final class R {
    public static final class array {
        public static final int colour_entries=0x7f050002;
        public static final int colour_entryValues=0x7f050003;
        public static final int gps_refresh_entries=0x7f050000;
        public static final int gps_refresh_entryValues=0x7f050001;
        public static final int markerSize_entries=0x7f050004;
        public static final int markerSize_entryValues=0x7f050005;
    }
    public static final class attr {
        public static final int actionbarItemStyle=0x7f010001;
        public static final int actionbarTitleStyle=0x7f010000;
        public static final int dialogDividerColor=0x7f010002;
        public static final int borderDrawable=0x7f010004;
        public static final int maskDrawable=0x7f010003;
    }
    public static final class color {
        public static final int actionbar_background_color=0x7f060000;
        public static final int actionbar_background_color_dark=0x7f060004;
        public static final int actionbar_title_color=0x7f060001;
        public static final int actionbar_title_color_dark=0x7f060003;
        public static final int karina=0x7f060007;
        public static final int light_green=0x7f060009;
        public static final int listView_background_color=0x7f060002;
        public static final int listView_background_color_dark=0x7f060005;
        public static final int mission_of_gravity=0x7f06000a;
        public static final int oblivious=0x7f060008;
        public static final int sleep_tight=0x7f060006;
    }
    public static final class dimen {
        public static final int large_actionbar_button_width=0x7f070003;
        public static final int large_actionbar_height=0x7f070002;
        public static final int small_actionbar_button_width=0x7f070001;
        public static final int small_actionbar_height=0x7f070000;
    }
    public static final class drawable {
        public static final int actionbar_item=0x7f020000;
        public static final int actionbar_item_focused=0x7f020001;
        public static final int actionbar_item_pressed=0x7f020002;
        public static final int actionbar_shadow=0x7f020003;
        public static final int actionbar_shadow_dark=0x7f020004;
        public static final int add_map=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int ic_list_map_dark=0x7f020007;
        public static final int ic_list_map_light=0x7f020008;
        public static final int ic_menu_add_dark=0x7f020009;
        public static final int ic_menu_add_light=0x7f02000a;
        public static final int ic_menu_check_dark=0x7f02000b;
        public static final int ic_menu_check_light=0x7f02000c;
        public static final int ic_menu_compass_dark=0x7f02000d;
        public static final int ic_menu_compass_light=0x7f02000e;
        public static final int ic_menu_cross_dark=0x7f02000f;
        public static final int ic_menu_cross_light=0x7f020010;
        public static final int ic_menu_delete_dark=0x7f020011;
        public static final int ic_menu_delete_light=0x7f020012;
        public static final int ic_menu_expand_dark=0x7f020013;
        public static final int ic_menu_expand_light=0x7f020014;
        public static final int ic_menu_gps_dark=0x7f020015;
        public static final int ic_menu_gps_light=0x7f020016;
        public static final int ic_menu_help_dark=0x7f020017;
        public static final int ic_menu_help_light=0x7f020018;
        public static final int ic_menu_info_dark=0x7f020019;
        public static final int ic_menu_info_light=0x7f02001a;
        public static final int ic_menu_plus_dark=0x7f02001b;
        public static final int ic_menu_plus_light=0x7f02001c;
        public static final int ic_menu_preferences_dark=0x7f02001d;
        public static final int ic_menu_preferences_light=0x7f02001e;
        public static final int ic_menu_save_dark=0x7f02001f;
        public static final int ic_menu_save_light=0x7f020020;
        public static final int icon1=0x7f020021;
    }
    public static final class id {
        public static final int actionbar=0x7f08000b;
        public static final int actionbar_title=0x7f080000;
        public static final int edit_map_importButton=0x7f08000f;
        public static final int edit_map_nameField=0x7f08000d;
        public static final int edit_map_notesField=0x7f08000e;
        public static final int edit_map_thumbnail=0x7f08000c;
        public static final int location_dialog_ChangeCoordsCheckbox=0x7f080016;
        public static final int location_dialog_NegativeButton=0x7f080018;
        public static final int location_dialog_PositiveButton=0x7f080017;
        public static final int location_dialog_UseLocationCheckbox=0x7f080011;
        public static final int location_dialog_accuracyLabel=0x7f080012;
        public static final int location_dialog_divider=0x7f080010;
        public static final int location_dialog_extraOptions=0x7f080015;
        public static final int location_dialog_latEntry=0x7f080013;
        public static final int location_dialog_longEntry=0x7f080014;
        public static final int map_list_item_icon=0x7f080019;
        public static final int map_list_item_text=0x7f08001a;
        public static final int menu_add=0x7f080001;
        public static final int menu_cancel=0x7f08000a;
        public static final int menu_center=0x7f080006;
        public static final int menu_help=0x7f080002;
        public static final int menu_info=0x7f080005;
        public static final int menu_negative=0x7f080008;
        public static final int menu_positive=0x7f080007;
        public static final int menu_reset=0x7f080004;
        public static final int menu_save=0x7f080009;
        public static final int menu_settings=0x7f080003;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int actionbar=0x7f030001;
        public static final int edit_map=0x7f030002;
        public static final int location_dialog=0x7f030003;
        public static final int map_list_item=0x7f030004;
    }
    public static final class string {
        public static final int SETTINGS_KEY_DARK_THEME=0x7f09001a;
        public static final int SETTINGS_KEY_DEBUG_ENABLED=0x7f090021;
        public static final int SETTINGS_KEY_GPS_ENABLED=0x7f090018;
        public static final int SETTINGS_KEY_GPS_REFRESH=0x7f090019;
        public static final int SETTINGS_KEY_LOCATION_MARKER_COLOUR=0x7f09001d;
        public static final int SETTINGS_KEY_LOCATION_MARKER_SIZE=0x7f09001c;
        public static final int SETTINGS_KEY_REF_MARKERS_VISIBLE=0x7f090020;
        public static final int SETTINGS_KEY_REF_MARKER_COLOUR=0x7f09001f;
        public static final int SETTINGS_KEY_REF_MARKER_SIZE=0x7f09001e;
        public static final int SETTINGS_KEY_SMALL_ACTIONBAR=0x7f09001b;
        public static final int aboutMenuItem_title=0x7f090043;
        public static final int about_label=0x7f090042;
        public static final int about_text=0x7f090044;
        public static final int app_name=0x7f090000;
        public static final int edit_map_addMapText=0x7f090026;
        public static final int edit_map_editMapText=0x7f090027;
        public static final int edit_map_iconContentDescription=0x7f090028;
        public static final int edit_map_importMapButtonText=0x7f090025;
        public static final int edit_map_nameHint=0x7f090023;
        public static final int edit_map_notesHint=0x7f090024;
        public static final int edit_map_title=0x7f090022;
        public static final int location_dialog_CancelLabel=0x7f090041;
        public static final int location_dialog_CreateLabel=0x7f09003e;
        public static final int location_dialog_DeleteLabel=0x7f09003f;
        public static final int location_dialog_SaveLabel=0x7f090040;
        public static final int location_dialog_accuracyInfo=0x7f090039;
        public static final int location_dialog_accuracyLabel=0x7f09003b;
        public static final int location_dialog_badInput=0x7f09003a;
        public static final int location_dialog_checkboxLabel=0x7f090035;
        public static final int location_dialog_getNewCoordsLabel=0x7f090036;
        public static final int location_dialog_label=0x7f090034;
        public static final int location_dialog_lat=0x7f09003c;
        public static final int location_dialog_long=0x7f09003d;
        public static final int location_dialog_noAccuracyLabel=0x7f090037;
        public static final int location_dialog_noAccuracySave=0x7f090038;
        public static final int main_iconContentDescription=0x7f090003;
        public static final int main_title=0x7f090002;
        public static final int map_list_view_deleteMapText=0x7f090029;
        public static final int map_list_view_missingResource=0x7f09002a;
        public static final int map_view_AddReferenceLabel=0x7f09002c;
        public static final int map_view_CancelLabel=0x7f090031;
        public static final int map_view_CrosshairModeTitle=0x7f090032;
        public static final int map_view_NoGPS=0x7f09002d;
        public static final int map_view_NoGPSHardware=0x7f09002f;
        public static final int map_view_NotEnoughReferences=0x7f09002e;
        public static final int map_view_OkLabel=0x7f090030;
        public static final int map_view_ResetLabel=0x7f09002b;
        public static final int map_view_noGPSFix=0x7f090033;
        public static final int no_maps_text=0x7f090001;
        public static final int settingsMenuItem_title=0x7f090004;
        public static final int settings_aboutTitle=0x7f090015;
        public static final int settings_darkThemeCheckboxSummary=0x7f090009;
        public static final int settings_darkThemeCheckboxTitle=0x7f090008;
        public static final int settings_debugCheckboxSummary=0x7f090016;
        public static final int settings_debugCheckboxTitle=0x7f090017;
        public static final int settings_genCatagoryLabel=0x7f090005;
        public static final int settings_gpsCheckboxSummary=0x7f090007;
        public static final int settings_gpsCheckboxTitle=0x7f090006;
        public static final int settings_gpsRefreshTitle=0x7f09000b;
        public static final int settings_locationMarkerColourTitle=0x7f09000e;
        public static final int settings_locationMarkerSizeTitle=0x7f09000d;
        public static final int settings_markerCatagoryLabel=0x7f09000c;
        public static final int settings_miscCatagoryLabel=0x7f090014;
        public static final int settings_refMarkerCheckboxSummary=0x7f090011;
        public static final int settings_refMarkerCheckboxTitle=0x7f090010;
        public static final int settings_refMarkerColourTitle=0x7f090013;
        public static final int settings_refMarkerSizeTitle=0x7f090012;
        public static final int settings_refPointMarkerCatagoryLabel=0x7f09000f;
        public static final int settings_smallActionBarTitle=0x7f09000a;
    }
    public static final class style {
        public static final int ActionBarItem=0x7f0a000e;
        public static final int ActionBarItemBase=0x7f0a000d;
        public static final int ActionBarTitleBase=0x7f0a000f;
        public static final int DarkActionBarTitle=0x7f0a0011;
        public static final int DefaultContextMenuTextAppearance=0x7f0a0004;
        public static final int LightActionBarTitle=0x7f0a0010;
        public static final int MyDarkActionBarBackground=0x7f0a000c;
        public static final int MyDarkActionBarStyle=0x7f0a0008;
        public static final int MyDarkDialog=0x7f0a0002;
        public static final int MyDarkDialog_NoTitle=0x7f0a0000;
        public static final int MyLightActionBarBackground=0x7f0a000b;
        public static final int MyLightActionBarStyle=0x7f0a0007;
        public static final int MyLightDialog=0x7f0a0003;
        public static final int MyLightDialog_NoTitle=0x7f0a0001;
        public static final int MySmallDarkActionBarStyle=0x7f0a000a;
        public static final int MySmallLightActionBarStyle=0x7f0a0009;
        public static final int TextAppearance_MyDarkDialogWindowTitle=0x7f0a0006;
        public static final int TextAppearance_MyLightDialogWindowTitle=0x7f0a0005;
    }
    public static final class styleable {
        /** 
         <p>Attributes that can be used with a ActionBarTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ActionBarTheme_actionbarItemStyle com.zenlavan.mymaps:actionbarItemStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #ActionBarTheme_actionbarTitleStyle com.zenlavan.mymaps:actionbarTitleStyle}</code></td><td></td></tr>
           </table>
           @see #ActionBarTheme_actionbarItemStyle
           @see #ActionBarTheme_actionbarTitleStyle
         */
        public static final int[] ActionBarTheme = {
            0x7f010000, 0x7f010001
        };
        /**
          <p>This symbol is the offset where the {@link com.zenlavan.mymaps.R.attr#actionbarItemStyle}
          attribute's value can be found in the {@link #ActionBarTheme} array.

          @attr name com.zenlavan.mymaps:actionbarItemStyle
        */
        public static final int ActionBarTheme_actionbarItemStyle = 1;
        /**
          <p>This symbol is the offset where the {@link com.zenlavan.mymaps.R.attr#actionbarTitleStyle}
          attribute's value can be found in the {@link #ActionBarTheme} array.

          @attr name com.zenlavan.mymaps:actionbarTitleStyle
        */
        public static final int ActionBarTheme_actionbarTitleStyle = 0;
        /** 
         <p>Attributes that can be used with a BezelImageView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #BezelImageView_borderDrawable com.zenlavan.mymaps:borderDrawable}</code></td><td></td></tr>
           <tr><td><code>{@link #BezelImageView_maskDrawable com.zenlavan.mymaps:maskDrawable}</code></td><td></td></tr>
           </table>
           @see #BezelImageView_borderDrawable
           @see #BezelImageView_maskDrawable
         */
        public static final int[] BezelImageView = {
            0x7f010003, 0x7f010004
        };
        /**
          <p>This symbol is the offset where the {@link com.zenlavan.mymaps.R.attr#borderDrawable}
          attribute's value can be found in the {@link #BezelImageView} array.

          @attr name com.zenlavan.mymaps:borderDrawable
        */
        public static final int BezelImageView_borderDrawable = 1;
        /**
          <p>This symbol is the offset where the {@link com.zenlavan.mymaps.R.attr#maskDrawable}
          attribute's value can be found in the {@link #BezelImageView} array.

          @attr name com.zenlavan.mymaps:maskDrawable
        */
        public static final int BezelImageView_maskDrawable = 0;
        /** 
         <p>Attributes that can be used with a DialogTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #DialogTheme_dialogDividerColor com.zenlavan.mymaps:dialogDividerColor}</code></td><td></td></tr>
           </table>
           @see #DialogTheme_dialogDividerColor
         */
        public static final int[] DialogTheme = {
            0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link com.zenlavan.mymaps.R.attr#dialogDividerColor}
          attribute's value can be found in the {@link #DialogTheme} array.

          @attr name com.zenlavan.mymaps:dialogDividerColor
        */
        public static final int DialogTheme_dialogDividerColor = 0;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
