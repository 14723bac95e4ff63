package app.printer;

/**
 * Continuation state for {@link IppClient#query}.
 */
public final class IppContinuation extends f1.c_2 {
    public IppTarget target;
    public String host;
    public String path;
    public Object result;
    public int label;
    public final IppClient client;

    public IppContinuation(IppClient client, f1.c_2 completion) {
        super(completion);
        this.client = client;
    }

    @Override
    public final Object o(Object result) {
        this.result = result;
        label |= 0x80000000;
        return client.query(null, null, this);
    }
}
