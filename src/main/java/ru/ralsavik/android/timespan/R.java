package ru.ralsavik.android.timespan;

public final class R {
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
    public static final class string {
        public static final int aPlace=0x7f08002c;
        public static final int about=0x7f080062;
        public static final int aboutHypocampo=0x7f080063;
        public static final int about_danEckman=0x7f080069;
        public static final int about_danEckman_twitter=0x7f08006a;
        public static final int about_development=0x7f080064;
        public static final int about_olegRalsavik=0x7f080066;
        public static final int about_olegRalsavik_email=0x7f080067;
        public static final int about_olegRalsavik_twitter=0x7f080068;
        public static final int about_url=0x7f08006b;
        public static final int about_ux=0x7f080065;
        public static final int about_version=0x7f08006c;
        public static final int active=0x7f080030;
        public static final int addGroup=0x7f080003;
        public static final int addNewPoint=0x7f08001a;
        public static final int addNewTask=0x7f08001d;
        public static final int addTaskHere=0x7f08001c;
        public static final int anytime=0x7f08000a;
        public static final int app_description=0x7f080014;
        public static final int app_name=0x7f080013;
        public static final int close=0x7f08000b;
        public static final int defaultGeocodingProvider=0x7f08004b;
        public static final int defaultMapProvider=0x7f08005b;
        public static final int delItem=0x7f080006;
        public static final int delete=0x7f080023;
        public static final int deletePoint=0x7f08001b;
        public static final int deleteTask=0x7f080038;
        public static final int editPoint=0x7f08001f;
        public static final int editTask=0x7f080037;
        public static final int edit_help_title=0x7f08000c;
        public static final int editor_help_addnew=0x7f08000f;
        public static final int editor_help_delete=0x7f080012;
        public static final int editor_help_drag=0x7f080011;
        public static final int editor_help_editmode=0x7f080010;
        public static final int editor_help_scroll=0x7f08000e;
        public static final int editor_help_zoom=0x7f08000d;
        public static final int emptySearchResults=0x7f080049;
        public static final int enabled=0x7f08006d;
        public static final int errorHTML=0x7f080058;
        public static final int everyday=0x7f080002;
        public static final int fillDatabase=0x7f080029;
        public static final int googleKeyDebug=0x7f08004d;
        public static final int googleKeyRelease=0x7f08004c;
        public static final int hippoBaseUrl=0x7f080015;
        public static final int kilometers=0x7f08005e;
        public static final int loading=0x7f08004e;
        public static final int map=0x7f080051;
        public static final int meters=0x7f08005d;
        public static final int nameNotSetError=0x7f080024;
        public static final int no=0x7f080009;
        public static final int noAnyPoints=0x7f080041;
        public static final int notificationTicker=0x7f080055;
        public static final int off=0x7f080057;
        public static final int ok=0x7f080048;
        public static final int on=0x7f080056;
        public static final int placeName=0x7f080020;
        public static final int placeRadius=0x7f080021;
        public static final int places=0x7f080050;
        public static final int pointDeleteOk=0x7f080033;
        public static final int pointNotSavedWarning=0x7f080027;
        public static final int pointNotSetError=0x7f080026;
        public static final int pointSaveOk=0x7f080032;
        public static final int prefCatGeolocation=0x7f080039;
        public static final int prefCatMap=0x7f080052;
        public static final int prefCatNotifications=0x7f080059;
        public static final int prefCatSearching=0x7f080046;
        public static final int prefGeocoder=0x7f080043;
        public static final int prefGeocoderDescr=0x7f080044;
        public static final int prefGeocoderTitle=0x7f080045;
        public static final int prefMapProvider=0x7f080053;
        public static final int prefMapProviderDescr=0x7f080054;
        public static final int prefMinimunAccuracyDescr=0x7f08003e;
        public static final int prefMininumAccuracy=0x7f08003d;
        public static final int prefNotifySound=0x7f08005a;
        public static final int prefServiceEnabled=0x7f08003c;
        public static final int prefUseGPS=0x7f08003a;
        public static final int prefUseGPSDescr=0x7f08003b;
        public static final int prefWakeLock=0x7f08003f;
        public static final int prefWakeLockDescr=0x7f080040;
        public static final int preferences=0x7f08001e;
        public static final int proximity_alert_content=0x7f080018;
        public static final int proximity_alert_ticker=0x7f080016;
        public static final int proximity_alert_title=0x7f080017;
        public static final int save=0x7f080022;
        public static final int saveChanges=0x7f080007;
        public static final int save_n_task=0x7f080031;
        public static final int searchResultsTabCaption=0x7f08004a;
        public static final int searching=0x7f080047;
        public static final int selectDays=0x7f080005;
        public static final int spanDayAndTime=0x7f080061;
        public static final int spanDueLessADay=0x7f08005f;
        public static final int spanTomorrow=0x7f080060;
        public static final int sureDeletingPoint=0x7f08002a;
        public static final int sureDeletingTask=0x7f08002b;
        public static final int taskDeleteErr=0x7f080036;
        public static final int taskDeleteOk=0x7f080035;
        public static final int taskDescription=0x7f08002f;
        public static final int taskName=0x7f08002e;
        public static final int taskNameNotSetError=0x7f080025;
        public static final int taskNotSavedWarning=0x7f080028;
        public static final int taskSaveOk=0x7f080034;
        public static final int tasks=0x7f08004f;
        public static final int tasksHere=0x7f08002d;
        public static final int timeSpanListCaption=0x7f080004;
        public static final int timeSpec=0x7f08005c;
        public static final int weekdays=0x7f080000;
        public static final int weekend=0x7f080001;
        public static final int yandexAPIKey=0x7f080042;
        public static final int yes=0x7f080008;
        public static final int yourPlaces=0x7f080019;
    }
    public static final class menu {
        public static final int main_activity_menu=0x7f090000;
        public static final int place_context_menu=0x7f090001;
        public static final int span_list_menu=0x7f090002;
        public static final int task_context_menu=0x7f090003;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int add_new_place=0x7f030001;
        public static final int add_new_task=0x7f030002;
        public static final int address_list_item=0x7f030003;
        public static final int help_dialog=0x7f030004;
        public static final int loading_list_item=0x7f030005;
        public static final int main=0x7f030006;
        public static final int map_google=0x7f030007;
        public static final int map_tab=0x7f030008;
        public static final int map_yandex=0x7f030009;
        public static final int places_list_item=0x7f03000A;
        public static final int places_tab=0x7f03000B;
        public static final int search_controls=0x7f03000C;
        public static final int task_list_item=0x7f03000D;
        public static final int tasks_tab=0x7f03000E;
        public static final int time_span_group_collection_editor=0x7f03000F;
        public static final int time_span_group_editor=0x7f030010;
        public static final int time_span_group_list_item=0x7f030011;
    }
    public static final class integer {
        public static final int weekStartOffset=0x7f060000;
    }
    public static final class id {
        public static final int aboutItem=0x7f0a0033;
        public static final int aboutOlegTwitter=0x7f0a0001;
        public static final int addPointItem=0x7f0a0030;
        public static final int addTaskHereItem=0x7f0a0034;
        public static final int addTaskItem=0x7f0a0031;
        public static final int btnAddGroup=0x7f0a002E;
        public static final int btnAddNewPoint=0x7f0a001C;
        public static final int btnAddNewTask=0x7f0a002B;
        public static final int btnDelete=0x7f0a000B;
        public static final int btnDismiss=0x7f0a0016;
        public static final int btnDoSearch=0x7f0a0022;
        public static final int btnMapMode=0x7f0a0021;
        public static final int btnMyLocation=0x7f0a001F;
        public static final int btnSave=0x7f0a0009;
        public static final int btnWhereAmI=0x7f0a0020;
        public static final int chkActive=0x7f0a000D;
        public static final int ctxMenuDeleteTask=0x7f0a0039;
        public static final int ctxMenuEditTask=0x7f0a0038;
        public static final int deletePointItem=0x7f0a0036;
        public static final int editPoint=0x7f0a0035;
        public static final int edtSearchQuery=0x7f0a0023;
        public static final int edtTaskDescription=0x7f0a0013;
        public static final int edtTaskName=0x7f0a0011;
        public static final int finetune=0x7f0a000C;
        public static final int isActive=0x7f0a0027;
        public static final int labelAPlace=0x7f0a000E;
        public static final int labelTaskDescription=0x7f0a0012;
        public static final int labelTaskName=0x7f0a0010;
        public static final int labelTasksHere=0x7f0a002C;
        public static final int labelYourPlaces=0x7f0a001D;
        public static final int loadingImage=0x7f0a0017;
        public static final int mapContainer=0x7f0a0002;
        public static final int mapViewTabContent=0x7f0a0018;
        public static final int mnuDelete=0x7f0a0037;
        public static final int placeItemName=0x7f0a001A;
        public static final int placeNameValue=0x7f0a0003;
        public static final int placesList=0x7f0a001E;
        public static final int placesSpinner=0x7f0a000F;
        public static final int placesTabContent=0x7f0a001B;
        public static final int preferencesItem=0x7f0a0032;
        public static final int radiusSeek=0x7f0a0006;
        public static final int sel=0x7f0a002F;
        public static final int taskDescription=0x7f0a0029;
        public static final int taskName=0x7f0a0028;
        public static final int tasksList=0x7f0a002D;
        public static final int tasksTabContent=0x7f0a002A;
        public static final int tblButtons=0x7f0a000A;
        public static final int timeSpec=0x7f0a0008;
        public static final int txtAddressLine=0x7f0a0014;
        public static final int txtPlace=0x7f0a0015;
        public static final int txtRadiusCaption=0x7f0a0004;
        public static final int txtRadiusVal=0x7f0a0005;
        public static final int txtTaskCount=0x7f0a0019;
        public static final int txtTimeSpec=0x7f0a0007;
        public static final int txtVersion=0x7f0a0000;
        public static final int zoomControls=0x7f0a0024;
        public static final int zoomDown=0x7f0a0025;
        public static final int zoomUp=0x7f0a0026;
    }
    public static final class drawable {
        public static final int btn_zoom_down_normal=0x7f020000;
        public static final int btn_zoom_up_normal=0x7f020001;
        public static final int bullet_blue=0x7f020002;
        public static final int ic_btn_search=0x7f020003;
        public static final int ic_flag=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int ic_location=0x7f020006;
        public static final int ic_map_sat=0x7f020007;
        public static final int ic_map_vector=0x7f020008;
        public static final int ic_maps_indicator_current_position=0x7f020009;
        public static final int ic_sat=0x7f02000A;
        public static final int keyboard_key_feedback_more_background=0x7f02000B;
        public static final int notification_icon=0x7f02000C;
        public static final int spinner_white_16=0x7f02000D;
        public static final int task_count_indicator=0x7f02000E;
    }
    public static final class color {
        public static final int black=0x7f050000;
        public static final int lightGray=0x7f050001;
        public static final int taskIndicatorDark=0x7f050002;
        public static final int taskIndicatorLight=0x7f050003;
        public static final int white=0x7f050004;
    }
    public static final class attr {
    }
    public static final class array {
        public static final int day_labels=0x7f070000;
        public static final int geocoderNames=0x7f070001;
    }
}
