/*
 * The backend stand-in's endpoints for the the manager's admin jobs: creating and publishing, admin history (see BackendServer).
 */
package backend;

final class AdminEndpoints {

    private AdminEndpoints() {
    }

    static void register(final BackendServer s) {
    }
}
