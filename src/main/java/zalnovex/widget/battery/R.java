package zalnovex.widget.battery;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int __arm=0x7f020000;
        public static final int arm=0x7f020001;
        public static final int arms=0x7f020002;
        public static final int box=0x7f020003;
        public static final int boxs=0x7f020004;
        public static final int diaial=0x7f020005;
        public static final int diaials=0x7f020006;
        public static final int dial=0x7f020007;
        public static final int dials=0x7f020008;
        public static final int green_off=0x7f020009;
        public static final int green_offs=0x7f02000a;
        public static final int green_on=0x7f02000b;
        public static final int green_ons=0x7f02000c;
        public static final int ic_launcher=0x7f02000d;
        public static final int paper=0x7f02000e;
    }
    public static final class id {
        public static final int AdsLayout=0x7f060021;
        public static final int LinearLayout01=0x7f060019;
        public static final int LinearLayout02=0x7f06001c;
        public static final int TextHealth=0x7f06001a;
        public static final int TextHealthValue=0x7f06001b;
        public static final int TextLevel=0x7f060012;
        public static final int TextTempValue=0x7f060018;
        public static final int TextTemperature=0x7f060017;
        public static final int TextUnplugged=0x7f06001d;
        public static final int TextUnpluggedValue=0x7f06001e;
        public static final int TextVoltValue=0x7f060016;
        public static final int TextVoltage=0x7f060015;
        public static final int batterySettings=0x7f06001f;
        public static final int buttonClose=0x7f060020;
        public static final int imageArm=0x7f06000a;
        public static final int imageView1=0x7f06000b;
        public static final int imageView2=0x7f06000c;
        public static final int imageViewStorage=0x7f060003;
        public static final int linearLayout1=0x7f060007;
        public static final int linearLayout2=0x7f060004;
        public static final int linearLayout3=0x7f06000f;
        public static final int linearLayout4=0x7f060011;
        public static final int linearLayout5=0x7f060001;
        public static final int linearLayout6=0x7f060014;
        public static final int relativeLayout1=0x7f060002;
        public static final int relativeLayoutRoot=0x7f060000;
        public static final int settingsLayout=0x7f06000d;
        public static final int settingsLayoutInner=0x7f06000e;
        public static final int textLevelValue=0x7f060013;
        public static final int textTitle=0x7f060010;
        public static final int tv_left=0x7f060008;
        public static final int tv_leftUnit=0x7f060005;
        public static final int tv_right=0x7f060009;
        public static final int tv_rightUnit=0x7f060006;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int main_small=0x7f030001;
        public static final int popup=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int hello=0x7f050001;
        public static final int widget_name_large=0x7f050002;
        public static final int widget_name_small=0x7f050003;
    }
    public static final class xml {
        public static final int batterywidget=0x7f040000;
        public static final int smallbatterywidget=0x7f040001;
    }
}
