/*
 * Holds the server's HTTPS base addresses, relative action paths that each start with a slash, and
 * the field names used as request keys.
 */
package com.lenovo.liubing17.le_authen.tools;

public class Constants {
    /**
     * Both bases use HTTPS; HTTPS_UPDATE ends with a slash and HTTPS_STRING does not.
     */
    public static final String HTTPS_STRING = "https://otp.example/otp";
    public static final String HTTPS_UPDATE = "https://otp.example/otp/androidApp/";

    public static final String SERVICE_URL_SYNCTIME_POST = "/client/otp!syncTime.action";
    public static final String SERVICE_URL_SENDSMSCODE_POST="/client/otp!sendSmsCodeModify.action";
    public static final String SERVICE_URL_VERIFYSMSCODE_POST="/client/otp!verifySmsCode.action";
    public static final String SERVICE_URL_ACTIVATION_POST = "/client/otp!verifyActionCode.action";
    public static final String SERVICE_URL_CANCEL_POST = "/client/otp!cancel.action";
    public static final String SERVICE_URL_GETMAC = "/client/otp!getDeviceId.action";

    public static final String SERVICE_URL_VERIFYPHOUSERBYLDAP_POST = "/client/otp!verifyPhoUserNum.action";
    public static final String SERVICE_URL_SCANCODE_POST="/client/otp!scanCode.action";

    /**
     * The string values, not the constant names, are the keys, and they can differ: SMS_CODE holds
     * regNumber and DEVICE_ID holds deviceid.
     */
    public static final String APP_ID = "appId";
    public static final String SMS_CODE="regNumber";
    public static final String PASSWORD = "password";
    public static final String CLIENT_TIME = "clientTime";

    public static final String USER_NAME = "username";
    public static final String PHONE_NO = "phoneNo";
    public static final String OTP_CODE = "otpCode";
    public static final String DEVICE_ID = "deviceid";
    public static final String TOKEN = "token";

}
