/*
 * Lets ExamPracticeFragment pass its lambdas to LiveData.observe. onChanged hands every value,
 * null included, straight to the wrapped function.
 */
package tw.valvaria.ims.views.practice;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

/**
 * 將 Function1 包成 LiveData 的 Observer，
 * equals/hashCode 依所包的函式判斷。
 */
final class LifecycleObserverAdapter implements Observer, FunctionAdapter {

    private final Function1 function;

    public LifecycleObserverAdapter(Function1 function) {
        Intrinsics.checkNotNullParameter(function, "function");
        this.function = function;
    }

    @Override
    public final Function getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final boolean equals(Object obj) {
        // Two adapters wrapping equal functions compare equal, and hashCode is taken from the same
        // function so both stay consistent.
        return (obj instanceof Observer) && (obj instanceof FunctionAdapter) ? Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate()) : false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }

    @Override
    public final void onChanged(Object obj) {
        this.function.invoke(obj);
    }
}
