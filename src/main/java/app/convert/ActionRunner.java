package app.convert;

import app.activation.DialogTask;

/**
 * One callback type that dispatches on kind. The target must have the type that kind expects.
 */
public final class ActionRunner implements n1.a_2 {
    public final int kind;
    public final Object target;

    public ActionRunner(int kind, Object receiver) {
        this.kind = kind;
        this.target = receiver;
    }

    @Override
    public final Object b() {
        switch (this.kind) {
            case 0:
                w1.y_2.i((d1.i) this.target);
                return Z0.j_2.a;
            case 1:
                // Returns the counter value from before the increment.
                return ((o1.n_2) this.target).a++;
            case 2:
                w1.y_2.i(((w1.v_2) this.target).o());
                return Z0.j_2.a;
            case 3:
                DialogTask dialogTask = (DialogTask) this.target;
                // A null target makes kind 3 do nothing.
                if (dialogTask != null) {
                    dialogTask.run();
                }
                return Z0.j_2.a;
            // Unlike the other kinds, this branch returns null.
            default:
                ((g.h) target).reportFullyDrawn();
                return null;
        }
    }
}
