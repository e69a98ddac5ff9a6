/*
 * Adapts a Kotlin Function1 into a LiveData Observer, so every value change is passed straight to
 * the wrapped function.
 */
package tw.valvaria.ims.views.practice;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class ClickActionObserver implements Observer, FunctionAdapter {

        private final Function1 function;

        ClickActionObserver(Function1 function) {
            this.function = function;
        }

        @Override
        public final Function<?> getFunctionDelegate() {
            return function;
        }

        /**
         * Equality and hash follow the wrapped function, so two adapters around the same function
         * compare equal when an observer is looked up.
         */
        @Override
        public final boolean equals(Object other) {
            if (!(other instanceof Observer) || !(other instanceof FunctionAdapter)) {
                return false;
            }
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) other).getFunctionDelegate());
        }

        @Override
        public final int hashCode() {
            return getFunctionDelegate().hashCode();
        }

        @Override
        public final void onChanged(Object t) {
            function.invoke(t);
        }
    }
