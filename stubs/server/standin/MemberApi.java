/*
 * Backend stand-in: the endpoints of members, groups, invitations and the QR log in to the web material library.
 */
package standin;

final class MemberApi {

    private MemberApi() {
    }

    static void register() {
    }
}
