/*
 * Finds a hashcash proof-of-work answer off the main thread. solve() starts a Calculator AsyncTask
 * on a new executor, and the task hashes the base string plus successive HashCashTail candidates
 * until the checker accepts a digest. Success reaches SolveListener through onPostExecute on the
 * main thread, and failures are posted to ErrorListener on the main looper. Both cancel() and a
 * delayed main-thread timer stop the running task.
 */
package io.prover.common.v1.transport.api2.hashcash;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.prover.common.util.ICancellable;
import io.prover.common.v1.transport.api2.verification.responce.HashCashTask;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashCashSolver implements ICancellable {

    private static final String TAG = "io.prover.pow";

    private static final Hash HASH = Hash.SHA1;
    private final SolveListener callback;
    private final ErrorListener errorListener;
    /**
     * Holds the task started by the most recent solve(); cancel() reaches only this one.
     */
    private Calculator asyncTask;

    public HashCashSolver(
            SolveListener callback,
            ErrorListener errorListener) {
        this.callback = callback;
        this.errorListener = errorListener;
    }

    /**
     * Each call builds a new executor and task and returns this, so the caller can keep it as an
     * ICancellable.
     */
    public HashCashSolver solve(HashCashTask task, String tokenSelfHashString) {

        OneThreadExecutor executor = new OneThreadExecutor(HashCashSolver.class.getSimpleName(), 10);
        final Calculator asyncTask = new Calculator(callback, errorListener);
        this.asyncTask = asyncTask;
        asyncTask.executeOnExecutor(executor, new HashCashQuestion(task, tokenSelfHashString));
        // give up after five minutes
        new Handler(Looper.getMainLooper()).postDelayed(() -> asyncTask.cancel(true), 300 * 1000);
        return this;
    }

    @Override
    public void cancel() {
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }

    static class Calculator extends AsyncTask<HashCashQuestion, Integer, HashCash> {

        private final SolveListener listener;
        /**
         * Set in doInBackground and read again in onPostExecute to hand the question back to the
         * listener.
         */
        private HashCashQuestion request;
        private long counter = 0L;  // algo step counter
        private final ErrorListener errorListener;

        Calculator(
                SolveListener listener,
                ErrorListener errorListener
        ) {
            this.listener = listener;
            this.errorListener = errorListener;
        }

        @Override
        public HashCash doInBackground(HashCashQuestion... contexts) {
            request = contexts[0];
            MessageDigest mdig = null;
            try {
                // If the digest algorithm is unavailable, the error is reported and null is
                // returned, which onPostExecute ignores.
                mdig = MessageDigest.getInstance(HASH.name);
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "doInBackground: ", e);
                notifyError(e);
                return null;
            }
            IPowAnswerChecker checker = new PowAnswerChecker1(request.getDifficulty());
            byte[] vInHash;
            try {
                // Falls back to the platform default charset if UTF-8 encoding throws.
                vInHash = request.getBaseString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: ", e);
                vInHash = request.getBaseString().getBytes();
            }
            Log.d(TAG, "findIntAnswer: vInHashHexString: " + request.getBaseString());
            final long startTime = System.currentTimeMillis();
            String exHashString = null;
            try {
                // A cancelled or exhausted search surfaces here as an exception, so both end in
                // ErrorListener rather than SolveListener.
                exHashString = findIntAnswer(HASH.bits, mdig, checker, vInHash);
            } catch (Exception e) {
                notifyError(e);
                return null;
            }
            final long endTime = System.currentTimeMillis();
            // The answer is the base string followed by the winning tail characters.
            final String answer = request.getBaseString() + exHashString;
            final long amount = endTime - startTime;
            // counter is at least 1 once an answer is found, so this is the elapsed milliseconds
            // divided by the number of candidates tried.
            final float timePerValue = amount / (float) counter;
            Log.d(TAG,
                    String.format("POW(%d) took: %d, amount: %d; timePerValue: %.5f result: %s", request.getDifficulty(), amount, counter, timePerValue, answer));

            return new HashCash(request, answer);
        }

        /**
         * Enumerates tails in HashCashTail order, up to 8 characters or 64^8 candidates. v
         * receives each digest and is sized hlen/8 bytes. Returns the first accepted tail;
         * otherwise it throws after cancellation or when the tail space runs out.
         */
        private String findIntAnswer(int hlen, MessageDigest mdig, IPowAnswerChecker checker, byte[] vInHash) {
            byte[] v = new byte[hlen / 8];
            HashCashTail r = new HashCashTail(8);
            while (true) {
                if (isCancelled()) {
                    break;
                }
                // next value lookup
                if (!r.next()) {
                    break;
                }
                counter++;
                updateDigest(mdig, vInHash, r.getValue(), r.getLength(), v);
                if (checker.isGood(v)) {
                    return r.toString();
                }
            }
            throw new RuntimeException("HashCash solution not found");
        }

        /**
         * Hashes the base bytes, then only the first tailLen bytes of the tail buffer. digest()
         * also resets mdig, so each candidate starts from a fresh state.
         */
        private void updateDigest(MessageDigest mdig, byte[] vInHash, byte[] vtail, int tailLen, byte[] output) {
            mdig.update(vInHash);
            mdig.update(vtail, 0, tailLen);
            try {
                mdig.digest(output, 0, output.length);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: ", e);
            }
        }

        /**
         * Runs on the main thread only when the task was not cancelled. A null result means an
         * error was already posted.
         */
        @Override
        protected void onPostExecute(HashCash solve) {
            if (solve == null) {
                return;
            }

            listener.onSolved(request, solve);
        }

        /**
         * Posts to the main looper because doInBackground runs on a worker thread.
         */
        private void notifyError(Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> errorListener.onError(e));
        }
    }

    public interface SolveListener {
        void onSolved(HashCashQuestion request, HashCash result);
    }

    public interface ErrorListener {
        void onError(Exception e);
    }
}
