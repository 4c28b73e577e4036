/*
 * Commands for a reader's screen, each replying through a DeviceResponseHandler.
 * AutoDetectDeviceManager.getDisplayControl returns null until a model is detected, so callers
 * must check the result before use.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

import java.util.List;

/**
 * Display commands of readers with a screen.
 */
public interface DisplayControl {
    void changeBackgroundColor(int red, int green, int blue, DeviceResponseHandler handler);

    void changeBackgroundImage(String pngImageNameWithExtension, DeviceResponseHandler handler);

    void clearDisplay(DeviceResponseHandler handler);

    void enableBackLight(boolean enable, DeviceResponseHandler handler);

    void returnToHomeScreen(DeviceResponseHandler handler);

    /**
     * turnOn and backLightLevel are boxed, so either may be null here.
     */
    void setBacklightControl(Boolean turnOn, Byte backLightLevel, DeviceResponseHandler handler);

    void showMenuOptions(String promptText, List<String> menuOptions, DisplayTextCharset charset, DeviceResponseHandler handler);

    /**
     * Row and column are boxed Integers, so they may be null too.
     */
    void writeText(Integer screenRow, Integer screenColumn, DisplayTextCharset charset, String text, DeviceResponseHandler handler);

    void writeTextUsingCodeTable(Integer screenRow, Integer screenColumn, DisplayTextCharset charset, String text, DeviceResponseHandler handler);
}
