/*
 * Maps resource names to integer ids, grouped in nested classes by resource kind, so other code
 * reads an id from a static field instead of writing the number inline. Nothing here is computed:
 * each value is a fixed literal that must equal the id of that resource in the built package, or a
 * lookup with it resolves to the wrong resource or fails.
 */
package ch.dorlavo.speedtest;

// Resource ids of the resources defined in the package, laid out like an Android R class
public final class AppResources {
    /**
     * Private constructor, repeated in each nested class, so no instance is ever created and only
     * the static fields are used.
     */
    private AppResources() {
        // NOP
    }

    public static final class drawable {

        private drawable() {
            // NOP
        }

        public static int launch_background = 2131165302;
        public static int normal_background = 2131165304;
        public static int ic_launcher_foreground = 2131165300;
    }

    public static final class mipmap {

        private mipmap() {
            // NOP
        }

        public static int ic_launcher = 2131492869;
        public static int ic_launcher_round = 2131492872;
        public static int app_icon = 2131492864;
        public static int app_icon_transparent = 2131492865;
        public static int app_icon_transparent_x2 = 2131492866;
        public static int app_icon_transparent_x3 = 2131492867;
        public static int banner = 2131492868;
        public static int ic_launcher_background = 2131492870;
        public static int ic_launcher_foreground = 2131492871;
    }

    public static final class string {

        private string() {
            // NOP
        }

        /**
         * These ids name string resources, so the text itself comes from resolving the id against
         * the app's resources.
         */
        public static int default_web_client_id = 2131623992;
        public static int firebase_database_url = 2131623998;
        public static int gcm_defaultSenderId = 2131623999;
        public static int google_api_key = 2131624000;
        public static int google_app_id = 2131624001;
        public static int google_crash_reporting_api_key = 2131624002;
        public static int google_storage_bucket = 2131624003;
        public static int project_id = 2131624006;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131623971;
    }

    public static final class style {

        private style() {
            // NOP
        }

        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;
    }

    public static final class xml {

        private xml() {
            // NOP
        }

        public static int network_security_config = 2131820546;
    }
}
