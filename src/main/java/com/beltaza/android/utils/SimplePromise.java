/*
 * Implements a minimal promise. The constructor runs an executor synchronously and hands it
 * resolve and reject callbacks; these settle the shared state once, and any later settlement is
 * ignored. Handlers registered through then, thenAsync, catchError and finallyDo either run at
 * once when the promise is already settled, or are queued and then run in registration order by
 * fulfill or fail while this promise's monitor is held. The chaining methods build a new promise
 * whose executor subscribes to this one, while catchError and finallyDo return the same promise.
 * The static helpers build settled, delayed, combined and polling promises from these pieces.
 */
package com.beltaza.android.utils;

import android.os.Handler;
import android.os.Looper;

import com.beltaza.android.monitor.Monitor;
import com.beltaza.android.monitor.model.dto.TrackReportBodyItem;
import com.beltaza.android.utils.exception.BeltaZaExceptionIgnored;

import java.util.ArrayList;
import java.util.List;

/**
 * Lightweight Promise for simple async flows.
 *
 * @param <T> Resolved value type.
 */
public class SimplePromise<T> {

    /**
     * Executor body used to resolve or reject this promise.
     *
     * @param <T> Resolved value type.
     */
    public interface PromiseExecutor<T> {
        /**
         * Runs async logic.
         *
         * @param resolve Resolve callback
         * @param reject Reject callback
         */
        void execute(Resolver<T> resolve, Rejector reject);
    }

    /**
     * Resolve callback for {@link PromiseExecutor}.
     *
     * @param <T> Resolved value type.
     */
    public interface Resolver<T> {
        void resolve(T value);
    }

    /**
     * Reject callback for {@link PromiseExecutor}.
     */
    public interface Rejector {
        void reject(Throwable err);
    }

    /**
     * Fulfilled state handler.
     *
     * @param <T> Resolved value type.
     */
    public interface OnFulfilled<T> {
        void handle(T value);
    }

    /**
     * Rejected state handler.
     */
    public interface OnRejected {
        void handle(Throwable err);
    }

    /**
     * Settled state handler.
     */
    public interface OnFinally {
        void handle();
    }

    /**
     * Sync transform callback for future chaining.
     *
     * @param <T> Input value type.
     * @param <R> Output value type.
     */
    public interface Mapper<T, R> {
        R apply(T value) throws Exception;
    }

    /**
     * Async transform callback for future chaining.
     *
     * @param <T> Input value type.
     * @param <R> Output value type.
     */
    public interface AsyncMapper<T, R> {
        SimplePromise<R> apply(T value) throws Exception;
    }

    /**
     * Single polling attempt factory.
     *
     * @param <R> Polling result type.
     */
    public interface PollAttempt<R> {
        SimplePromise<R> run(int attempt) throws Exception;
    }

    /**
     * Polling stop condition.
     *
     * @param <R> Polling result type.
     */
    public interface PollStopCondition<R> {
        boolean shouldStop(R value, int attempt) throws Exception;
    }

    /**
     * Polling error strategy.
     */
    public interface PollErrorStrategy {
        boolean shouldRetry(Throwable throwable, int attempt) throws Exception;
    }

    /**
     * A promise leaves PENDING exactly once, to FULFILLED or REJECTED; value and error only mean
     * something in the matching state.
     */
    private enum State {PENDING, FULFILLED, REJECTED}

    private State state = State.PENDING;
    /**
     * Set once by fulfill; may legitimately be null, as with resolvedVoid.
     */
    private T value;
    /**
     * Set once by fail, either from the reject callback or from an exception thrown by the
     * executor.
     */
    private Throwable error;
    /**
     * Pending subscribers, appended only while state is PENDING under the monitor and drained then
     * emptied by fulfill or fail, so each handler runs at most once.
     */
    private final List<OnFulfilled<T>> fulfilledHandlers = new ArrayList<>();
    private final List<OnRejected> rejectedHandlers = new ArrayList<>();
    private final List<OnFinally> finallyHandlers = new ArrayList<>();

