/*
 * A hand-written Kotlin suspend lambda: invoke makes a fresh copy bound to the caller's
 * continuation and runs invokeSuspend, a two-state machine on label. Label 0 starts the loader on
 * the IO dispatcher and returns COROUTINE_SUSPENDED if it has not finished. The coroutine
 * machinery then resumes the same object with label 1 and the loader's result, and both paths
 * reply through result.
 */
package app.vpn;

import com.neo.neo_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

/**
 * Runs AttestationChainLoader off the main thread and replies its map once: UNAVAILABLE when the
 * key has no chain, ATTESTATION_FAILED when the key store fails.
 */
public final class AttestationRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result result;
    public final MainActivity activity;
    public final String challenge;
    public int label;

    public AttestationRequest(MethodChannel.Result result, MainActivity activity, String challenge, Continuation continuation) {
        super(2, continuation);
        this.result = result;
        this.activity = activity;
        this.challenge = challenge;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AttestationRequest(this.result, this.activity, this.challenge, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((AttestationRequest) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object outcome) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        try {
            if (this.label == 0) {
                ResultKt.throwOnFailure(outcome);
                this.label = 1;
                outcome = BuildersKt.withContext(Dispatchers.getIO(),
                        new AttestationChainLoader(this.activity, this.challenge, null), this);
                // Returning the marker gives the thread back; the reply code below then runs on
                // resumption instead.
                if (outcome == suspended) {
                    return suspended;
                }
            } else {
                // A loader that threw arrives here as a failure value and is rethrown into the
                // catch, which replies ATTESTATION_FAILED.
                ResultKt.throwOnFailure(outcome);
            }
            // The loader's null means no chain; any non-null value is sent to Dart as it is.
            if (outcome == null) {
                this.result.error("UNAVAILABLE", "no attestation chain", null);
            } else {
                this.result.success(outcome);
            }
        } catch (Throwable e) {
            this.result.error("ATTESTATION_FAILED", e.getMessage(), null);
        }
        return Unit.INSTANCE;
    }
}
