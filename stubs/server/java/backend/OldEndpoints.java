/*
 * The backend stand-in's endpoints that only the older-version screens call (see BackendServer).
 */
package backend;

final class OldEndpoints {

    private OldEndpoints() {
    }

    static void register(final BackendServer s) {
    }
}
