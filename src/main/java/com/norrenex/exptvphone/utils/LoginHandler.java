package com.norrenex.exptvphone.utils;

import android.os.Handler;

/**
 * The handler of LoginActivity's screen (用来更新界面).
 */
public class LoginHandler extends Handler {
}
