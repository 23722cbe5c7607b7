/*
 * Backend stand-in: the endpoints of the task list and opening each kind of task (categories, tasks, notices, sign-ups, live courses, light apps).
 */
package standin;

final class TaskApi {

    private TaskApi() {
    }

    static void register() {
    }
}
