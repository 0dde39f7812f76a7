/*
 * Extends the base Job wait so that, once the wait returns, the job's integer status becomes the
 * outcome. Zero returns normally, and each other listed negative code throws its matching client
 * exception. Both the untimed and the timed join run the same check after the base wait, while
 * still holding this object's lock.
 */
package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;

final class JoinJob extends Job {

    JoinJob() {
        // Starts at 1, which checkStatus has no case for, so a join that ends before status
        // becomes 0 or a listed code throws ENetworkFailure.
        status = 1;
    }

    public void cancel() {
    }

    private void checkStatus() throws ENotConnected, EIntegrityCompromised, ENetworkFailure, ETransactionFailure {
        // Only 0 returns normally; for example -13 throws ETransactionFailure with code 169, and
        // an unlisted value such as -7 falls to default and throws ENetworkFailure with that value
        // in its text.
        switch (status) {
        case 0:
            return;
        case -12:
            throw new ETransactionFailure(168, SessionConfig.ERRMSG_TXN_ACC_VIOL);
        case -13:
            throw new ETransactionFailure(169, SessionConfig.ERRMSG_TXN_SEQ_ERR);
        case -3:
            throw new EIntegrityCompromised();
        case -5:
            throw new ENotConnected();
        case -17:
            throw new EConnectionClosing();
        case -11:
            throw new ETransactionRollbackByBroker("");
        default:
            throw new ENetworkFailure(166, SessionConfig.UNKNOWN_CODE + ": " + status);
        }
    }

    public synchronized void join() throws EInterrupted, ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
            EGeneralException {
        super.join();
        // Runs only after the base join returns without throwing, so a timeout or interrupt from
        // the wait takes precedence over the status.
        checkStatus();
    }

    public void join(int timeout) throws ETimeout, EInterrupted, ENetworkFailure, ESecurityPolicyViolation,
            ETransactionFailure, EGeneralException {
        // The timeout here is in seconds; for example 5 becomes 5000 ms for joinMillis, which also
        // does the status check.
        joinMillis(timeout * 1000);
    }

    public synchronized void joinMillis(long timeout) throws ETimeout, EInterrupted, ENetworkFailure,
            ESecurityPolicyViolation, ETransactionFailure, EGeneralException {
        super.joinMillis(timeout);
        checkStatus();
    }

    public void start() {
    }

    public void suspend() {
    }
}
