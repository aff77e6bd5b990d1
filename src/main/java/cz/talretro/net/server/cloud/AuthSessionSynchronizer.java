/*
 * Contract for spreading auth session changes to other servers, with one method per kind of change
 * plus flush.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.net.server.services.data.AuthSessionInfo;

public interface AuthSessionSynchronizer {

    /**
     * No-op implementation: every method returns at once, so its flush never blocks.
     */
    AuthSessionSynchronizer NULL = new AuthSessionSynchronizer() {
        public void push(AuthSessionInfo sessionInfo) {
        }

        public void destroy(AuthSessionInfo sessionInfo) {
        }

        public void sync(AuthSessionInfo sessionInfo) {
        }

        public void obsoleteOthers(AuthSessionInfo currentSession) {
        }

        public void logoutOthers(AuthSessionInfo currentSession) {
        }

        @Override
        public void flush() throws InterruptedException {
        }

        @Override
        public void markLoggedOut(AuthSessionInfo currentSession) {
        }

        @Override
        public void markNotLoggedOut(AuthSessionInfo currentSession) {
        }
    };

    void push(AuthSessionInfo sessionInfo);

    void destroy(AuthSessionInfo sessionInfo);

    void sync(AuthSessionInfo sessionInfo);

    void obsoleteOthers(AuthSessionInfo currentSession);

    void logoutOthers(AuthSessionInfo currentSession);

    void markLoggedOut(AuthSessionInfo currentSession);

    void markNotLoggedOut(AuthSessionInfo currentSession);

    /**
     * In the queued implementation, this blocks until the worker reports no pending actions, and
     * it throws if the waiting thread is interrupted.
     */
    void flush() throws InterruptedException;
}
