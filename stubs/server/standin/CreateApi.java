/*
 * Backend stand-in: the endpoints of what the admin creates and publishes (courses, notices, field tasks, light apps, exams, surveys, categories).
 */
package standin;

final class CreateApi {

    private CreateApi() {
    }

    static void register() {
    }
}
