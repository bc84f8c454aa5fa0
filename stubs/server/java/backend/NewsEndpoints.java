/*
 * The backend stand-in's endpoints for the news and Zhiliao (questions and answers) jobs (see BackendServer).
 */
package backend;

final class NewsEndpoints {

    private NewsEndpoints() {
    }

    static void register(final BackendServer s) {
    }
}
