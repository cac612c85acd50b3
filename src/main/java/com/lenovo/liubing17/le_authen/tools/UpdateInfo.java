package com.lenovo.liubing17.le_authen.tools;

/**
 * The version information the server publishes: the newest version, its HTML description and
 * where its file is.
 */
public class UpdateInfo {
    private final String version;
    private final String description;
    private final String url;

    public UpdateInfo(String version, String description, String url) {
        this.version = version;
        this.description = description;
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