    /**
     * Creates a promise and runs executor.
     *
     * @param executor Promise executor
     */
    public SimplePromise(PromiseExecutor<T> executor) {
        try {
            // The executor runs on the caller's thread, so an executor that resolves immediately
            // leaves the promise settled before the constructor returns.
            executor.execute(this::fulfill, this::fail);
        } catch (Throwable t) {
            // An exception from the executor rejects the promise; if the executor had already
            // settled it, fail ignores this error.
            fail(t);
        }
    }

    /**
     * Handlers run inside this synchronized method, so a slow handler blocks other threads that
     * register handlers on this promise or try to settle it.
     */
    private synchronized void fulfill(T value) {
        if (state != State.PENDING) return;  // Prevent multiple resolutions
        state = State.FULFILLED;
        this.value = value;
        // Fulfilled handlers run before finally handlers; the queued rejected handlers are
        // discarded by clearHandlers without being called.
        for (OnFulfilled<T> h : fulfilledHandlers) h.handle(value);
        notifyFinallyHandlers();
        clearHandlers();
    }

    /**
     * Mirror of fulfill for the rejected path: the first settlement wins, so a reject after
     * resolve, or a second reject, has no effect.
     */
    private synchronized void fail(Throwable error) {
        if (state != State.PENDING) return;
        state = State.REJECTED;
        this.error = error;
        for (OnRejected h : rejectedHandlers) h.handle(error);
        notifyFinallyHandlers();
        clearHandlers();
    }

    /**
     * Called only from fulfill and fail, which already hold the monitor.
     */
    private void notifyFinallyHandlers() {
        for (OnFinally h : finallyHandlers) h.handle();
    }

    /**
     * Clearing drops the lambdas that capture downstream resolvers; anything registered later sees
     * a settled state and runs immediately instead.
     */
    private void clearHandlers() {
        fulfilledHandlers.clear();
        rejectedHandlers.clear();
        finallyHandlers.clear();
    }

    /**
     * Maps fulfilled value to a new promise.
     *
     * @param mapper Value mapper
     * @param <R>    Output type
     * @return New promise
     */
    public <R> SimplePromise<R> then(Mapper<T, R> mapper) {
        // Inside this lambda, this still refers to the source promise, so the state, value and
        // handler lists read below are the source's, while resolve and reject belong to the
        // derived promise.
        return new SimplePromise<>((resolve, reject) -> {
            // A mapper exception rejects the derived promise instead of escaping into the source
            // promise's handler loop.
            OnFulfilled<T> fulfilled = v -> {
                try {
                    R result = mapper.apply(v);
                    resolve.resolve(result);
                } catch (Throwable t) {
                    reject.reject(t);
                }
            };
            // Source rejections pass through unchanged and skip the mapper.
            OnRejected rejected = reject::reject;
            // Checking state and registering under the same lock that fulfill and fail hold means
            // no settlement can slip in between the check and the add, so the handler runs exactly
            // once.
            synchronized (this) {
                if (state == State.FULFILLED) fulfilled.handle(value);
                else if (state == State.REJECTED) rejected.handle(error);
                else {
                    fulfilledHandlers.add(fulfilled);
                    rejectedHandlers.add(rejected);
                }
            }
        });
    }

    /**
     * Maps fulfilled value on main thread, then resolves promise.
     *
     * @param mapper Value mapper
     * @param <R>    Output type
     * @return New promise
     */
    public <R> SimplePromise<R> thenOnMain(Mapper<T, R> mapper) {
        // The inner then only changes threads: it posts the mapper to the main thread and returns
        // the input at once, so the derived promise is settled later by the posted task.
        return new SimplePromise<>((resolve, reject) ->
            then(value ->
                {
                    CallbackUtils.runOnMain(() -> {
                        try {
                            R r = mapper.apply(value);
                            resolve.resolve(r);
                        } catch (Throwable e) {
                            reject.reject(e);
                        }
                    });
                    // This value settles only the intermediate promise, which serves solely to
                    // carry the catchError below.
                    return value;
                }
            )
            .catchError(reject::reject)
        );
    }

