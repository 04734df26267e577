package ru.pelrivex.app;

public final class BuildConfig {

    public static final String APPLICATION_ID = "ru.pelrivex.app";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 30;

    public static final String VERSION_NAME = "0.10.4";

    public static final String API_BASE_URL = "https://translator-backend.example";
}
