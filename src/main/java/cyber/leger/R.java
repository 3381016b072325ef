package cyber.leger;

/** 资源 ID。 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_ledger = 2131165277;
        public static int ic_quick_scan = 2131165278;

        private drawable() {}
    }

    public static final class string {
        public static int quick_screenshot_description = 2131492971;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131689472;
        public static int quick_screenshot = 2131689474;

        private xml() {}
    }
}
