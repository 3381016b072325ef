package cyber.leger;

/**
 * Leger 构建期常量。
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "cyber.leger";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.1.4";
    public static final int VERSION_CODE = 5;

    /** 账本 API 基址。 */
    public static final String LEGER_API_URL = "https://api.ledger-app.example";

    /** OIDC issuer 地址。 */
    public static final String LEGER_OIDC_ISSUER = "https://auth.ledger-app.example/realms/leger";

    /** OIDC client id。 */
    public static final String LEGER_APK_CLIENT_ID = "leger-apk";
}
