/*
 * Adapts a Kotlin Function1 to the LiveData Observer interface, so each emitted value is passed to
 * the wrapped function. Two observers count as equal, and hash alike, when they wrap the same
 * function object.
 */
package tw.valvaria.ims.views.challenge;

import androidx.lifecycle.Observer;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.internal.Intrinsics;

final class ThemeObserver implements Observer, FunctionAdapter {
   private final Function1 function;

   public ThemeObserver(Function1 function) {
      super();
      Intrinsics.checkNotNullParameter(function, "function");
      this.function = function;
   }

   @Override
   public final Function<?> getFunctionDelegate() {
      return this.function;
   }

   @Override
   public final void onChanged(Object value) {
      this.function.invoke(value);
   }

   @Override
   public final boolean equals(Object other) {
      boolean same;
      // Any Observer that is also a FunctionAdapter compares by its delegate, not only other
      // ThemeObserver instances.
      if (other instanceof Observer && other instanceof FunctionAdapter) {
         same = Intrinsics.areEqual(this.getFunctionDelegate(), ((FunctionAdapter)other).getFunctionDelegate());
      } else {
         same = false;
      }

      return same;
   }

   @Override
   public final int hashCode() {
      // Hashing the delegate keeps hashCode consistent with equals.
      return this.getFunctionDelegate().hashCode();
   }
}
