package es.talveren;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {}
    }

    public static final class string {
        public static int accessibility_description = 0x7f080000;

        private string() {}
    }

    public static final class style {
        public static int Theme_TalveRen = 0x7f090005;

        private style() {}
    }

    public static final class xml {
        public static int accessibility = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;

        private xml() {}
    }
}
