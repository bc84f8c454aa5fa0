/*
 * The backend stand-in's endpoints for the MIDH home tiles, detail pages, rank, achievements and honours (see BackendServer).
 */
package backend;

final class MidhEndpoints {

    private MidhEndpoints() {
    }

    static void register(final BackendServer s) {
    }
}
