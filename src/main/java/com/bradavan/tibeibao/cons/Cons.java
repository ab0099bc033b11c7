/*
 * String keys and values shared by the app, each equal to its own name except the three dotted
 * action strings at the end. NotificationBroadcastReceiver compares the incoming broadcast action
 * with the two notification constants, so changing either value changes which broadcasts it
 * handles.
 */
package com.bradavan.tibeibao.cons;

public class Cons {
    public static final String LANGUAGE = "LANGUAGE";
    public static final String ZH = "ZH";
    public static final String ES = "ES";
    public static final String FT = "FT";



    public static final String CURRENT_TEMPERATURE = "CURRENT_TEMPERATURE";
    public static final String ALERT_TIME = "ALERT_TIME";
    public static final String ALERT_TEMPERATURE = "ALERT_TEMPERATURE";
    public static final String ALERTMODE = "ALERTMODE";
    public static final String RING = "RING";
    public static final String SHOCK = "SHOCK";
    public static final String SHOCKANDRING= "SHOCKANDRING";



    /**
     * The comments mark the click broadcast and the broadcast sent when the notification is
     * cleared.
     */
    public static final String NOTIFICATION_CLICKED = "NOTIFICATION_CLICKED";//通知被点击
    public static final String NOTIFICATION_CANCELLED ="NOTIFICATION_CANCELLED";//通知被清除时

    public static final String MAIN_ACTION="com.bradavan.tibeibao.main";
    public static final String SERVICE_ACTION="com.bradavan.tibeibao.service";
    public static final String LIGHT_ACTION="com.bradavan.tibeibao.light";
}
