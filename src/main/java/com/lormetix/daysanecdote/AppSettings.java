/*
 * Holds app-wide settings as package-private fields on one lazily created instance, which other
 * classes read and write directly; getInstance is synchronized so concurrent first calls cannot
 * create two instances.
 */
package com.lormetix.daysanecdote;

/**
 * Глобальные настройки
 */
public class AppSettings {
    private static AppSettings instance = null;
    int currentVersion = 1;
    boolean activityStarted;
    boolean firstLoad = true;
    int notificationTimeIndex = 1;
    boolean newMsgNotification = true;
    int fontSizeIndex = 3;
    long lastUpdate = 0;
    String categorySlug = "";
    long categoryId = 0;
    String categoryTitle = "";

    // Получить экземпляр
    static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
}
