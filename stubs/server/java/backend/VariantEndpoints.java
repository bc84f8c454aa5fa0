/*
 * The backend stand-in's endpoints for the other builds' screens and background handlers (see BackendServer).
 */
package backend;

final class VariantEndpoints {

    private VariantEndpoints() {
    }

    static void register(final BackendServer s) {
    }
}
