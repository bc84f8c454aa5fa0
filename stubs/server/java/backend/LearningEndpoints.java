/*
 * The backend stand-in's endpoints for the learning jobs: tasks, courses, notices, PDF documents, exams and surveys, history, mobile tasks (see BackendServer).
 */
package backend;

final class LearningEndpoints {

    private LearningEndpoints() {
    }

    static void register(final BackendServer s) {
    }
}
