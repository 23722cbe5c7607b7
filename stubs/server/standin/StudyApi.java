/*
 * Backend stand-in: the endpoints of studying course chapters (progress, materials, transcoding status, course detail).
 */
package standin;

final class StudyApi {

    private StudyApi() {
    }

    static void register() {
    }
}
