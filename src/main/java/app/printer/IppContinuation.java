/*
 * Carries a suspended IppClient.query call's saved locals, resume label and resumed result;
 * invokeSuspend stores the result, sets the label's top bit and re-enters query with null
 * arguments and this object.
 */
package app.printer;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Continuation state for {@link IppClient#query}.
 */
public final class IppContinuation extends ContinuationImpl {
    public IppTarget target;
    public String host;
    public String path;
    public Object result;
    public int label;
    public final IppClient client;

    public IppContinuation(IppClient client, ContinuationImpl completion) {
        super(completion);
        this.client = client;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= 0x80000000;
        return client.query(null, null, this);
    }
}
