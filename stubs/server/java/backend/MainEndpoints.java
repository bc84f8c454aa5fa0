/*
 * The backend stand-in's endpoints for the main screen jobs: side menu, home, search, settings, dashboard (see BackendServer).
 */
package backend;

final class MainEndpoints {

    private MainEndpoints() {
    }

    static void register(final BackendServer s) {
    }
}
