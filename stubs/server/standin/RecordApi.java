/*
 * Backend stand-in: the endpoints of learning history, favourites and recommended courses.
 */
package standin;

final class RecordApi {

    private RecordApi() {
    }

    static void register() {
    }
}
