package co.dalrizo.fox;

/**
 * Conversion state of this process.
 */
public final class Fox {
    /**
     * volatile, so a flag set on a background thread is seen by every thread; nothing here ever
     * sets it back to false.
     */
    private static volatile boolean conversionCompleted = false;

    /**
     * True once the analytics server has accepted an install report in this process.
     */
    public static boolean isConversionCompleted() {
        return conversionCompleted;
    }

    public static void completeConversion() {
        conversionCompleted = true;
    }
}
