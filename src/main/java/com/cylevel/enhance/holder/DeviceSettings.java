/*
 * Plain holder of per-device layout and feature settings, read and written only through its
 * getters and setters, with no checks.
 */
package com.cylevel.enhance.holder;

public class DeviceSettings {

   private String bottomBar;
  /**
   * Kept as a String, so any numeric use has to parse it first.
   */
  private String  bottomTabCount;

  /**
   * The only boolean setting; every other field is a String and stays null until it is set.
   */
  private   boolean alarm;
  private   String sleep;
  private   String homeFooter;
  private   String cardView;
  private   String speaker_image;
  private   String home_layout;

    public String getBottomBar() {
        return bottomBar;
    }

    public void setBottomBar(String bottomBar) {
        this.bottomBar = bottomBar;
    }

    public String getBottomTabCount() {
        return bottomTabCount;
    }

    public void setBottomTabCount(String bottomTabCount) {
        this.bottomTabCount = bottomTabCount;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public String getSleep() {
        return sleep;
    }

    public void setSleep(String sleep) {
        this.sleep = sleep;
    }

    public String getHomeFooter() {
        return homeFooter;
    }

    public void setHomeFooter(String homeFooter) {
        this.homeFooter = homeFooter;
    }

    public String getCardView() {
        return cardView;
    }

    public void setCardView(String cardView) {
        this.cardView = cardView;
    }

    public String getSpeaker_image() {
        return speaker_image;
    }

    public void setSpeaker_image(String speaker_image) {
        this.speaker_image = speaker_image;
    }

    public String getHome_layout() {
        return home_layout;
    }

    public void setHome_layout(String home_layout) {
        this.home_layout = home_layout;
    }
}
