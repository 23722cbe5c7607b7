/*
 * Backend stand-in: the endpoints of the admin dashboard and the records of published tasks.
 */
package standin;

final class AdminRecordApi {

    private AdminRecordApi() {
    }

    static void register() {
    }
}
