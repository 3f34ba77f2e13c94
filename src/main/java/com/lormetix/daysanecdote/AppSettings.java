package com.lormetix.daysanecdote;

/**
 * Глобальные настройки
 */
public class AppSettings {
    private static AppSettings instance = null;
    int intervalIndex = 1;
    boolean activityStarted;
    boolean notifyOnNew = true;
    int pageSize = 1;
    boolean autoUpdate = true;
    int maxCount = 3;
    long lastUpdate = 0;
    String lastQuery = "";
    long lastCount = 0;
    String lastTitle = "";

    // Получить экземпляр
    static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
}