    /**
     * Chains an async mapper whose returned promise will resolve this promise.
     *
     * @param mapper Async mapper
     * @param <R>    Output type
     * @return New promise
     */
    public <R> SimplePromise<R> thenAsync(AsyncMapper<T, R> mapper) {
        // Same subscription scheme as then, but the mapper returns a promise and the derived
        // promise adopts that promise's outcome.
        return new SimplePromise<>((resolve, reject) -> {
            OnFulfilled<T> fulfilled = v -> {
                try {
                    SimplePromise<R> nextPromise = mapper.apply(v);
                    // A null promise from the mapper counts as fulfilment with null, not as an
                    // error.
                    if (nextPromise != null) {
                        // Adoption: the then callback resolves the derived promise with the inner
                        // value, and catchError forwards an inner rejection.
                        nextPromise.then(r -> {
                            resolve.resolve(r);
                            return r;
                        }).catchError(reject::reject);
                    } else {
                        resolve.resolve(null);
                    }
                } catch (Throwable t) {
                    reject.reject(t);
                }
            };
            OnRejected rejected = reject::reject;
            synchronized (this) {
                if (state == State.FULFILLED) {
                    fulfilled.handle(value);
                } else if (state == State.REJECTED) {
                    rejected.handle(error);
                } else {
                    fulfilledHandlers.add(fulfilled);
                    rejectedHandlers.add(rejected);
                }
            }
        });
    }

    /**
     * Hop to main thread before running an async mapper; the mapper's chain resolves this promise.
     *
     * @param mapper AsyncMapper to run on main thread
     * @param <R>    Next promise value type
     * @return New promise mirroring the mapper's result
     */
    public <R> SimplePromise<R> thenAsyncOnMain(SimplePromise.AsyncMapper<T, R> mapper) {
        // Combines thenOnMain's thread change with thenAsync's adoption: once this promise
        // fulfils, the mapper runs in a task posted to the main thread, and the promise it returns
        // settles the derived one.
        return new SimplePromise<>((resolve, reject) ->
            this.then(value ->
                {
                    CallbackUtils.runOnMain(
                        () -> {
                            try {
                                SimplePromise<R> next = mapper.apply(value);
                                if (next != null) {
                                    next.then(r -> {
                                        resolve.resolve(r);
                                        return r;
                                    }).catchError(reject::reject);
                                } else {
                                    resolve.resolve(null);
                                }
                            } catch (Throwable e) {
                                reject.reject(e);
                            }
                        }
                    );
                    // The intermediate promise's value is never read; the derived promise is
                    // settled from the posted task.
                    return null;
                }
            )
            .catchError(reject::reject)
        );
    }

    /**
     * Adds rejected handler.
     *
     * @param onRejected Error handler
     * @return Current promise
     */
    public SimplePromise<T> catchError(OnRejected onRejected) {
        // Unlike then, this returns the same promise, so anything chained afterwards continues
        // from the original outcome rather than from the handler; a fulfilled promise never calls
        // the handler.
        synchronized (this) {
            if (state == State.REJECTED) {
                onRejected.handle(error);
            } else if (state == State.PENDING) {
                rejectedHandlers.add(onRejected);
            }
        }
        return this;
    }

    /**
     * Adds rejected handler executed on main thread.
     *
     * @param onRejected Error handler
     * @return Current promise
     */
    public SimplePromise<T> catchErrorOnMain(OnRejected onRejected) {
        // Only the handler call is posted to the main thread; registration still happens on the
        // caller's thread through catchError.
        return this.catchError(e -> CallbackUtils.runOnMain(() -> onRejected.handle(e)));
    }

    /**
     * Adds settled handler.
     *
     * @param onFinally Finally handler
     * @return Current promise
     */
    public SimplePromise<T> finallyDo(OnFinally onFinally) {
        // Runs immediately on the caller's thread if already settled; otherwise it runs after that
        // settlement's fulfilled or rejected handlers.
        synchronized (this) {
            if (state != State.PENDING) onFinally.handle();
            else finallyHandlers.add(onFinally);
        }
        return this;
    }

