package bobbing.head.hulk.trial;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int alert_sound=0x7f06000a;
        public static final int alert_sound_values=0x7f06000b;
        public static final int delay=0x7f060004;
        public static final int delay_values=0x7f060005;
        public static final int detection=0x7f060008;
        public static final int detection_values=0x7f060009;
        public static final int location=0x7f060006;
        public static final int location_values=0x7f060007;
        public static final int text_speech=0x7f060002;
        public static final int text_speech_values=0x7f060003;
        public static final int which_contacts=0x7f060000;
        public static final int which_contacts_values=0x7f060001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int arc_reactor1=0x7f020000;
        public static final int body=0x7f020001;
        public static final int cloudy_one=0x7f020002;
        public static final int cloudy_two=0x7f020003;
        public static final int ground_day=0x7f020004;
        public static final int head_click=0x7f020005;
        public static final int head_first=0x7f020006;
        public static final int ic_launcher=0x7f020007;
        public static final int maps=0x7f020008;
        public static final int maps_click=0x7f020009;
        public static final int next=0x7f02000a;
        public static final int next_click=0x7f02000b;
        public static final int pause=0x7f02000c;
        public static final int pause_click=0x7f02000d;
        public static final int play=0x7f02000e;
        public static final int play_click=0x7f02000f;
        public static final int prev=0x7f020010;
        public static final int prev_click=0x7f020011;
        public static final int rate=0x7f020012;
        public static final int rate_click=0x7f020013;
        public static final int sky_day=0x7f020014;
        public static final int sky_night=0x7f020015;
        public static final int snow=0x7f020016;
        public static final int snow1=0x7f020017;
        public static final int snow2=0x7f020018;
        public static final int sunny=0x7f020019;
        public static final int text_back=0x7f02001a;
    }
    public static final class id {
        public static final int adView=0x7f080001;
        public static final int button1=0x7f080000;
        public static final int gameScreen=0x7f080002;
        public static final int menu_settings=0x7f080003;
    }
    public static final class layout {
        public static final int loading=0x7f030000;
        public static final int main=0x7f030001;
        public static final int menu=0x7f030002;
    }
    public static final class raw {
        public static final int bell=0x7f050000;
        public static final int bellopen=0x7f050001;
    }
    public static final class string {
        public static final int about_message=0x7f070009;
        public static final int about_title=0x7f070008;
        public static final int app_name=0x7f070007;
        public static final int delay=0x7f070003;
        public static final int enabled=0x7f070001;
        public static final int headset_only=0x7f070005;
        public static final int location=0x7f07000a;
        public static final int no_second_call=0x7f070006;
        public static final int notification_text=0x7f07000b;
        public static final int sensor_option=0x7f07000d;
        public static final int sensorenabled=0x7f07000c;
        public static final int sosenabled=0x7f070000;
        public static final int use_speakerphone=0x7f070004;
        public static final int which_contacts=0x7f070002;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
