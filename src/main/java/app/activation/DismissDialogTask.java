package app.activation;

/**
 * Both kinds do the same thing and dismiss the dialog.
 */
public final class DismissDialogTask implements n1.a_2 {
    public final int kind;
    public final g.g_2 dialog;

    @Override
    public final Object b() {
        int i = this.kind;
        g.g_2 dialog = this.dialog;
        switch (i) {
            case 0:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
        return Z0.j_2.a;
    }

    public DismissDialogTask(g.g_2 dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }
}
