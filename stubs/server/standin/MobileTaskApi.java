/*
 * Backend stand-in: the endpoints of field-practice tasks (works, reviews, uploads).
 */
package standin;

final class MobileTaskApi {

    private MobileTaskApi() {
    }

    static void register() {
    }
}