    /**
     * Creates a resolved promise with null value.
     */
    public static SimplePromise<Void> resolvedVoid() {
        return resolve(null);
    }

    /**
     * Creates a resolved promise.
     */
    public static <T> SimplePromise<T> resolve(T value) {
        // The executor settles synchronously, so the returned promise is already FULFILLED and
        // mappers chained with then run immediately on the caller's thread.
        return new SimplePromise<>((resolve, reject) -> resolve.resolve(value));
    }

    /**
     * Creates a rejected promise.
     */
    public static <T> SimplePromise<T> reject(Throwable error) {
        return new SimplePromise<>((resolve, reject) -> reject.reject(error));
    }

    /**
     * Creates a delay promise.
     *
     * @param ms Delay milliseconds
     * @return Delay promise
     */
    public static SimplePromise<Void> delay(long ms) {
        // Resolution is posted to the main looper after at least ms milliseconds, so callbacks
        // chained with then run on the main thread.
        return new SimplePromise<>((resolve, reject) -> {
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(() -> resolve.resolve(null), ms);
        });
    }

    /**
     * Waits all promises and resolves with values in original order.
     */
    public static <T> SimplePromise<List<T>> all(List<SimplePromise<T>> promises) {
        // Each input's value goes into the slot at its own index, so the result order follows the
        // input list, not completion order; the first rejection rejects the result, and later
        // outcomes are ignored.
        return new SimplePromise<>((resolve, reject) -> {
            final List<T> results = new ArrayList<>();
            final int total = promises.size();
            // An empty input list resolves at once with an empty list.
            if (total == 0) {
                resolve.resolve(results);
                return;
            }
            // Use a wrapper to ensure we have a final reference to the count
            final int[] count = {0};
            // Initialize the results list with null values
            for (int i = 0; i < total; i++) {
                // Pre-sizing with nulls lets set(i, v) place results that arrive out of order;
                // completion is decided by the counter, so an input that fulfils with null still
                // counts.
                results.add(null);
            }
            // Process each promise
            for (int index = 0; index < total; index++) {
                final int i = index;  // Create a final copy of the index for the lambda
                promises.get(i).then(v -> {

                    // Inputs may settle on different threads, so the slot write and the counter
                    // increment share one lock. Example with three inputs finishing in the order
                    // 2, 0, 1: count goes 1, 2, 3, and only the third completion resolves, with
                    // [v0, v1, v2].
                    synchronized (results) {
                        results.set(i, v);
                        count[0]++;
                        if (count[0] == total) {
                            // The same list instance that was filled is handed to the caller.
                            resolve.resolve(results);
                        }
                    }
                    return null;
                }).catchError(reject::reject);
            }
        });
    }

    /**
     * Runs a polling loop using the provided single attempt and stop condition.
     * Attempt errors are retried while the error strategy allows it and attempts remain.
     */
    public static <R> SimplePromise<R> poll(
            int maxAttempts,
            long intervalMs,
            PollAttempt<R> attemptFactory,
            PollStopCondition<R> stopCondition,
            PollErrorStrategy errorStrategy
    ) {

        // Attempts are numbered from 1, so the factory's first call receives 1.
        return pollInternal(
                1,
                maxAttempts,
                intervalMs,
                attemptFactory,
                stopCondition,
                errorStrategy
        );
    }

    /**
     * Convenience polling overload where attempt errors are not retried.
     */
    public static <R> SimplePromise<R> poll(
            int maxAttempts,
            long intervalMs,
            PollAttempt<R> attemptFactory,
            PollStopCondition<R> stopCondition
    ) {

        // This strategy never retries, so the first failed attempt rejects the poll immediately.
        return poll(maxAttempts, intervalMs, attemptFactory, stopCondition, (throwable, attempt) -> false);
    }

