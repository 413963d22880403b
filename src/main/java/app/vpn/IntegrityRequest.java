/*
 * A hand-written Kotlin suspend lambda that bridges a Play services Task into a coroutine. Label 0
 * builds the token request with requestHash as the nonce and the project number, starts it, and
 * suspends on a deferred that the task's completion listener completes with the task itself. Label
 * 1 resumes with that task. Because the deferred carries the task rather than its result, a failed
 * request still resumes normally and is sorted into success, unavailable or failure by inspecting
 * the task.
 */
package app.vpn;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

/**
 * Asks Play Integrity for a token bound to the request hash and cloud project, and replies it
 * once. A service that reports it is not available marks the client unavailable and replies
 * UNAVAILABLE; any other failure replies INTEGRITY_FAILED.
 */
public final class IntegrityRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result result;
    public final PlayIntegrityClient client;
    public final String requestHash;
    public final long projectNumber;
    /**
     * 0 before the request is sent, 1 once it is waiting for the task.
     */
    public int label;

    public IntegrityRequest(MethodChannel.Result result, PlayIntegrityClient client, String requestHash, long projectNumber, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.client = client;
        this.requestHash = requestHash;
        this.projectNumber = projectNumber;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new IntegrityRequest(this.result, this.client, this.requestHash, this.projectNumber, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((IntegrityRequest) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        try {
            if (this.label == 0) {
                ResultKt.throwOnFailure(outcome);
                this.label = 1;
                Task task = this.client.manager.requestIntegrityToken(IntegrityTokenRequest.builder()
                        .setNonce(this.requestHash).setCloudProjectNumber(this.projectNumber).build());
                // No parent job, so the deferred is not a child of any scope.
                CompletableDeferred finished = CompletableDeferredKt.CompletableDeferred((Job) null);
                // The listener fires for success and failure alike, completing the deferred with
                // the finished task.
                task.addOnCompleteListener(finished::complete);
                // Suspends until the listener runs; on resumption the task arrives as outcome with
                // label already 1.
                outcome = finished.await(this);
                if (outcome == suspended) {
                    return suspended;
                }
            } else {
                ResultKt.throwOnFailure(outcome);
            }
            Task task = (Task) outcome;
            if (task.isSuccessful()) {
                this.result.success(((IntegrityTokenResponse) task.getResult()).token());
            } else if (task.getException() instanceof IntegrityServiceException
                    && ((IntegrityServiceException) task.getException()).getErrorCode() == IntegrityServiceException.API_NOT_AVAILABLE) {
                // Nothing here clears the flag again, so it stays set for this client.
                this.client.unavailable = true;
                this.result.error("UNAVAILABLE", "Play Integrity unavailable", null);
            } else {
                this.result.error("INTEGRITY_FAILED", task.getException().getMessage(), null);
            }
        } catch (Throwable e) {
            // Covers errors thrown while building or starting the request and any failure rethrown
            // on resumption.
            this.result.error("INTEGRITY_FAILED", e.getMessage(), null);
        }
        return Unit.INSTANCE;
    }
}
