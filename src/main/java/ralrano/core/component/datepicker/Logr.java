/*
 * Swallows debug messages: both methods have empty bodies, so nothing is printed.
 */
package ralrano.core.component.datepicker;

/**
 * Log 封装类，当前不输出任何日志
 */
final class Logr {

    public static void d(String message) {
    }

    public static void d(String format, Object... objects) {
    }
}
