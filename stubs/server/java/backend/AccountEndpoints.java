/*
 * The backend stand-in's endpoints for the account jobs: register, find and change password, quick experience, custom and Starbucks logins, log out (see BackendServer).
 */
package backend;

final class AccountEndpoints {

    private AccountEndpoints() {
    }

    static void register(final BackendServer s) {
    }
}
