package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int shouldScaleToFill = 2130969297;

        private attr() {
        }
    }

    public static final class color {
        public static final int viewfinder_border = 2131099877;
        public static final int viewfinder_laser = 2131099878;
        public static final int viewfinder_mask = 2131099879;

        private color() {
        }
    }

    public static final class integer {
        public static final int viewfinder_border_length = 2131427350;
        public static final int viewfinder_border_width = 2131427351;

        private integer() {
        }
    }

    public static final class styleable {
        public static final int[] BarcodeScannerView = {2130969297};
        public static final int BarcodeScannerView_shouldScaleToFill = 0;

        private styleable() {
        }
    }
}