    /**
     * Each call handles one attempt. If another is needed, it recursively creates the next attempt
     * after a delay and forwards that attempt's outcome into its own resolve and reject, so the
     * promise from poll settles only when the whole chain ends. Example with maxAttempts 3 and
     * intervalMs 500: attempts 1, 2 and 3 each start about 500 ms after the previous one finishes,
     * and a third result that does not stop the loop rejects with the timeout exception.
     */
    private static <R> SimplePromise<R> pollInternal(
            int attempt,
            int maxAttempts,
            long intervalMs,
            PollAttempt<R> attemptFactory,
            PollStopCondition<R> stopCondition,
            PollErrorStrategy errorStrategy
    ) {

        return new SimplePromise<>((resolve, reject) -> {
            // Arguments are validated inside the executor, so bad input yields a rejected promise
            // instead of a thrown exception.
            if (maxAttempts < 1) {
                reject.reject(new IllegalArgumentException("maxAttempts must be >= 1"));
                return;
            }
            if (intervalMs < 0) {
                reject.reject(new IllegalArgumentException("intervalMillis must be >= 0"));
                return;
            }
            // The recursive paths below check attempt >= maxAttempts before recursing, so this
            // guard applies only when pollInternal is entered with a higher starting number.
            if (attempt > maxAttempts) {
                reject.reject(new IllegalStateException("poll exceeded maxAttempts=" + maxAttempts));
                return;
            }

            SimplePromise<R> one;
            try {
                // A factory that throws synchronously rejects the poll without consulting the
                // error strategy, unlike an attempt promise that rejects.
                one = attemptFactory.run(attempt);
            } catch (Throwable t) {
                reject.reject(t);
                return;
            }

            // A null attempt promise is reported as an error rather than treated as a null result.
            if (one == null) {
                reject.reject(new NullPointerException("poll attempt returned null SimplePromise"));
                return;
            }

            one.then(value -> {
                        boolean stop;
                        try {
                            // A stop condition that throws ends polling with that exception.
                            stop = stopCondition.shouldStop(value, attempt);
                        } catch (Throwable t) {
                            reject.reject(t);
                            return null;
                        }

                        if (stop) {
                            resolve.resolve(value);
                            return null;
                        }

                        // Reached when the last allowed result still fails the stop condition: a
                        // tracking event is sent, and the poll rejects with a localized timeout
                        // exception.
                        if (attempt >= maxAttempts) {
                            Monitor.monitor.sendTrackData(TrackReportBodyItem.from("payment:timeout"));
                            reject.reject(new BeltaZaExceptionIgnored(I18nUtils.t(com.beltaza.android.checkout.R.string.query_timeout)));
                            return null;
                        }

                        // The delay resolves on the main looper, so every attempt after the first
                        // starts on the main thread; the next attempt's outcome is forwarded into
                        // this promise.
                        delay(intervalMs)
                                .thenAsync((ignored) -> pollInternal(
                                        attempt + 1,
                                        maxAttempts,
                                        intervalMs,
                                        attemptFactory,
                                        stopCondition,
                                        errorStrategy
                                ))
                                .then(pollValue -> {
                                    resolve.resolve(pollValue);
                                    return null;
                                })
                                .catchError(reject::reject);
                        return null;
                    }
            ).catchError(throwable -> {
                // Reached when the attempt promise rejects; the strategy receives the number of
                // the attempt that failed.
                boolean shouldRetry;
                try {
                    shouldRetry = errorStrategy.shouldRetry(throwable, attempt);
                } catch (Throwable t) {
                    reject.reject(t);
                    return;
                }

                // A refused retry and an exhausted attempt budget both reject with the attempt's
                // own error, not with the timeout exception.
                if (!shouldRetry) {
                    reject.reject(throwable);
                    return;
                }

                if (attempt >= maxAttempts) {
                    reject.reject(throwable);
                    return;
                }

                // Retries reuse the same interval and the same recursion as the non-stopping path.
                delay(intervalMs)
                        .thenAsync((ignored) -> pollInternal(
                                attempt + 1,
                                maxAttempts,
                                intervalMs,
                                attemptFactory,
                                stopCondition,
                                errorStrategy
                        ))
                        .then(pollValue -> {
                            resolve.resolve(pollValue);
                            return null;
                        })
                        .catchError(reject::reject);
            });
        });
    }
}
