/*
 * Backend stand-in: the endpoints of news, the Q&A community and search.
 */
package standin;

final class NewsApi {

    private NewsApi() {
    }

    static void register() {
    }
}
