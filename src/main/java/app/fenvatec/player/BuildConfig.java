package app.fenvatec.player;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "app.fenvatec.player";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "0.46";
    /** Системное свойство fenvatec.servers (через запятую) направляет приложение на сервер этой машины. */
    public static final String[] SERVERS = System.getProperty("fenvatec.servers") != null
        ? System.getProperty("fenvatec.servers").split(",")
        : new String[] {"http://192.168.0.2:4173", "http://100.78.94.52:4173", "https://media-server.example"};
}
